/*
 * Storage-facing contract for blueprint permission records, taking no AuthCtx. The shown
 * implementation requires an open transaction, which the admin service provides.
 */
package com.daltetra.gh.core.services.roles_and_permissions.permissions;

import com.daltetra.gh.core.models.roles.permissions.BlueprintPermissions;

import java.io.IOException;
import java.util.List;

public interface IBlueprintPermissionsDataService {

    BlueprintPermissions getBlueprintPermissions(String blueprintId) throws IOException;

    BlueprintPermissions getBlueprintPermissionsOrNull(String blueprintId) throws IOException;

    List<BlueprintPermissions> listBlueprintPermissions() throws IOException;

    /**
     * In the shown implementation, create fails if a record already exists for the blueprint id,
     * and save fails if none exists.
     */
    BlueprintPermissions createBlueprintPermissions(BlueprintPermissions blueprintPermissions) throws IOException;

    BlueprintPermissions saveBlueprintPermissions(BlueprintPermissions blueprintPermissions) throws IOException;

    void deleteBlueprintPermissions(String blueprintId) throws IOException;
}
