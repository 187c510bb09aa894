/*
 * Exception for failed auto-governance scripts, always coded ERR_AUTOGOV_FAILED. Both constructors
 * pass the caller's message through buildMessage before storing it. That method puts a fixed
 * sentence first and, when an artifact is given, adds details that identify it, so the stored
 * message is never just the text passed in.
 */
package com.daltetra.gh.core.services.python_execution.autogovernance_script;

import com.daltetra.gh.core.models.enriched.EnrichedArtifact;
import com.daltetra.gh.core.services.python_execution.PythonScriptExecutionException;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;

public class AutoGovernanceScriptException extends PythonScriptExecutionException {
    private static final long serialVersionUID = -8647073971045022662L;

    public AutoGovernanceScriptException(String message, @Nullable EnrichedArtifact enrichedArtifact) {
        super(ScriptCodes.ERR_AUTOGOV_FAILED, buildMessage(message, enrichedArtifact));
    }

    public AutoGovernanceScriptException(String message, @Nullable EnrichedArtifact enrichedArtifact, Throwable e) {
        super(ScriptCodes.ERR_AUTOGOV_FAILED, buildMessage(message, enrichedArtifact), e);
    }

    /**
     * With an artifact, builds e.g. "An error occurred while running the auto-governance script on
     * item: Foo, item id: 42, item type: Model, template: Daltetra Standard", then ". " plus a line
     * break and the message if the message is not blank.
     */
    private static String buildMessage(String message, @Nullable EnrichedArtifact enrichedArtifact) {
        StringBuilder sb = new StringBuilder();
        sb.append("An error occurred while running the auto-governance script");
        if (enrichedArtifact != null) {
            // A blueprint version whose id is bv.system.default gets a fixed label instead of its
            // own name, and any other version shows Unnamed when its name is blank. When an
            // artifact is given, its blueprintVersion, that version's id, artifact and blueprint
            // are all read directly.
            String blueprintVersionStr = StringUtils.equals("bv.system.default", enrichedArtifact.blueprintVersion.id.versionId) ? "Daltetra Standard" : StringUtils.defaultIfBlank(enrichedArtifact.blueprintVersion.name, "Unnamed");
            sb.append(" on ")
                    .append("item: ").append(StringUtils.defaultIfBlank(enrichedArtifact.artifact.name, "Unnamed")).append(", ")
                    .append("item id: ").append(enrichedArtifact.artifact.id).append(", ")
                    .append("item type: ").append(StringUtils.defaultIfBlank(enrichedArtifact.blueprint.name, "Unnamed")).append(", ")
                    .append("template: ").append(blueprintVersionStr);
        }
        // A null or whitespace-only message adds nothing, so with no artifact and no message the
        // result is only the fixed opening sentence.
        if (StringUtils.isNotBlank(message)) {
            sb.append(". ").append(System.lineSeparator()).append(message);
        }
        return sb.toString();
    }
}
