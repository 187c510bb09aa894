/*
 * Declares storage-level access to blueprint version migration paths, with no AuthCtx on any
 * method, unlike the admin service. Paths can be read by id, listed in full, or filtered by source
 * version, by a version acting as source or target, or by blueprint id. Paths can also be created,
 * saved, deleted and have their status changed.
 */
package com.daltetra.gh.core.services.migration_paths;

import com.daltetra.gh.core.models.blueprints.BlueprintVersionId;
import com.daltetra.gh.core.models.migration_paths.BlueprintVersionMigrationPath;
import com.daltetra.gh.core.models.migration_paths.BlueprintVersionMigrationPathStatus;

import java.io.IOException;
import java.util.List;

public interface IBlueprintVersionMigrationPathsDataService {

    BlueprintVersionMigrationPath getBlueprintVersionMigrationPath(String migrationPathId) throws IOException;

    List<BlueprintVersionMigrationPath> listBlueprintVersionMigrationPaths() throws IOException;

    /**
     * Matches only paths whose source is the given version; the next method also matches paths
     * that target it.
     */
    List<BlueprintVersionMigrationPath> listBlueprintVersionMigrationPathsByRelatedBlueprintVersionSource(BlueprintVersionId sourceBlueprintVersionId) throws IOException;

    List<BlueprintVersionMigrationPath> listBlueprintVersionMigrationPathsByRelatedBlueprintVersion(BlueprintVersionId sourceOrTargetBlueprintVersionId) throws IOException;

    List<BlueprintVersionMigrationPath> listBlueprintVersionMigrationPathsByRelatedBlueprint(String blueprintId) throws IOException;

    /**
     * Takes the same forceSave flag as the admin service's save method.
     */
    BlueprintVersionMigrationPath saveBlueprintVersionMigrationPath(BlueprintVersionMigrationPath path, boolean forceSave) throws IOException;

    BlueprintVersionMigrationPath createBlueprintVersionMigrationPath(BlueprintVersionMigrationPath path) throws IOException;

    void deleteBlueprintVersionMigrationPath(String blueprintVersionMigrationPathId) throws IOException;

    BlueprintVersionMigrationPath updateBlueprintVersionMigrationPathStatus(String migrationPathId, BlueprintVersionMigrationPathStatus status) throws IOException;

}
