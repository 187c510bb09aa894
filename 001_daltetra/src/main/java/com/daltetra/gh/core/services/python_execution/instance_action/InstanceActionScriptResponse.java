/*
 * Response type for instance action scripts that adds nothing to PythonExecutionResponse.
 */
package com.daltetra.gh.core.services.python_execution.instance_action;

import com.daltetra.gh.core.services.python_execution.PythonExecutionResponse;

public class InstanceActionScriptResponse extends PythonExecutionResponse {

}
