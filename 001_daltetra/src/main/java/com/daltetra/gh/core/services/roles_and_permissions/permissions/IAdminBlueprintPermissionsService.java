/*
 * Contract for admin-side blueprint permission management. Every operation takes the caller's
 * AuthCtx and may throw UnauthorizedException or IOException. Besides lookup, list, create, save
 * and delete of per-blueprint records, it reads and writes a single set of default blueprint
 * permissions.
 */
package com.daltetra.gh.core.services.roles_and_permissions.permissions;

import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.gh.core.models.roles.permissions.BlueprintPermissions;

import java.io.IOException;
import java.util.List;

public interface IAdminBlueprintPermissionsService {

    /**
     * In the shown implementation, the lookup goes through the DAO's getMandatory, while the
     * OrNull variant goes through getOrNull.
     */
    BlueprintPermissions getBlueprintPermissions(AuthCtx authCtx, String blueprintId) throws IOException, UnauthorizedException;

    BlueprintPermissions getBlueprintPermissionsOrNull(AuthCtx authCtx, String blueprintId) throws IOException, UnauthorizedException;

    List<BlueprintPermissions> listBlueprintPermissions(AuthCtx authCtx) throws IOException, UnauthorizedException;

    BlueprintPermissions createBlueprintPermissions(AuthCtx authCtx, BlueprintPermissions blueprintPermissions) throws IOException, UnauthorizedException;

    BlueprintPermissions saveBlueprintPermissions(AuthCtx authCtx, BlueprintPermissions blueprintPermissions) throws IOException, UnauthorizedException;

    void deleteBlueprintPermissions(AuthCtx authCtx, String blueprintId) throws IOException, UnauthorizedException;

    BlueprintPermissions getDefaultBlueprintPermissions(AuthCtx authCtx) throws IOException, UnauthorizedException;

    /**
     * The shown implementation clears blueprintId on the passed object and stores it as a
     * configuration item.
     */
    BlueprintPermissions saveDefaultBlueprintPermissions(AuthCtx authCtx, BlueprintPermissions blueprintPermissions) throws IOException, UnauthorizedException;
}
