/*
 * Declares user-facing migration path operations keyed by blueprint version id strings. They list
 * the paths starting from a source version and apply the path between a source and a target
 * version, and both may throw DKUSecurityException.
 */
package com.daltetra.gh.core.services.migration_paths;

import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.gh.core.models.migration_paths.BlueprintVersionMigrationPath;

import java.io.IOException;
import java.util.List;

public interface IBlueprintVersionMigrationPathsService {

    List<BlueprintVersionMigrationPath> listBlueprintVersionMigrationPaths(AuthCtx authCtx, String sourceBlueprintVersionId) throws IOException, DKUSecurityException;

    void applyBlueprintVersionMigrationPath(AuthCtx authCtx, String sourceBlueprintVersionId, String targetBlueprintVersionId) throws IOException, DKUSecurityException;

}
