/*
 * Admin-facing role operations: every method first calls checkMayManageGovern on the caller's
 * AuthCtx and only then delegates to IRolesDataService, which does the storage work. Reads run
 * under GHReadonlyTransaction and writes under GHWriteTransaction, and the data service's calls
 * happen inside that same call. Create and save add checks before delegating. They test existence
 * through IRoleDAO and content through IRoleValidationService, and raise ValidationException when
 * a check fails.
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

@Service
public class AdminRolesService implements IAdminRolesService {
    @Autowired
    private IPermissionsService permissionsService;
    @Autowired
    private IRoleValidationService roleValidationService;
    @Autowired
    private IRolesDataService rolesDataService;
    @Autowired
    private IRoleDAO roleDAO;

    @Override
    @GHReadonlyTransaction
    public List<Role> listRoles(AuthCtx authCtx) throws IOException, UnauthorizedException {
        permissionsService.checkMayManageGovern(authCtx);

        return rolesDataService.listRoles();
    }

    @Override
    @GHReadonlyTransaction
    public Role getRole(AuthCtx authCtx, String roleId) throws IOException, UnauthorizedException {
        permissionsService.checkMayManageGovern(authCtx);

        return rolesDataService.getRole(roleId);
    }

    @Override
    @GHWriteTransaction
    public Role createRole(AuthCtx authCtx, Role role, String newIdentifier) throws IOException, UnauthorizedException {
        permissionsService.checkMayManageGovern(authCtx);

        // The id always comes from newIdentifier, so a caller-preset id is rejected rather than
        // overwritten by the next line.
        if (role.id != null) {
            throw new ValidationException("Role ID `" + role.id + "` cannot be set in creation");
        }

        role.id = IdentifiersUtils.buildRoleId(newIdentifier);

        // The duplicate check runs on the built id, not on newIdentifier, and validation runs only
        // after both id checks pass.
        if (roleDAO.exists(role.id)) {
            throw new ValidationException("Role ID already exists: " + role.id);
        }

        roleValidationService.validateRole(role);

        return rolesDataService.createRole(role);
    }

    @Override
    @GHWriteTransaction
    public Role saveRole(AuthCtx authCtx, Role role) throws IOException, UnauthorizedException {
        permissionsService.checkMayManageGovern(authCtx);

        // An unknown id is rejected here, so the data service is only asked to save an id that
        // already exists.
        if (!roleDAO.exists(role.id)) {
            throw new ValidationException("Role does not exist: " + role.id);
        }

        roleValidationService.validateRole(role);

        return rolesDataService.saveRole(role);
    }

    @Override
    @GHWriteTransaction
    public void deleteRole(AuthCtx authCtx, String roleId) throws IOException, UnauthorizedException {
        // There is no existence check here, because RolesDataService.deleteRole raises
        // ValidationException for an unknown id and also strips references to the role.
        permissionsService.checkMayManageGovern(authCtx);

        rolesDataService.deleteRole(roleId);
    }
}
