/*
 * Stores instance actions through the DAO, and each method is annotated as needing a transaction.
 * Every write first locks the action id. Create and save then check existence, write, and return
 * the record read back from the DAO rather than the object passed in.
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

    @Autowired private IInstanceActionDAO instanceActionDAO;

    @GHMandatoryTransaction
    @Override
    @Nullable public InstanceAction getInstanceActionOrNull(String insanceActionId) throws IOException {
        return instanceActionDAO.getOrNull(insanceActionId);
    }

    @GHMandatoryTransaction
    @Override
    public List<InstanceAction> getInstanceActions() throws IOException {
        return instanceActionDAO.list();
    }

    @GHMandatoryTransaction
    @Override
    public InstanceAction createInstanceAction(InstanceAction instanceAction) throws IOException {
        // The lock is taken before the existence check, so the check and the create act on the
        // same locked id; a duplicate id is rejected with a ValidationException.
        instanceActionDAO.lock(instanceAction.id);
        if (instanceActionDAO.exists(instanceAction.id)) {
            throw new ValidationException("Action with id `"+instanceAction.id+"` already exists");
        }
        instanceActionDAO.create(instanceAction);
        // getMandatory reads back the stored action, so the caller receives what the DAO holds
        // after the write.
        return instanceActionDAO.getMandatory(instanceAction.id);
    }

    @GHMandatoryTransaction
    @Override
    public InstanceAction saveInstanceAction(InstanceAction instanceAction) throws IOException {
        instanceActionDAO.lock(instanceAction.id);
        // Save only updates: an unknown id is rejected here rather than created.
        if (!instanceActionDAO.exists(instanceAction.id)) {
            throw new ValidationException("Action with id `" + instanceAction.id + "` does not exist");
        }
        instanceActionDAO.save(instanceAction);
        return instanceActionDAO.getMandatory(instanceAction.id);
    }


    @GHMandatoryTransaction
    @Override
    public void deleteInstanceAction(String instanceActionId) throws IOException {
        // There is no existence check here, so an unknown id goes straight to the DAO delete;
        // deleteInstanceActionIfExists below skips the delete in that case.
        instanceActionDAO.lock(instanceActionId);
        instanceActionDAO.delete(instanceActionId);
    }

    @GHMandatoryTransaction
    @Override
    public void deleteInstanceActionIfExists(String instanceActionId) throws IOException {
        instanceActionDAO.lock(instanceActionId);
        if (instanceActionDAO.exists(instanceActionId)) {
            instanceActionDAO.delete(instanceActionId);
        }
    }
}
