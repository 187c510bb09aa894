/*
 * Performs storage-level create, read, update and delete of blueprint permission records, one
 * record per blueprint id, through the DAOs. Every method requires a transaction that is already
 * open. The write paths first check whether the record exists, then lock the permissions record,
 * the blueprint and each role id in rolePermissions, in that order, and only then write. Create
 * and save return a fresh read of the stored record.
 */
package com.daltetra.gh.core.services.roles_and_permissions.permissions;

import com.daltetra.gh.core.models.roles.permissions.BlueprintPermissions;
import com.daltetra.gh.core.services.utils.GHMandatoryTransaction;
import com.daltetra.gh.core.services.validation.errors.ValidationException;
import com.daltetra.gh.core.storage.blueprints.IBlueprintDAO;
import com.daltetra.gh.core.storage.roles.IRoleDAO;
import com.daltetra.gh.core.storage.roles.permissions.IBlueprintPermissionsDAO;

import java.io.IOException;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class BlueprintPermissionsDataService implements IBlueprintPermissionsDataService {

    @Autowired
    private IBlueprintPermissionsDAO blueprintPermissionsDAO;
    @Autowired
    private IRoleDAO roleDAO;
    @Autowired
    private IBlueprintDAO blueprintDAO;

    @Override
    @GHMandatoryTransaction
    public BlueprintPermissions getBlueprintPermissions(String blueprintId) throws IOException {
        return blueprintPermissionsDAO.getMandatory(blueprintId);
    }

    @Override
    @GHMandatoryTransaction
    public BlueprintPermissions getBlueprintPermissionsOrNull(String blueprintId) throws IOException {
        return blueprintPermissionsDAO.getOrNull(blueprintId);
    }

    @Override
    @GHMandatoryTransaction
    public List<BlueprintPermissions> listBlueprintPermissions() throws IOException {
        return blueprintPermissionsDAO.list();
    }

    @Override
    @GHMandatoryTransaction
    public BlueprintPermissions createBlueprintPermissions(BlueprintPermissions blueprintPermissions) throws IOException {
        return validateAndSave(blueprintPermissions, true);
    }

    @Override
    @GHMandatoryTransaction
    public BlueprintPermissions saveBlueprintPermissions(BlueprintPermissions blueprintPermissions) throws IOException {
        return validateAndSave(blueprintPermissions, false);
    }

    @Override
    @GHMandatoryTransaction
    public void deleteBlueprintPermissions(String blueprintId) throws IOException {
        // An explicit existence check, so that deleting a missing record fails with a
        // ValidationException whose message names the blueprint id.
        if (!blueprintPermissionsDAO.exists(blueprintId)) {
            throw new ValidationException("Blueprint permissions for blueprint ID: " + blueprintId + " doesn't exist");
        }
        BlueprintPermissions blueprintPermissions = blueprintPermissionsDAO.getMandatory(blueprintId);
        // The locks are taken in the same order as in validateAndSave: the permissions record,
        // then the blueprint, then each role. The roles locked here are the ones in the stored
        // record.
        blueprintPermissionsDAO.lock(blueprintPermissions.blueprintId);
        blueprintDAO.lock(blueprintPermissions.blueprintId);
        for (String roleId : blueprintPermissions.rolePermissions.keySet()) {
            roleDAO.lock(roleId);
        }
        blueprintPermissionsDAO.delete(blueprintId);
    }

    /**
     * Shared by create and save; the creation flag selects which case is an error.
     */
    private BlueprintPermissions validateAndSave(BlueprintPermissions blueprintPermissions, boolean creation) throws IOException {
        // The check compares the flag with whether the record exists. For a create of an existing
        // record, true == true, and it throws "already exists". For a save of a missing record,
        // false == false, and it throws "doesn't exist". The two valid cases fall through.
        if (creation == blueprintPermissionsDAO.exists(blueprintPermissions.blueprintId)){
            throw new ValidationException("Blueprint permission for blueprint ID: " + blueprintPermissions.blueprintId +
                    (creation ? " already exists" : " doesn't exist"));
        }
        blueprintPermissionsDAO.lock(blueprintPermissions.blueprintId);
        blueprintDAO.lock(blueprintPermissions.blueprintId);
        // The role ids come from the incoming object, not from any record already stored.
        for (String roleId : blueprintPermissions.rolePermissions.keySet()) {
            roleDAO.lock(roleId);
        }
        if (creation){
            blueprintPermissionsDAO.create(blueprintPermissions);
        } else {
            blueprintPermissionsDAO.save(blueprintPermissions);
        }
        // The record is read back after the write so the caller gets the stored form rather than
        // its own input object.
        return blueprintPermissionsDAO.getMandatory(blueprintPermissions.blueprintId);
    }

}
