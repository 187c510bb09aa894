/*
 * Declares artifact search over one chosen source. searchStream yields partial enriched artifacts
 * narrowed by optional filters, ordering and a logical expression. searchCount counts matches for
 * the same source and filters but takes no sort or expression, and every nullable argument may be
 * omitted.
 */
package com.daltetra.gh.core.storage.search;

import com.daltetra.gh.core.models.search.ArtifactFilter;
import com.daltetra.gh.core.models.search.ArtifactSearchSort;
import com.daltetra.gh.core.models.search.ArtifactSearchSourceConfig;
import com.daltetra.gh.core.storage.sql.search.PartialEnrichedArtifact;

import java.io.IOException;
import java.util.List;
import java.util.stream.Stream;

import javax.annotation.Nullable;

public interface IArtifactSearchDAO {

	Stream<PartialEnrichedArtifact> searchStream(ArtifactSearchSourceConfig.ArtifactSearchSource source,
			@Nullable List<ArtifactFilter> filters,
			@Nullable ArtifactSearchSort sort,
			@Nullable String logicalExpression) throws IOException;

	long searchCount(ArtifactSearchSourceConfig.ArtifactSearchSource source,
			@Nullable List<ArtifactFilter> filters) throws IOException;
}
