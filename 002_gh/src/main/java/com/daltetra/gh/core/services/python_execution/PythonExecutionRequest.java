/*
 * Abstract base for requests sent to Python execution, serialized polymorphically so each concrete
 * subclass carries its own type name.
 */
package com.daltetra.gh.core.services.python_execution;

import com.daltetra.dip.utils.polyjson.Mapping;
import com.daltetra.dip.utils.polyjson.PolyJSON;
import com.daltetra.gh.core.services.python_execution.artifact_action.ArtifactActionScriptRequest;
import com.daltetra.gh.core.services.python_execution.autogovernance_script.AutoGovernanceScriptRequest;
import com.daltetra.gh.core.services.python_execution.instance_action.ActionScriptRequest;
import com.daltetra.gh.core.services.python_execution.logical_hooks.LogicalHookRequest;
import com.daltetra.gh.core.services.python_execution.migration_paths.MigrationPathRequest;

/**
 * Each type name maps to exactly one of the five request subclasses that the kernel pool also maps
 * to a kernel type.
 */
@PolyJSON(value = {
    @Mapping(type = "logical-hook-request", value = LogicalHookRequest.class),
    @Mapping(type = "artifact-action-script-request", value = ArtifactActionScriptRequest.class),
    @Mapping(type = "action-script-request", value = ActionScriptRequest.class),
    @Mapping(type = "migration-path-request", value = MigrationPathRequest.class),
    @Mapping(type = "autogovernance-script-request", value = AutoGovernanceScriptRequest.class)
})
public abstract class PythonExecutionRequest {
    public String ticketSecret;

    // Leaves ticketSecret null; subclasses that supply one call the other constructor.
    protected PythonExecutionRequest() {}

    protected PythonExecutionRequest(String ticketSecret) {
        this.ticketSecret = ticketSecret;
    }
}
