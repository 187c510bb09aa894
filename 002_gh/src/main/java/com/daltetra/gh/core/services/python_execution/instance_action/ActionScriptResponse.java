/*
 * Adds nothing to PythonExecutionResponse; it only gives instance action results their own type.
 */
package com.daltetra.gh.core.services.python_execution.instance_action;

import com.daltetra.gh.core.services.python_execution.PythonExecutionResponse;

public class ActionScriptResponse extends PythonExecutionResponse {

}
