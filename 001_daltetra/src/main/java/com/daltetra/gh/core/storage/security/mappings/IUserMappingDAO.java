package com.daltetra.gh.core.storage.security.mappings;

import com.daltetra.gh.core.models.security.mappings.UserMapping;

import java.io.IOException;
import java.util.List;

/**
 * User mappings are created and deleted as lists, so one call can change several entries.
 */
public interface IUserMappingDAO {

	List<UserMapping> listUserMappings() throws IOException;
	
	void createUserMappings(List<UserMapping> mappings) throws IOException;

	void deleteUserMappings(List<UserMapping> mappings) throws IOException;
}
