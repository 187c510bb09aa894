/*
 * Read-only role access for general callers, listing roles and reading one by id; unlike
 * IAdminRolesService, it offers no create, save or delete.
 */
package com.daltetra.gh.core.services.roles_and_permissions.roles;

import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.gh.core.models.roles.Role;

import java.io.IOException;
import java.util.List;

public interface IRolesService {
    List<Role> listRoles(AuthCtx authCtx) throws IOException, UnauthorizedException;

    Role getRole(AuthCtx authCtx, String roleId) throws IOException, UnauthorizedException;
}
