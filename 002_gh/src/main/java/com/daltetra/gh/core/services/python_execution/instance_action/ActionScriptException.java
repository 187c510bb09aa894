/*
 * Signals a failed instance action script: both constructors tag the failure with the
 * ERR_ACTION_FAILED code and pass the message, and optionally the cause, to the parent exception.
 */
package com.daltetra.gh.core.services.python_execution.instance_action;

import com.daltetra.gh.core.services.python_execution.PythonScriptExecutionException;

public class ActionScriptException extends PythonScriptExecutionException {
    private static final long serialVersionUID = 806979512241985919L;

    public ActionScriptException(String message) {
        super(ScriptCodes.ERR_ACTION_FAILED, message);
    }

    public ActionScriptException(String message, Throwable e) {
        super(ScriptCodes.ERR_ACTION_FAILED, message, e);
    }
}
