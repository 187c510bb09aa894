/*
 * Storage-level role operations with no AuthCtx parameter, so callers perform any permission check
 * before calling; upsertRole covers both creating and saving.
 */
package com.daltetra.gh.core.services.roles_and_permissions.roles;

import com.daltetra.gh.core.models.roles.Role;

import java.io.IOException;
import java.util.List;

public interface IRolesDataService {
    List<Role> listRoles() throws IOException;

    Role getRole(String roleId) throws IOException;

    Role createRole(Role role) throws IOException;

    Role saveRole(Role role) throws IOException;

    Role upsertRole(Role role) throws IOException;

    void deleteRole(String roleId) throws IOException;
}
