/*
 * Persists roles for the role services above; every public method is marked
 * GHMandatoryTransaction. Create, save and upsert all go through one private helper that locks the
 * role, writes it and reads it back. Deletion locks the role and every blueprint assignment,
 * blueprint permission and default-permissions configuration record that names it before writing
 * anything. It then deletes the role, strips its id from those records and notifies signoffs.
 */
package com.daltetra.gh.core.services.roles_and_permissions.roles;

import com.daltetra.gh.core.models.configuration.DefaultBlueprintPermissionsGovernConfiguration;
import com.daltetra.gh.core.models.configuration.GovernConfiguration;
import com.daltetra.gh.core.models.roles.Role;
import com.daltetra.gh.core.models.roles.assignments.BlueprintRoleAssignments;
import com.daltetra.gh.core.models.roles.permissions.BlueprintPermissions;
import com.daltetra.gh.core.services.configuration.IGovernConfigurationDataService;
import com.daltetra.gh.core.services.signoff.ISignoffsEventService;
import com.daltetra.gh.core.services.utils.GHMandatoryTransaction;
import com.daltetra.gh.core.services.validation.errors.ValidationException;
import com.daltetra.gh.core.storage.roles.IRoleDAO;
import com.daltetra.gh.core.storage.roles.assignments.IBlueprintRoleAssignmentsDAO;
import com.daltetra.gh.core.storage.roles.permissions.IBlueprintPermissionsDAO;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class RolesDataService implements IRolesDataService {
    @Autowired
    private IRoleDAO roleDAO;
    @Autowired
    private IBlueprintRoleAssignmentsDAO blueprintRoleAssignmentsDAO;
    @Autowired
    private IBlueprintPermissionsDAO blueprintPermissionsDAO;
    @Autowired
    private IGovernConfigurationDataService governConfigurationDataService;
    @Autowired
    private ISignoffsEventService signoffsEventService;

    @Override
    @GHMandatoryTransaction
    public List<Role> listRoles() throws IOException {
        return roleDAO.list();
    }

    @Override
    @GHMandatoryTransaction
    public Role getRole(String roleId) throws IOException {
        return roleDAO.getOrNull(roleId);
    }

    @Override
    @GHMandatoryTransaction
    public Role createRole(Role role) throws IOException {
        return saveRole(role, true);
    }

    @Override
    @GHMandatoryTransaction
    public Role saveRole(Role role) throws IOException {
        return saveRole(role, false);
    }

    @Override
    @GHMandatoryTransaction
    public Role upsertRole(Role role) throws IOException {
        // The create branch is taken when no role with role.id exists, and the save branch
        // otherwise; the exists check and the write share the caller's transaction.
        return saveRole(role, !roleDAO.exists(role.id));
    }

    @Override
    @GHMandatoryTransaction
    public void deleteRole(String roleId) throws IOException {
        // This fails before any lock is taken, so an unknown id changes nothing.
        if (!roleDAO.exists(roleId)) {
            throw new ValidationException("Role ID: " + roleId + " doesn't exist");
        }

        roleDAO.lock(roleId);

        // Only blueprints whose map has the role id as a key are locked and later rewritten; the
        // rest are left untouched.
        List<BlueprintRoleAssignments> blueprintRoleAssignmentsToSave = new ArrayList<>();
        for (BlueprintRoleAssignments bra : blueprintRoleAssignmentsDAO.list()) {
            if (bra.roleAssignmentsRules.containsKey(roleId)) {
                blueprintRoleAssignmentsDAO.lock(bra.blueprintId);
                blueprintRoleAssignmentsToSave.add(bra);
            }
        }

        List<BlueprintPermissions> blueprintPermissionsToSave = new ArrayList<>();
        for (BlueprintPermissions bp : blueprintPermissionsDAO.list()) {
            if (bp.rolePermissions.containsKey(roleId)) {
                blueprintPermissionsDAO.lock(bp.blueprintId);
                blueprintPermissionsToSave.add(bp);
            }
        }

        // The cast assumes the "default-blueprint-permissions" item is a
        // DefaultBlueprintPermissionsGovernConfiguration; any other type throws ClassCastException
        // before any write has happened.
        boolean updateDefaultBpPermissions = false;
        GovernConfiguration defaultBpPermissionsGovernConfig = governConfigurationDataService.getConfigurationItem("default-blueprint-permissions");
        BlueprintPermissions defaultBpPermissions = ((DefaultBlueprintPermissionsGovernConfiguration) defaultBpPermissionsGovernConfig).defaultBlueprintPermissions;

        if (defaultBpPermissions.rolePermissions.containsKey(roleId)) {
            governConfigurationDataService.lockConfigurationItem("default-blueprint-permissions");
            updateDefaultBpPermissions = true;
        }

        // Every lock is already held at this point, so the writes below start only after each
        // record to change has been locked.
        roleDAO.delete(roleId);

        for (BlueprintRoleAssignments bra : blueprintRoleAssignmentsToSave) {
            bra.roleAssignmentsRules.remove(roleId);
            blueprintRoleAssignmentsDAO.save(bra);
        }

        for (BlueprintPermissions bp : blueprintPermissionsToSave) {
            bp.rolePermissions.remove(roleId);
            blueprintPermissionsDAO.save(bp);
        }

        // Signoffs are notified after the role and the blueprint references are gone, but before
        // the default configuration is upserted.
        signoffsEventService.onRoleDelete(roleId);

        if (updateDefaultBpPermissions) {
            defaultBpPermissions.rolePermissions.remove(roleId);
            governConfigurationDataService.upsertConfigurationItem(defaultBpPermissionsGovernConfig);
        }
    }

    /**
     * The role is locked before writing, and the result is read back from roleDAO with
     * getMandatory after the write rather than returning the argument.
     */
    private Role saveRole(final Role role, final boolean creation) throws IOException {
        roleDAO.lock(role.id);

        if (creation) {
            roleDAO.create(role);
        } else {
            roleDAO.save(role);
        }

        return roleDAO.getMandatory(role.id);
    }
}
