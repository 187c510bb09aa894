/*
 * Admin-facing service for per-blueprint permission records and for the default permissions. Every
 * method first calls checkMayManageGovern on the caller's AuthCtx and then delegates.
 * Single-blueprint and list operations go to IBlueprintPermissionsDataService. The defaults are
 * read and written as the configuration item "default-blueprint-permissions" through
 * IGovernConfigurationDataService. Reads run under @GHReadonlyTransaction and writes under
 * @GHWriteTransaction, which provides the open transaction that the data service's
 * @GHMandatoryTransaction methods require. Create and save pass the record through the validation
 * service before it is stored.
 */
package com.daltetra.gh.core.services.roles_and_permissions.permissions;

import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.gh.core.models.configuration.DefaultBlueprintPermissionsGovernConfiguration;
import com.daltetra.gh.core.models.configuration.GovernConfiguration;
import com.daltetra.gh.core.models.roles.permissions.BlueprintPermissions;
import com.daltetra.gh.core.services.configuration.IGovernConfigurationDataService;
import com.daltetra.gh.core.services.utils.GHReadonlyTransaction;
import com.daltetra.gh.core.services.utils.GHWriteTransaction;
import com.daltetra.gh.core.services.validation.IBlueprintPermissionsValidationService;
import com.daltetra.gh.security.IPermissionsService;

import java.io.IOException;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class AdminBlueprintPermissionsService implements IAdminBlueprintPermissionsService {

    @Autowired
    private IPermissionsService permissionsService;
    @Autowired
    private IBlueprintPermissionsDataService blueprintPermissionsDataService;
    @Autowired
    private IBlueprintPermissionsValidationService blueprintPermissionsValidationService;
    @Autowired
    private IGovernConfigurationDataService governConfigurationDataService;

    @Override
    @GHReadonlyTransaction
    public BlueprintPermissions getBlueprintPermissions(AuthCtx authCtx, String blueprintId) throws IOException, UnauthorizedException {
        // The permission check comes before any storage access, so nothing is read for a caller it
        // rejects. The same order is followed in every method below.
        permissionsService.checkMayManageGovern(authCtx);
        return blueprintPermissionsDataService.getBlueprintPermissions(blueprintId);
    }

    @Override
    @GHReadonlyTransaction
    public BlueprintPermissions getBlueprintPermissionsOrNull(AuthCtx authCtx, String blueprintId) throws IOException, UnauthorizedException {
        permissionsService.checkMayManageGovern(authCtx);
        return blueprintPermissionsDataService.getBlueprintPermissionsOrNull(blueprintId);
    }

    @Override
    @GHReadonlyTransaction
    public List<BlueprintPermissions> listBlueprintPermissions(AuthCtx authCtx) throws IOException, UnauthorizedException {
        permissionsService.checkMayManageGovern(authCtx);
        return blueprintPermissionsDataService.listBlueprintPermissions();
    }

    @Override
    @GHWriteTransaction
    public BlueprintPermissions createBlueprintPermissions(AuthCtx authCtx, BlueprintPermissions blueprintPermissions) throws IOException, UnauthorizedException {
        permissionsService.checkMayManageGovern(authCtx);
        // Validation runs before the data service, which then separately rejects creating a
        // blueprint that already has permissions.
        blueprintPermissionsValidationService.validateBlueprintPermissions(blueprintPermissions);
        return blueprintPermissionsDataService.createBlueprintPermissions(blueprintPermissions);
    }

    @Override
    @GHWriteTransaction
    public BlueprintPermissions saveBlueprintPermissions(AuthCtx authCtx, BlueprintPermissions blueprintPermissions) throws IOException, UnauthorizedException {
        permissionsService.checkMayManageGovern(authCtx);
        // Same validation as create; the data service then rejects saving permissions that do not
        // exist yet.
        blueprintPermissionsValidationService.validateBlueprintPermissions(blueprintPermissions);
        return blueprintPermissionsDataService.saveBlueprintPermissions(blueprintPermissions);
    }

    @Override
    @GHWriteTransaction
    public void deleteBlueprintPermissions(AuthCtx authCtx, String blueprintId) throws IOException, UnauthorizedException {
        permissionsService.checkMayManageGovern(authCtx);
        // The data service throws a ValidationException if no permissions exist for this
        // blueprint.
        blueprintPermissionsDataService.deleteBlueprintPermissions(blueprintId);
    }

    @Override
    @GHReadonlyTransaction
    public BlueprintPermissions getDefaultBlueprintPermissions(AuthCtx authCtx) throws IOException, UnauthorizedException {
        permissionsService.checkMayManageGovern(authCtx);
        // The cast below assumes the item stored under this key is a
        // DefaultBlueprintPermissionsGovernConfiguration. If it is any other GovernConfiguration,
        // a ClassCastException is thrown.
        GovernConfiguration configurationItem = governConfigurationDataService.getConfigurationItem("default-blueprint-permissions");
        return ((DefaultBlueprintPermissionsGovernConfiguration)configurationItem).defaultBlueprintPermissions;
    }

    @Override
    @GHWriteTransaction
    public BlueprintPermissions saveDefaultBlueprintPermissions(AuthCtx authCtx, BlueprintPermissions blueprintPermissions) throws IOException, UnauthorizedException {
        permissionsService.checkMayManageGovern(authCtx);
        // The defaults belong to no single blueprint, so the id is cleared before storing. This
        // mutates the object the caller passed in.
        blueprintPermissions.blueprintId = null;
        GovernConfiguration configurationItem = DefaultBlueprintPermissionsGovernConfiguration.build(blueprintPermissions);
        governConfigurationDataService.upsertConfigurationItem(configurationItem);
        // The value returned comes from the item that was just built, not from a fresh read of the
        // stored configuration.
        return ((DefaultBlueprintPermissionsGovernConfiguration) configurationItem).defaultBlueprintPermissions;
    }
}
