/*
 * Stores user mappings through list, bulk create and bulk delete; the lookup by login reuses the
 * full listing.
 */
package com.daltetra.gh.core.storage.security.mappings;

import com.daltetra.gh.core.models.security.mappings.UserMapping;

import java.io.IOException;
import java.util.List;

public interface IUserMappingDAO {

	List<UserMapping> listUserMappings() throws IOException;

	// The mappings whose userLogin is one of the given values
	default List<UserMapping> listUserMappings(List<String> userLogins) throws IOException {
		// Loads every mapping and filters in memory, checking each userLogin against the list; the
		// result from toList is unmodifiable.
		return listUserMappings().stream().filter(m -> userLogins.contains(m.userLogin)).toList();
	}
	
	void createUserMappings(List<UserMapping> mappings) throws IOException;

	void deleteUserMappings(List<UserMapping> mappings) throws IOException;
}
