/*
 * Response from an auto-governance script; it adds a public scriptOutput string to
 * PythonExecutionResponse.
 */
package com.daltetra.gh.core.services.python_execution.autogovernance_script;

import com.daltetra.gh.core.services.python_execution.PythonExecutionResponse;

public class AutoGovernanceScriptResponse extends PythonExecutionResponse {
    public String scriptOutput;
}
