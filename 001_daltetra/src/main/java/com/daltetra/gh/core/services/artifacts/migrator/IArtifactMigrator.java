/*
 * Contract for repairing and re-storing the artifacts of one blueprint version.
 */
package com.daltetra.gh.core.services.artifacts.migrator;

import com.daltetra.gh.core.models.blueprints.BlueprintVersionId;

import java.io.IOException;

public interface IArtifactMigrator {
    void migrateImpactedArtifacts(BlueprintVersionId blueprintVersionId) throws IOException;
}
