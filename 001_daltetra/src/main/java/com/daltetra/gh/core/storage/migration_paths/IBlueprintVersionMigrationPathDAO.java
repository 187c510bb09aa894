/*
 * Storage contract for blueprint version migration paths keyed by string id, with one type for
 * writes and reads. Three list queries are added. One takes a source blueprint version id, one
 * takes a target version id (going by their parameter names), and one takes a whole blueprint id.
 */
package com.daltetra.gh.core.storage.migration_paths;

import com.daltetra.gh.core.models.blueprints.BlueprintVersionId;
import com.daltetra.gh.core.models.migration_paths.BlueprintVersionMigrationPath;
import com.daltetra.gh.core.storage.IItemBasedDAO;

import java.io.IOException;
import java.util.List;

public interface IBlueprintVersionMigrationPathDAO extends IItemBasedDAO<String, BlueprintVersionMigrationPath, BlueprintVersionMigrationPath> {

    List<BlueprintVersionMigrationPath> listByRelatedBlueprintVersionSource(BlueprintVersionId blueprintVersionSource) throws IOException;

    List<BlueprintVersionMigrationPath> listByRelatedBlueprintVersion(BlueprintVersionId blueprintVersionTarget) throws IOException;

    List<BlueprintVersionMigrationPath> listByRelatedBlueprint(String blueprintId) throws IOException;
}
