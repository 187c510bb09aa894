/*
 * Base unchecked exception for failures while running scripts. It carries a message code from the
 * nested ScriptCodes enum, a free-text message and, optionally, a cause, and hands them unchanged
 * to CodedRuntimeException. Subclasses fix the code for each kind of script, so their callers
 * supply only the message.
 */
package com.daltetra.gh.core.services.python_execution;

import com.daltetra.dip.CodedRuntimeException;
import com.daltetra.dip.coremodel.InfoMessage;

public class PythonScriptExecutionException extends CodedRuntimeException {

    private static final long serialVersionUID = 6209402053705345381L;

    public PythonScriptExecutionException(InfoMessage.MessageCode code, String message) {
        super(code, message);
    }

    public PythonScriptExecutionException(InfoMessage.MessageCode code, String message, Throwable cause) {
        super(code, message, cause);
    }

    /**
     * Each constant pairs a user-facing title with a fixability category, and all five use
     * ADMIN_TROUBLESHOOTING. ERR_ARTIFACT_ACTION_FAILED and ERR_ACTION_FAILED have identical
     * titles, so only the code tells them apart.
     */
    public enum ScriptCodes implements InfoMessage.MessageCode {
        ERR_HOOK_FAILED("Cannot complete the hook: an error occurred while executing the hook script", InfoMessage.FixabilityCategory.ADMIN_TROUBLESHOOTING),
        ERR_MIGRATION_FAILED("Cannot migrate this item: an error occurred while executing the migration", InfoMessage.FixabilityCategory.ADMIN_TROUBLESHOOTING),
        ERR_ARTIFACT_ACTION_FAILED("Cannot perform the action: an error occurred while executing the action script", InfoMessage.FixabilityCategory.ADMIN_TROUBLESHOOTING),
        ERR_ACTION_FAILED("Cannot perform the action: an error occurred while executing the action script", InfoMessage.FixabilityCategory.ADMIN_TROUBLESHOOTING),
        ERR_AUTOGOV_FAILED("Cannot complete the auto-governance: an error occurred while executing the auto-governance script", InfoMessage.FixabilityCategory.ADMIN_TROUBLESHOOTING);

        private final String title;
        private final InfoMessage.FixabilityCategory fixability;

        ScriptCodes(String title, InfoMessage.FixabilityCategory fixability) {
            this.title = title;
            this.fixability = fixability;
        }

        @Override
        public String getCode() {
            // The code string is the constant's name, so renaming a constant changes the code that
            // anything storing or matching it will see.
            return this.name();
        }

        @Override
        public String getCodeTitle() {
            return this.title;
        }

        @Override
        public InfoMessage.FixabilityCategory getFixability() {
            return this.fixability;
        }
    }
}
