/*
 * Serves role reads to general callers by passing straight to IRolesDataService under
 * GHReadonlyTransaction; neither method reads its AuthCtx parameter.
 */
package com.daltetra.gh.core.services.roles_and_permissions.roles;

import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.gh.core.models.roles.Role;
import com.daltetra.gh.core.services.utils.GHReadonlyTransaction;
import com.daltetra.gh.core.services.validation.IRoleValidationService;
import com.daltetra.gh.security.IPermissionsService;

import java.io.IOException;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class RolesService implements IRolesService {
    @Autowired
    private IPermissionsService permissionsService;
    @Autowired
    private IRoleValidationService roleValidationService;
    @Autowired
    private IRolesDataService rolesDataService;

    @Override
    @GHReadonlyTransaction
    public List<Role> listRoles(AuthCtx authCtx) throws IOException, UnauthorizedException {
        return rolesDataService.listRoles();
    }

    @Override
    @GHReadonlyTransaction
    public Role getRole(AuthCtx authCtx, String roleId) throws IOException, UnauthorizedException {
        // This is the same lookup as the admin getRole but without the checkMayManageGovern call,
        // and an unknown id is not rejected here.
        return rolesDataService.getRole(roleId);
    }
}
