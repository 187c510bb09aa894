/*
 * Stores global API key mappings through list, bulk create and bulk delete; the lookup by key id
 * is built only on the full listing.
 */
package com.daltetra.gh.core.storage.security.mappings;

import com.daltetra.gh.core.models.security.mappings.GlobalAPIKeyMapping;

import java.io.IOException;
import java.util.List;

public interface IGlobalAPIKeyMappingDAO {

	List<GlobalAPIKeyMapping> listGlobalAPIKeyMappings() throws IOException;

	// The mappings whose apiKeyId is one of the given values
	default List<GlobalAPIKeyMapping> listGlobalAPIKeyMappings(List<String> apiKeyIds) throws IOException {
		// Loads every mapping and keeps those whose apiKeyId is in the list, so each mapping scans
		// apiKeyIds once; Stream.toList gives an unmodifiable result.
		return listGlobalAPIKeyMappings().stream().filter(m -> apiKeyIds.contains(m.apiKeyId)).toList();
	}
	
	void createGlobalAPIKeyMappings(List<GlobalAPIKeyMapping> mappings) throws IOException;

	void deleteGlobalAPIKeyMappings(List<GlobalAPIKeyMapping> mappings) throws IOException;
}
