/*
 * Reads and writes instance actions through the DAO. Every method carries the
 * mandatory-transaction marker, so the transaction comes from callers such as the action services.
 * Each write locks the action's id before it checks existence and writes. Create and save return
 * the action read back from the DAO, not the object that was passed in.
 */
package com.daltetra.gh.core.services.actions;

import com.daltetra.gh.core.models.actions.InstanceAction;
import com.daltetra.gh.core.services.utils.GHMandatoryTransaction;
import com.daltetra.gh.core.services.validation.errors.ValidationException;
import com.daltetra.gh.core.storage.instance_actions.IInstanceActionDAO;

import java.io.IOException;
import java.util.List;

import javax.annotation.Nullable;

import org.springframework.beans.factory.annotation.Autowired;

public class InstanceActionsDataService implements IInstanceActionsDataService {
    @Autowired
    private IInstanceActionDAO instanceActionDAO;

    @Override
    @GHMandatoryTransaction
    @Nullable
    public InstanceAction getInstanceActionOrNull(String instanceActionId) throws IOException {
        return instanceActionDAO.getOrNull(instanceActionId);
    }

    @Override
    @GHMandatoryTransaction
    public List<InstanceAction> getInstanceActions() throws IOException {
        return instanceActionDAO.list();
    }

    @Override
    @GHMandatoryTransaction
    public List<String> getInstanceActionsIds() throws IOException {
        return instanceActionDAO.listIds();
    }

    @Override
    @GHMandatoryTransaction
    public InstanceAction createInstanceAction(InstanceAction instanceAction) throws IOException {
        // The lock comes before the exists check, so the check and the create both happen while
        // the id is locked.
        instanceActionDAO.lock(instanceAction.id);
        if (instanceActionDAO.exists(instanceAction.id)) {
            throw new ValidationException("Action with id `" + instanceAction.id + "` already exists");
        }

        instanceActionDAO.create(instanceAction);
        // The action is read back after creating, so the caller gets what the DAO stored rather
        // than the input object.
        return instanceActionDAO.getMandatory(instanceAction.id);
    }

    @Override
    @GHMandatoryTransaction
    public InstanceAction saveInstanceAction(InstanceAction instanceAction) throws IOException {
        instanceActionDAO.lock(instanceAction.id);
        // Save only updates: an unknown id is a validation error and never becomes a create.
        if (!instanceActionDAO.exists(instanceAction.id)) {
            throw new ValidationException("Action with id `" + instanceAction.id + "` does not exist");
        }

        instanceActionDAO.save(instanceAction);
        return instanceActionDAO.getMandatory(instanceAction.id);
    }

    @Override
    @GHMandatoryTransaction
    public void deleteInstanceAction(String instanceActionId) throws IOException {
        instanceActionDAO.lock(instanceActionId);
        // Unlike deleteInstanceActionIfExists there is no exists check, so the DAO decides what
        // happens for a missing id.
        instanceActionDAO.delete(instanceActionId);
    }

    @Override
    @GHMandatoryTransaction
    public void deleteInstanceActionIfExists(String instanceActionId) throws IOException {
        instanceActionDAO.lock(instanceActionId);
        if (instanceActionDAO.exists(instanceActionId)) {
            instanceActionDAO.delete(instanceActionId);
        }
    }
}
