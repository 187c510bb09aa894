package com.daltetra.gh.core.storage.sql.search.governance;

import com.daltetra.gh.core.models.artifacts.Artifact;

import java.io.IOException;
import java.util.Set;

/**
 * Lookups returning artifact ids to run automatic governance on.
 */
public interface IGovernanceArtifactSearchDAO {
    /**
     * Will return the ids of the children artifacts of the provided artifact to run autogovern on.
     */
    Set<String> findChildrenArtifactIdsToRunAutoGovernanceOn(String parentArtifactId) throws IOException;

    /**
     * Returns the artifact's own id if ungoverned, else its children's ids.
     */
    Set<String> findElementsFromArtifactToRunAutoGovernanceOn(Artifact artifact) throws IOException;

    /**
     * Covers every Daltetra project on the instance.
     */
    Set<String> findAllInstanceElementsToRunAutoGovernanceOn() throws IOException;
}
