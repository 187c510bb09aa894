/*
 * Contract for role management by administrators: list, read, create with a caller-supplied
 * identifier, save and delete. Every method takes the caller's AuthCtx and may throw
 * UnauthorizedException as well as IOException.
 */
package com.daltetra.gh.core.services.roles_and_permissions.roles;

import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.gh.core.models.roles.Role;

import java.io.IOException;
import java.util.List;

public interface IAdminRolesService {
    List<Role> listRoles(AuthCtx authCtx) throws IOException, UnauthorizedException;

    Role getRole(AuthCtx authCtx, String roleId) throws IOException, UnauthorizedException;

    Role createRole(AuthCtx authCtx, Role role, String newIdentifier) throws IOException, UnauthorizedException;

    Role saveRole(AuthCtx authCtx, Role role) throws IOException, UnauthorizedException;

    void deleteRole(AuthCtx authCtx, String roleId) throws IOException, UnauthorizedException;
}
