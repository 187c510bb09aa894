package com.daltetra.gh.core.storage.search;

import com.daltetra.gh.core.models.enriched.EnrichedArtifactWithoutPermissions;

import java.io.IOException;
import java.util.List;

/**
 * Point-in-time reads of artifacts, returned without permission data so callers apply access rules
 * themselves.
 */
public interface IArtifactAtTimestampSearchDAO {

	/**
	 * Gets the list of artifacts at the given timestamp.
	 */
	List<EnrichedArtifactWithoutPermissions> listAtTimestamp(long timestamp,
			List<String> artifactIds) throws IOException;
}
