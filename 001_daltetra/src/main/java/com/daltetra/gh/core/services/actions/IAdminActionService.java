/*
 * Declares the management operations on instance actions: create, save and delete, each taking the
 * caller's auth context. Create and save return the stored action, and all three may throw a
 * license limit exception.
 */
package com.daltetra.gh.core.services.actions;

import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;
import com.daltetra.gh.core.models.actions.InstanceAction;

import java.io.IOException;

public interface IAdminActionService {
    InstanceAction createInstanceAction(AuthCtx authCtx, InstanceAction instanceAction, String newIdentifier) throws IOException, DKUSecurityException, LimitsStatusComputer.LicenseLimitException;
    InstanceAction saveInstanceAction(AuthCtx authCtx, InstanceAction instanceAction) throws IOException, DKUSecurityException, LimitsStatusComputer.LicenseLimitException;
    void deleteInstanceAction(AuthCtx authCtx, String instanceActionId) throws IOException, DKUSecurityException, LimitsStatusComputer.LicenseLimitException;
}
