/*
 * Storage contract for artifact auto-governance configurations keyed by string id, with the same
 * type used for writes and reads. It adds a batch read over a collection of artifact ids and a
 * stream read for one BlueprintVersionId; both return types are annotated non-null.
 */
package com.daltetra.gh.core.storage.auto_govern;

import com.daltetra.gh.core.models.blueprints.BlueprintVersionId;
import com.daltetra.gh.core.models.governance.ArtifactAutoGovernanceConfiguration;
import com.daltetra.gh.core.storage.IItemBasedDAO;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.stream.Stream;

import javax.annotation.Nonnull;

public interface IArtifactGovernanceSettingsDAO extends IItemBasedDAO<String, ArtifactAutoGovernanceConfiguration, ArtifactAutoGovernanceConfiguration> {
    @Nonnull
    List<ArtifactAutoGovernanceConfiguration> listByArtifactIds(Collection<String> artifactIds) throws IOException;

    @Nonnull
    Stream<ArtifactAutoGovernanceConfiguration> listFromUsedBPV(BlueprintVersionId versionId) throws IOException;
}
