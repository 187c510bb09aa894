/*
 * Bundles one blueprint with its exported versions and optional migration paths; the version list
 * starts empty, while migrationPaths stays null until it is set.
 */
package com.daltetra.gh.core.models.blueprints;

import com.daltetra.gh.core.models.migration_paths.BlueprintVersionMigrationPath;
import com.daltetra.j2ts.annotations.UIModel;
import com.daltetra.j2ts.annotations.UINullable;

import java.util.ArrayList;
import java.util.List;

@UIModel
public class BlueprintExport {
    public Blueprint blueprint;

    public List<BlueprintVersionExport> blueprintVersionsWithOriginVersionId = new ArrayList<>();


    @UINullable
    public List<BlueprintVersionMigrationPath> migrationPaths;

}
