/*
 * Request objects sent to the Python kernel, with one subclass per kind of script.
 * PythonExecutionService fills the subclass fields in its request suppliers and sets the two
 * shared fields just before execution, once it holds its lock.
 */
package com.daltetra.gh.core.services.python_execution;

import com.daltetra.dip.utils.polyjson.Mapping;
import com.daltetra.dip.utils.polyjson.PolyJSON;
import com.daltetra.gh.core.models.blueprints.HookPhase;
import com.daltetra.gh.core.models.blueprints.LogicalHook;
import com.daltetra.gh.core.models.enriched.EnrichedArtifact;
import com.daltetra.gh.core.models.enriched.EnrichedBlueprintVersion;
import com.daltetra.gh.core.models.migration_paths.BlueprintVersionMigrationPath;

/**
 * Pairs each subclass with its TYPE string, so both request kinds can be handled through the
 * abstract type.
 */
@PolyJSON({
        @Mapping(value = PythonExecutionRequest.LogicalHookRequest.class, type = PythonExecutionRequest.LogicalHookRequest.TYPE),
        @Mapping(value = PythonExecutionRequest.MigrationPathRequest.class, type = PythonExecutionRequest.MigrationPathRequest.TYPE)
})
public abstract class PythonExecutionRequest {

    // Filled from the ticket that applyHook creates for this single execution; the ticket is
    // expired as soon as the call returns or throws.
    public String ticketSecret;
    // Milliseconds, read from a platform parameter with a default of 60000.
    public long timeout;

    public static class LogicalHookRequest extends PythonExecutionRequest {
        public static final String TYPE = "logical-hook-request";

        public LogicalHook hook;
        public HookPhase hookPhase;
        /**
         * Null on creation; on deletion newEnrichedArtifact is null instead.
         */
        public EnrichedArtifact existingEnrichedArtifact;
        public EnrichedArtifact newEnrichedArtifact;

    }

    public static class MigrationPathRequest extends PythonExecutionRequest {
        public static final String TYPE = "migration-path-request";

        public BlueprintVersionMigrationPath migrationPath;
        public EnrichedArtifact sourceEnrichedArtifact;
        public EnrichedBlueprintVersion targetEnrichedBlueprintVersion;
    }

}
