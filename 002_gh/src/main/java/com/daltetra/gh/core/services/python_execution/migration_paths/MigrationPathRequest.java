/*
 * Carries the inputs for running a blueprint version migration path script: the path itself, the
 * enriched artifact being migrated, the enriched target blueprint version and an auth context
 * identifier, with the secret given to the parent request.
 */
package com.daltetra.gh.core.services.python_execution.migration_paths;

import com.daltetra.gh.core.models.enriched.EnrichedArtifact;
import com.daltetra.gh.core.models.enriched.EnrichedBlueprintVersion;
import com.daltetra.gh.core.models.migration_paths.BlueprintVersionMigrationPath;
import com.daltetra.gh.core.services.python_execution.PythonExecutionRequest;

public class MigrationPathRequest extends PythonExecutionRequest {

    @SuppressWarnings("hiding")
    public static final String TYPE = "migration-path-request";

    /**
     * The source is a whole enriched artifact but the target is only a blueprint version; in the
     * no-op service, the result is the source artifact re-pointed at that version.
     */
    public BlueprintVersionMigrationPath migrationPath;

    public EnrichedArtifact sourceEnrichedArtifact;

    public EnrichedBlueprintVersion targetEnrichedBlueprintVersion;

    public String authCtxIdentifier;

    public MigrationPathRequest() {
    }

    public MigrationPathRequest(String ticketSecret,
                                BlueprintVersionMigrationPath migrationPath,
                                EnrichedArtifact sourceEnrichedArtifact,
                                EnrichedBlueprintVersion targetEnrichedBlueprintVersion,
                                String authCtxIdentifier) {
        super(ticketSecret);
        this.migrationPath = migrationPath;
        this.sourceEnrichedArtifact = sourceEnrichedArtifact;
        this.targetEnrichedBlueprintVersion = targetEnrichedBlueprintVersion;
        this.authCtxIdentifier = authCtxIdentifier;
    }
}
