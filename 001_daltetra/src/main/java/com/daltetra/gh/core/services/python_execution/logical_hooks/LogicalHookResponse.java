/*
 * Extends the base Python response with what a logical hook script returns: the artifact as a
 * string, messages keyed by field ID, and IDs of artifacts to update.
 */
package com.daltetra.gh.core.services.python_execution.logical_hooks;

import com.daltetra.gh.core.services.python_execution.PythonExecutionResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LogicalHookResponse extends PythonExecutionResponse {

    public String artifact;
    public Map<String, String> fieldMessages = new HashMap<>();
    public List<String> artifactIdsToUpdate = new ArrayList<>();
}
