/*
 * Stores group mappings through list, bulk create and bulk delete; the lookup by group name reuses
 * the full listing.
 */
package com.daltetra.gh.core.storage.security.mappings;

import com.daltetra.gh.core.models.security.mappings.GroupMapping;

import java.io.IOException;
import java.util.List;

public interface IGroupMappingDAO {

	List<GroupMapping> listGroupMappings() throws IOException;

	// The mappings whose groupName is one of the given values
	default List<GroupMapping> listGroupMappings(List<String> groupNames) throws IOException {
		// Loads every mapping and filters in memory, checking each groupName against the list; the
		// result from toList is unmodifiable.
		return listGroupMappings().stream().filter(m -> groupNames.contains(m.groupName)).toList();
	}
	
	void createGroupMappings(List<GroupMapping> mappings) throws IOException;

	void deleteGroupMappings(List<GroupMapping> mappings) throws IOException;
}
