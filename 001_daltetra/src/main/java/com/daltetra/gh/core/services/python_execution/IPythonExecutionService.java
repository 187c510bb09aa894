/*
 * Contract for running an artifact's logical hooks for each lifecycle phase, and for migrating an
 * artifact along a blueprint version migration path by script. Creation takes only the new
 * artifact, deletion only the existing one, and update takes both. The three hook methods return a
 * HooksExecutionResult, while migration returns the migrated Artifact.
 */
package com.daltetra.gh.core.services.python_execution;

import com.daltetra.gh.core.models.artifacts.Artifact;
import com.daltetra.gh.core.models.enriched.EnrichedArtifact;
import com.daltetra.gh.core.models.enriched.EnrichedBlueprintVersion;
import com.daltetra.gh.core.models.migration_paths.BlueprintVersionMigrationPath;
import com.daltetra.gh.core.services.python_execution.logical_hooks.HooksExecutionResult;

import java.io.IOException;

public interface IPythonExecutionService {

    HooksExecutionResult applyLogicalHooksForCreation(EnrichedArtifact newEnrichedArtifact) throws IOException;

    HooksExecutionResult applyLogicalHooksForUpdate(EnrichedArtifact newEnrichedArtifact,
                                                    EnrichedArtifact existingEnrichedArtifact) throws IOException;

    HooksExecutionResult applyLogicalHooksForDeletion(EnrichedArtifact existingEnrichedArtifact) throws IOException;

    /**
     * The target blueprint version is passed to the script together with the artifact to migrate.
     */
    Artifact applyBlueprintVersionMigrationPath(EnrichedArtifact enrichedArtifactToMigrate,
                                                BlueprintVersionMigrationPath migration,
                                                EnrichedBlueprintVersion enrichedTargetBlueprintVersion)
            throws IOException;

}
