/*
 * Extends the base Python execution response with the migrated artifact as a string.
 */
package com.daltetra.gh.core.services.python_execution.migration_paths;

import com.daltetra.gh.core.services.python_execution.PythonExecutionResponse;

public class MigrationPathResponse extends PythonExecutionResponse {
    public String migratedArtifact;
}
