/*
 * Exposes admin list, read, create, update and delete of roles, each guarded by
 * checkIsGovernArchitect on the caller's context. Creation never takes an id from the client: it
 * derives the id from newIdentifier via IdentifiersUtils.buildRoleId and rejects an id that
 * already exists. Update only accepts a role whose id is already stored. Existence checks go
 * straight to roleDAO, while reads and writes go through rolesDataService.
 */
package com.daltetra.gh.core.services.roles_and_permissions.roles;

import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.gh.core.models.roles.Role;
import com.daltetra.gh.core.services.utils.GHReadonlyTransaction;
import com.daltetra.gh.core.services.utils.GHWriteTransaction;
import com.daltetra.gh.core.services.validation.IRoleValidationService;
import com.daltetra.gh.core.services.validation.errors.ValidationException;
import com.daltetra.gh.core.storage.roles.IRoleDAO;
import com.daltetra.gh.core.utils.IdentifiersUtils;
import com.daltetra.gh.security.IPermissionsService;

import java.io.IOException;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Implementation of the GH roles management business logic.
 */
@Service
public class AdminRolesService implements IAdminRolesService {

    @Autowired
    private IPermissionsService permissionsService;

    @Autowired
    private IRoleValidationService roleValidationService;

    @Autowired
    private IRolesDataService rolesDataService;

    /**
     * Used here only for the existence checks in createRole and saveRole.
     */
    @Autowired
    private IRoleDAO roleDAO;

    @Override
    @GHReadonlyTransaction
    public List<Role> listRoles(final AuthCtx authCtx) throws IOException, UnauthorizedException {
        permissionsService.checkIsGovernArchitect(authCtx);
        return rolesDataService.listRoles();
    }

    @Override
    @GHReadonlyTransaction
    public Role getRole(final AuthCtx authCtx, String roleId) throws IOException, UnauthorizedException {
        permissionsService.checkIsGovernArchitect(authCtx);
        return rolesDataService.getRole(roleId);
    }

    @Override
    @GHWriteTransaction
    public Role createRole(final AuthCtx authCtx, Role role, String newIdentifier) throws IOException, UnauthorizedException {
        permissionsService.checkIsGovernArchitect(authCtx);

        // Ids are derived on the server, so a role arriving with an id is refused rather than
        // having that id silently replaced.
        if (role.id != null) {
            throw new ValidationException("Role ID `" + role.id + "` cannot be set in creation");
        }

        // The id is assigned before the existence check and validation so that both see the final
        // id.
        role.id = IdentifiersUtils.buildRoleId(newIdentifier);

        // A duplicate identifier fails here, inside the write transaction, before validation or
        // storage.
        if (roleDAO.exists(role.id)) {
            throw new ValidationException("Role ID already exists: " + role.id);
        }

        roleValidationService.validateRole(role);

        return rolesDataService.createRole(role);
    }

    @Override
    @GHWriteTransaction
    public Role saveRole(final AuthCtx authCtx, Role role) throws IOException, UnauthorizedException {
        permissionsService.checkIsGovernArchitect(authCtx);

        // Because of this check, saveRole cannot create a role; unknown ids are rejected with a
        // ValidationException.
        if (!roleDAO.exists(role.id)) {
            throw new ValidationException("Role does not exist: " + role.id);
        }

        roleValidationService.validateRole(role);

        return rolesDataService.saveRole(role);
    }

    @Override
    @GHWriteTransaction
    public void deleteRole(final AuthCtx authCtx, String roleId) throws IOException, UnauthorizedException {
        permissionsService.checkIsGovernArchitect(authCtx);

        // No existence check is done here; a missing role is handled by whatever
        // rolesDataService.deleteRole does.
        rolesDataService.deleteRole(roleId);
    }

}
