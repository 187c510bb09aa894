/*
 * Exception for failed instance action scripts. Both constructors always tag it with
 * ERR_ACTION_FAILED, so the caller supplies only the message and, optionally, the cause.
 */
package com.daltetra.gh.core.services.python_execution.instance_action;

import com.daltetra.gh.core.services.python_execution.PythonScriptExecutionException;

public class InstanceActionScriptException extends PythonScriptExecutionException {

    private static final long serialVersionUID = 806979512241985919L;

    public InstanceActionScriptException(String message) {
        super(ScriptCodes.ERR_ACTION_FAILED, message);
    }

    public InstanceActionScriptException(String message, Throwable e) {
        super(ScriptCodes.ERR_ACTION_FAILED, message, e);
    }
}
