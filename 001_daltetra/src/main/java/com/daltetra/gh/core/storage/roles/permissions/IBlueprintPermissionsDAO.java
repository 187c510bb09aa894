/*
 * Blueprint permissions go through the generic item DAO keyed by String, and reads return the same
 * type that writes take.
 */
package com.daltetra.gh.core.storage.roles.permissions;

import com.daltetra.gh.core.models.roles.permissions.BlueprintPermissions;
import com.daltetra.gh.core.storage.IItemBasedDAO;

public interface IBlueprintPermissionsDAO
        extends IItemBasedDAO<String, BlueprintPermissions, BlueprintPermissions> {

}
