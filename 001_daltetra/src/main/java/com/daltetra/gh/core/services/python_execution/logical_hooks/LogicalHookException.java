/*
 * Builds a validation error for a failed hook script by folding the hook name, the artifact being
 * processed, an optional message and per-field messages into one text. Both constructors go
 * through buildMessage, and the Throwable variant passes no field messages.
 */
package com.daltetra.gh.core.services.python_execution.logical_hooks;

import com.daltetra.gh.core.models.enriched.EnrichedArtifact;
import com.daltetra.gh.core.services.validation.errors.ValidationException;

import java.util.Map;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;

public class LogicalHookException extends ValidationException {
    private static final long serialVersionUID = -8942156893880138902L;

    public LogicalHookException(String message, String hookName, @Nullable EnrichedArtifact enrichedArtifact, Map<String, String> fieldMessages) {
        super(buildMessage(message, hookName, enrichedArtifact, fieldMessages));
    }

    public LogicalHookException(String message, String hookName, @Nullable EnrichedArtifact enrichedArtifact, Throwable e) {
        super(buildMessage(message, hookName, enrichedArtifact, null), e);
    }

    /**
     * Parts are appended in a fixed order: hook name, then the artifact description when an
     * artifact is given, then ". ", a line break and the message, then one "field: message" line
     * per entry. For example, hook "calc" with no artifact, message "bad" and no field messages
     * gives "...script: calc. ", then a line separator, then "bad".
     */
    private static String buildMessage(String message, String hookName, @Nullable EnrichedArtifact enrichedArtifact, Map<String, String> fieldMessages) {
        StringBuilder sb = new StringBuilder();
        sb.append("Cannot perform the action, an error occurred while executing the script: ").append(hookName);

        if (enrichedArtifact != null) {
            // The system default blueprint version is shown as "Daltetra Standard"; any other
            // version falls back to "Unnamed" when its name is blank.
            final String blueprintVersionStr = StringUtils.equals("bv.system.default", enrichedArtifact.blueprintVersion.id.versionId)
                    ? "Daltetra Standard"
                    : StringUtils.defaultIfBlank(enrichedArtifact.blueprintVersion.name, "Unnamed");

            // Blank item or item-type names become "Unnamed", so the text never shows an empty
            // label.
            sb.append(" on ")
                    .append("item: ").append(StringUtils.defaultIfBlank(enrichedArtifact.artifact.name, "Unnamed")).append(", ")
                    .append("item type: ").append(StringUtils.defaultIfBlank(enrichedArtifact.blueprint.name, "Unnamed")).append(", ")
                    .append("template: ").append(blueprintVersionStr);
        }

        if (StringUtils.isNotBlank(message)) {
            sb.append(". ")
                    .append(System.lineSeparator())
                    .append(message);
        }

        // A null or empty map adds nothing; otherwise a line break comes first, and each entry
        // ends with its own line break, in the map's iteration order.
        if (fieldMessages != null && !fieldMessages.isEmpty()) {
            sb.append(System.lineSeparator());
            fieldMessages.forEach((fieldId, fieldMessage) -> sb.append(fieldId).append(": ").append(fieldMessage).append(System.lineSeparator()));
        }

        return sb.toString();
    }
}
