package com.daltetra.gh.core.services.python_execution;

/**
 * Subclasses add the payload; a null status is treated by the service as a kernel failure.
 */
public abstract class PythonExecutionResponse {

    /**
     * Execution status
     */
    public PythonExecutionStatus status;

    /**
     * Execution message when status = error
     */
    public String message;
}
