/*
 * Outcome that a script execution reports back in a response.
 */
package com.daltetra.gh.core.services.python_execution;

public enum PythonExecutionStatus {
    SUCCESS,
    ERROR
}
