/*
 * Builds a readable error for a failed logical hook script and raises it under the ERR_HOOK_FAILED
 * code. Both constructors format the text through buildMessage before calling the parent, so the
 * stored message already names the hook, the artifact when one is given, and any per-field
 * messages.
 */
package com.daltetra.gh.core.services.python_execution.logical_hooks;

import com.daltetra.gh.core.models.enriched.EnrichedArtifact;
import com.daltetra.gh.core.services.python_execution.PythonScriptExecutionException;

import java.util.Map;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;

public class LogicalHookException extends PythonScriptExecutionException {

    private static final long serialVersionUID = -8942156893880138902L;

    public LogicalHookException(String message,
                                String hookName,
                                @Nullable EnrichedArtifact enrichedArtifact,
                                @Nullable Map<String,String> fieldMessages) {
        super(ScriptCodes.ERR_HOOK_FAILED, buildMessage(message, hookName, enrichedArtifact, fieldMessages));
    }

    public LogicalHookException(String message,
                                String hookName,
                                @Nullable EnrichedArtifact enrichedArtifact,
                                @Nullable Map<String,String> fieldMessages,
                                Throwable e) {
        super(ScriptCodes.ERR_HOOK_FAILED, buildMessage(message, hookName, enrichedArtifact, fieldMessages), e);
    }

    private static String buildMessage(String message,
                                       String hookName,
                                       @Nullable EnrichedArtifact enrichedArtifact,
                                       @Nullable Map<String,String> fieldMessages) {
        StringBuilder sb = new StringBuilder();
        sb.append("Cannot perform the action, an error occurred while executing the script: '").append(hookName).append("'");
        if (enrichedArtifact != null) {
            // Once an artifact is given, its blueprintVersion, that version's id, its artifact and
            // its blueprint must all be non-null. When the version id equals the built-in default
            // id, a fixed label replaces the version name; otherwise a blank name shows as
            // 'Unnamed'.
            String blueprintVersionStr = StringUtils.equals("bv.system.default", enrichedArtifact.blueprintVersion.id.versionId) ? "Daltetra Standard" : StringUtils.defaultIfBlank(enrichedArtifact.blueprintVersion.name, "Unnamed");
            sb.append(" on ").append("item: ").append(StringUtils.defaultIfBlank(enrichedArtifact.artifact.name, "Unnamed"))
                    .append(", ")
                    .append("item type: ").append(StringUtils.defaultIfBlank(enrichedArtifact.blueprint.name, "Unnamed"))
                    .append(", ")
                    .append("template: ").append(blueprintVersionStr)
            ;
        }
        // A blank message adds nothing, so the text ends right after the hook part (and the
        // artifact part, if any) with no period.
        if (StringUtils.isNotBlank(message)) {
            sb.append(". ").append(System.lineSeparator()).append(message);
        }

        if (fieldMessages != null && !fieldMessages.isEmpty()) {
            sb.append(System.lineSeparator());
            // Each entry becomes its own "fieldId: message" line, in the map's iteration order.
            // For example, message "bad", hook "h", no artifact and {a=x} give the lead sentence
            // ending in 'h'. and then the line bad, then the line a: x, ending with a line
            // separator.
            fieldMessages.forEach((fieldId, fieldMessage) -> {
                sb.append(fieldId).append(": ").append(fieldMessage).append(System.lineSeparator());
            });
        }
        return sb.toString();
    }
}
