/*
 * Role storage is the generic item DAO keyed by a String id, with Role for both stored and read
 * items.
 */
package com.daltetra.gh.core.storage.roles;

import com.daltetra.gh.core.models.roles.Role;
import com.daltetra.gh.core.storage.IItemBasedDAO;

public interface IRoleDAO extends IItemBasedDAO<String, Role, Role> {
}
