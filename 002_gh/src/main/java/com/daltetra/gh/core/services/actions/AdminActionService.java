/*
 * Handles writes to instance actions. Each method checks a license rule and the architect
 * permission, then calls the instance actions data service inside a write transaction. Create and
 * save also validate the action before any storage call; delete does not validate.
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

    @Autowired private IPermissionsService permissionsService;    

    @Autowired private IInstanceActionsDataService instanceActionsDataService;  

    @Autowired private IInstanceActionValidationService instanceActionValidationService; 

    /**
     * The caller must leave id unset. The id is built from newIdentifier, the action is validated,
     * and the data service rejects it if an action with that id already exists.
     */
    @Override
    @GHWriteTransaction
    public InstanceAction createInstanceAction(
        AuthCtx authCtx, InstanceAction instanceAction, String newIdentifier
    )
    throws IOException, DKUSecurityException, LimitsStatusComputer.LicenseLimitException {
        licenseEnforcementService.checkGovernActionDesignerAllowed();
        permissionsService.checkIsGovernArchitect(authCtx);

        // make sure the instanceAction object is indeed for a creation
        if (instanceAction.id != null) {
            throw new ValidationException("action.id `"+ instanceAction.id +"` cannot be set in creation");
        }
        
        // The id is assigned before validation and before the data service call, whose lock and
        // existence check both use this id.
        instanceAction.id = IdentifiersUtils.buildInstanceActionId(newIdentifier);

        // throws in case of invalid instanceAction
        instanceActionValidationService.validateInstanceAction(instanceAction);

        return instanceActionsDataService.createInstanceAction(instanceAction);
    }

    /**
     * Unlike creation, the id is taken from the given object and must already exist; the data
     * service checks this after validation has passed.
     */
    @Override
    @GHWriteTransaction
    public InstanceAction saveInstanceAction(AuthCtx authCtx, InstanceAction instanceAction)
    throws IOException, DKUSecurityException, LimitsStatusComputer.LicenseLimitException {

        licenseEnforcementService.checkGovernActionDesignerAllowed();
        permissionsService.checkIsGovernArchitect(authCtx);

        // throws in case of invalid instanceAction
        instanceActionValidationService.validateInstanceAction(instanceAction);

        return instanceActionsDataService.saveInstanceAction(instanceAction);
    }

    @Override
    @GHWriteTransaction
    public void deleteInstanceAction(AuthCtx authCtx, String instanceActionId)
    throws IOException, DKUSecurityException {
        // Deletion checks the read-license rule with the caller's context, not the action-designer
        // rule used by create and save, and then checks the architect permission.
        licenseEnforcementService.checkReadGovernAllowed(authCtx);
        permissionsService.checkIsGovernArchitect(authCtx);

        instanceActionsDataService.deleteInstanceAction(instanceActionId);
    }

}
