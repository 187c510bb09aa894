/*
 * Lets Govern managers create, update and delete instance actions. Each method first passes a
 * license gate, then the check that the caller may manage Govern, before it touches storage, and
 * each runs in a write transaction. Create and save validate the action before passing it to the
 * data service, which checks that the id is free for create and already present for save.
 */
package com.daltetra.gh.core.services.actions;

import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;
import com.daltetra.gh.core.models.actions.InstanceAction;
import com.daltetra.gh.core.services.utils.GHWriteTransaction;
import com.daltetra.gh.core.services.validation.IInstanceActionValidationService;
import com.daltetra.gh.core.services.validation.errors.ValidationException;
import com.daltetra.gh.core.utils.IdentifiersUtils;
import com.daltetra.gh.security.IPermissionsService;
import com.daltetra.gh.server.services.licensing.LicenseEnforcementService;

import java.io.IOException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class AdminActionService implements IAdminActionService {
    @Autowired
    private LicenseEnforcementService licenseEnforcementService;

    @Autowired
    private IPermissionsService permissionsService;

    @Autowired
    private IInstanceActionsDataService instanceActionsDataService;

    @Autowired
    private IInstanceActionValidationService instanceActionValidationService;

    @Override
    @GHWriteTransaction
    public InstanceAction createInstanceAction(AuthCtx authCtx, InstanceAction instanceAction, String newIdentifier)
            throws IOException, DKUSecurityException, LimitsStatusComputer.LicenseLimitException {
        // Create and save require the action-designer license, while delete only needs the
        // read-Govern license check.
        licenseEnforcementService.checkGovernActionDesignerAllowed();
        permissionsService.checkMayManageGovern(authCtx);

        // On creation the id is always derived from newIdentifier, so an id supplied by the caller
        // is rejected rather than overwritten.
        if (instanceAction.id != null) {
            throw new ValidationException("instanceAction.id `"+ instanceAction.id +"` cannot be set in creation");
        }

        // The id is assigned before validation, so the validator sees the action with its final
        // id.
        instanceAction.id = IdentifiersUtils.buildInstanceActionId(newIdentifier);
        instanceActionValidationService.validateInstanceAction(instanceAction);

        return instanceActionsDataService.createInstanceAction(instanceAction);
    }

    @Override
    @GHWriteTransaction
    public InstanceAction saveInstanceAction(AuthCtx authCtx, InstanceAction instanceAction) throws IOException, DKUSecurityException, LimitsStatusComputer.LicenseLimitException {
        licenseEnforcementService.checkGovernActionDesignerAllowed();
        permissionsService.checkMayManageGovern(authCtx);

        instanceActionValidationService.validateInstanceAction(instanceAction);

        // Save does not check the id here; the data service throws if no action with this id
        // exists.
        return instanceActionsDataService.saveInstanceAction(instanceAction);
    }

    @Override
    @GHWriteTransaction
    public void deleteInstanceAction(AuthCtx authCtx, String instanceActionId) throws IOException, DKUSecurityException {
        licenseEnforcementService.checkReadGovernAllowed(authCtx);
        permissionsService.checkMayManageGovern(authCtx);

        // This level does no existence check before deleting; what happens for a missing id is
        // decided by the data service and the DAO.
        instanceActionsDataService.deleteInstanceAction(instanceActionId);
    }
}
