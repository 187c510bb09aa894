/*
 * Exception for failed artifact action scripts. Both constructors always tag it with
 * ERR_ARTIFACT_ACTION_FAILED, so callers give only the message and, optionally, the underlying
 * cause.
 */
package com.daltetra.gh.core.services.python_execution.artifact_action;

import com.daltetra.gh.core.services.python_execution.PythonScriptExecutionException;

public class ArtifactActionScriptException extends PythonScriptExecutionException {

    private static final long serialVersionUID = -8658999901402285283L;

    public ArtifactActionScriptException(String message) {
        super(ScriptCodes.ERR_ARTIFACT_ACTION_FAILED, message);
    }

    public ArtifactActionScriptException(String message, Throwable e) {
        super(ScriptCodes.ERR_ARTIFACT_ACTION_FAILED, message, e);
    }
}
