/*
 * Exposes admin reads and writes of per-blueprint permission records, plus the default permissions
 * kept as a configuration item. Every method first calls checkIsGovernArchitect on the caller's
 * AuthCtx, before any data access. Reads run under GHReadonlyTransaction and writes under
 * GHWriteTransaction. Create and save validate the record before handing it to
 * blueprintPermissionsDataService. The default permissions bypass that data service and are read
 * and written through the govern configuration service instead.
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

/**
 * Implementation of the blueprints permissions management business logic
 */
@Service
public class AdminBlueprintPermissionsService implements IAdminBlueprintPermissionsService {

    /**
     * Used by every method to require the architect role before anything else happens.
     */
    @Autowired
    private IPermissionsService permissionsService;

    /**
     * Holds the permission records attached to a specific blueprint, addressed by blueprint id.
     */
    @Autowired
    private IBlueprintPermissionsDataService blueprintPermissionsDataService;

    @Autowired
    private IBlueprintPermissionsValidationService blueprintPermissionsValidationService;

    /**
     * Holds the default permissions, which are stored as a configuration item rather than as a
     * blueprint permission record.
     */
    @Autowired
    private IGovernConfigurationDataService governConfigurationDataService;

    @Override
    @GHReadonlyTransaction
    public BlueprintPermissions getBlueprintPermissions(final AuthCtx authCtx, final String blueprintId) throws IOException, UnauthorizedException {
        permissionsService.checkIsGovernArchitect(authCtx);
        return blueprintPermissionsDataService.getBlueprintPermissions(blueprintId);
    }

    @Override
    @GHReadonlyTransaction
    public BlueprintPermissions getBlueprintPermissionsOrNull(final AuthCtx authCtx, final String blueprintId) throws IOException, UnauthorizedException {
        permissionsService.checkIsGovernArchitect(authCtx);
        return blueprintPermissionsDataService.getBlueprintPermissionsOrNull(blueprintId);
    }

    @Override
    @GHReadonlyTransaction
    public List<BlueprintPermissions> listBlueprintPermissions(final AuthCtx authCtx) throws IOException, UnauthorizedException {
        permissionsService.checkIsGovernArchitect(authCtx);
        return blueprintPermissionsDataService.listBlueprintPermissions();
    }

    @Override
    @GHWriteTransaction
    public BlueprintPermissions createBlueprintPermissions(
        final AuthCtx authCtx,
        final BlueprintPermissions blueprintPermissions
    ) throws IOException, UnauthorizedException {
        permissionsService.checkIsGovernArchitect(authCtx);
        // Order is check, validate, persist, so a record that fails validation never reaches the
        // data service inside the write transaction.
        blueprintPermissionsValidationService.validateBlueprintPermissions(blueprintPermissions);
        return blueprintPermissionsDataService.createBlueprintPermissions(blueprintPermissions);
    }

    @Override
    @GHWriteTransaction
    public BlueprintPermissions saveBlueprintPermissions(
        final AuthCtx authCtx,
        final BlueprintPermissions blueprintPermissions
    ) throws IOException, UnauthorizedException {
        permissionsService.checkIsGovernArchitect(authCtx);
        blueprintPermissionsValidationService.validateBlueprintPermissions(blueprintPermissions);
        // Save runs the same validation as create; whether an absent record is created or rejected
        // is left to the data service.
        return blueprintPermissionsDataService.saveBlueprintPermissions(blueprintPermissions);
    }

    @Override
    @GHWriteTransaction
    public void deleteBlueprintPermissions(final AuthCtx authCtx, final String blueprintId) throws IOException, UnauthorizedException {
        permissionsService.checkIsGovernArchitect(authCtx);
        blueprintPermissionsDataService.deleteBlueprintPermissions(blueprintId);
    }

    @Override
    @GHReadonlyTransaction
    public BlueprintPermissions getDefaultBlueprintPermissions(final AuthCtx authCtx) throws IOException, UnauthorizedException {
        permissionsService.checkIsGovernArchitect(authCtx);
        // The cast below assumes that the item stored under this key is a
        // DefaultBlueprintPermissionsGovernConfiguration; an item of any other type fails with
        // ClassCastException.
        final GovernConfiguration configurationItem = governConfigurationDataService.getConfigurationItem("default-blueprint-permissions");
        return ((DefaultBlueprintPermissionsGovernConfiguration) configurationItem).defaultBlueprintPermissions;
    }

    @Override
    @GHWriteTransaction
    public BlueprintPermissions saveDefaultBlueprintPermissions(
        final AuthCtx authCtx,
        final BlueprintPermissions blueprintPermissions
    ) throws IOException, UnauthorizedException {
        permissionsService.checkIsGovernArchitect(authCtx);
        // Defaults belong to no blueprint, so the id is cleared before storing; this changes the
        // caller's object as well.
        blueprintPermissions.blueprintId = null;
        final GovernConfiguration configurationItem = DefaultBlueprintPermissionsGovernConfiguration.build(blueprintPermissions);
        // Upsert lets the first save create the item and later saves replace it.
        governConfigurationDataService.upsertConfigurationItem(configurationItem);
        // The result is read from the built configuration item, not from the argument.
        return ((DefaultBlueprintPermissionsGovernConfiguration) configurationItem).defaultBlueprintPermissions;
    }

}
