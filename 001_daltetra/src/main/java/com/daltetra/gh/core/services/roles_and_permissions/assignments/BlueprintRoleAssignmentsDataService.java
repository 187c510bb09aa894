/*
 * Stores blueprint role assignments keyed by blueprint ID and takes the same locks across create,
 * save, delete and a bulk cleanup. Create and save share validateAndSave: it requires the record's
 * existence to match the operation, locks the record, the blueprint and each referenced role,
 * writes, and returns the record read back from the DAO.
 * deleteUserContainersFromAllBlueprintRoleAssignments walks every stored record, strips matching
 * user containers from its rules, and saves the changed ones through that same path.
 */
package com.daltetra.gh.core.services.roles_and_permissions.assignments;

import com.daltetra.gh.core.models.roles.assignments.BlueprintRoleAssignments;
import com.daltetra.gh.core.models.roles.assignments.RoleAssignmentsRule;
import com.daltetra.gh.core.models.security.UsersContainer;
import com.daltetra.gh.core.services.utils.GHMandatoryTransaction;
import com.daltetra.gh.core.services.validation.errors.ValidationException;
import com.daltetra.gh.core.storage.blueprints.IBlueprintDAO;
import com.daltetra.gh.core.storage.roles.IRoleDAO;
import com.daltetra.gh.core.storage.roles.assignments.IBlueprintRoleAssignmentsDAO;

import java.io.IOException;
import java.util.List;
import java.util.function.Predicate;

import org.springframework.beans.factory.annotation.Autowired;

public class BlueprintRoleAssignmentsDataService implements IBlueprintRoleAssignmentsDataService {

    @Autowired
    private IBlueprintRoleAssignmentsDAO blueprintRoleAssignmentsDAO;

    /**
     * Locked once for each role ID used as a key of roleAssignmentsRules.
     */
    @Autowired
    private IRoleDAO roleDAO;

    @Autowired
    private IBlueprintDAO blueprintDAO;

    @Override
    @GHMandatoryTransaction
    public BlueprintRoleAssignments getBlueprintRoleAssignments(String blueprintId) throws IOException {
        return blueprintRoleAssignmentsDAO.getMandatory(blueprintId);
    }

    @Override
    @GHMandatoryTransaction
    public BlueprintRoleAssignments getBlueprintRoleAssignmentsOrNull(String blueprintId) throws IOException {
        // Unlike getBlueprintRoleAssignments, a missing record comes back as null from the DAO's
        // OrNull lookup instead of going through getMandatory.
        return blueprintRoleAssignmentsDAO.getOrNull(blueprintId);
    }

    @Override
    @GHMandatoryTransaction
    public List<BlueprintRoleAssignments> listBlueprintRoleAssignments() throws IOException {
        return blueprintRoleAssignmentsDAO.list();
    }

    @Override
    @GHMandatoryTransaction
    public BlueprintRoleAssignments createBlueprintRoleAssignments(BlueprintRoleAssignments blueprintRoleAssignments) throws IOException {
        return validateAndSave(blueprintRoleAssignments, true);
    }

    @Override
    @GHMandatoryTransaction
    public BlueprintRoleAssignments saveBlueprintRoleAssignments(BlueprintRoleAssignments blueprintRoleAssignments) throws IOException {
        return validateAndSave(blueprintRoleAssignments, false);
    }

    @Override
    @GHMandatoryTransaction
    public void deleteBlueprintRoleAssignments(String blueprintId) throws IOException {
        // The existence check makes a missing blueprint record fail with a ValidationException
        // naming the ID.
        if(!blueprintRoleAssignmentsDAO.exists(blueprintId)) {
            throw new ValidationException("Blueprint role assignments for blueprint ID: " + blueprintId + " doesn't exist");
        }

        // The record is loaded before deletion because locking needs its role keys.
        BlueprintRoleAssignments blueprintRoleAssignments = blueprintRoleAssignmentsDAO.getMandatory(blueprintId);

        lockBlueprintRoleAssignmentsAndRelated(blueprintRoleAssignments);

        blueprintRoleAssignmentsDAO.delete(blueprintId);
    }

    @Override
    @GHMandatoryTransaction
    public void deleteUserContainersFromAllBlueprintRoleAssignments(Predicate<UsersContainer> userContainerFilter) throws IOException {
        // Each listed record is edited in place and saved back one at a time. A record with no
        // rules, or no matching containers, is never saved.
        for (BlueprintRoleAssignments blueprintRoleAssignments : blueprintRoleAssignmentsDAO.list()) {
            boolean changed = false;
            for (List<RoleAssignmentsRule> rules : blueprintRoleAssignments.roleAssignmentsRules.values()) {
                for (RoleAssignmentsRule rule : rules) {
                    // removeIf returns true only when it removed something, and the OR-assignment
                    // keeps changed true once any rule has lost a container. For example, rules
                    // losing 0, then 2, then 0 containers leave changed true.
                    changed |= rule.userContainers.removeIf(userContainerFilter);
                }
            }
            // Only the assignments that referenced a matching container are written back.
            if (changed) {
                // With creation false, the existence check passes for a record just listed, and
                // the save takes the same locks as any other update. The read-back result is
                // discarded.
                validateAndSave(blueprintRoleAssignments, false);
            }
        }
    }

    private BlueprintRoleAssignments validateAndSave(BlueprintRoleAssignments blueprintRoleAssignments, boolean creation) throws IOException {
        // Equal sides mean failure: creating where a record exists, or saving where none exists.
        // For example, a save for an unknown blueprint ID gives false == false and fails with
        // "doesn't exist".
        if(creation == blueprintRoleAssignmentsDAO.exists(blueprintRoleAssignments.blueprintId)) {
            throw new ValidationException("Blueprint role assignments for blueprint ID: " + blueprintRoleAssignments.blueprintId + (creation ? " already exists" : " doesn't exist"));
        }

        lockBlueprintRoleAssignmentsAndRelated(blueprintRoleAssignments);

        if(creation) {
            blueprintRoleAssignmentsDAO.create(blueprintRoleAssignments);
        } else {
            blueprintRoleAssignmentsDAO.save(blueprintRoleAssignments);
        }

        // Returns the stored state read back after the write, not the argument.
        return blueprintRoleAssignmentsDAO.getMandatory(blueprintRoleAssignments.blueprintId);
    }

    private void lockBlueprintRoleAssignmentsAndRelated(BlueprintRoleAssignments blueprintRoleAssignments) throws IOException {
        // Locks the record, then the blueprint, then each role key. Create, save, delete and the
        // bulk cleanup all use this same order.
        blueprintRoleAssignmentsDAO.lock(blueprintRoleAssignments.blueprintId);
        blueprintDAO.lock(blueprintRoleAssignments.blueprintId);
        for(String roleId : blueprintRoleAssignments.roleAssignmentsRules.keySet()) {
            roleDAO.lock(roleId);
        }
    }
}
