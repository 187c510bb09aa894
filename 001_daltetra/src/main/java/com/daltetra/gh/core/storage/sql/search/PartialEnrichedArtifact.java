/*
 * Holds one artifact search result, combining the artifact, its signoffs, enriched details and
 * optional role assignments, all set through the static build factory.
 */
package com.daltetra.gh.core.storage.sql.search;

import com.daltetra.gh.core.models.artifacts.Artifact;
import com.daltetra.gh.core.models.enriched.EnrichedArtifactDetails;
import com.daltetra.gh.core.models.roles.assignments.ArtifactRoleAssignments;
import com.daltetra.gh.core.models.signoff.Signoff;
import com.google.common.base.MoreObjects;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

public class PartialEnrichedArtifact {
    public Artifact artifact;
    /**
     * Final and created with the object, so it is never null; build adds into it rather than
     * replacing it.
     */
    public final List<Signoff> signoffs = new ArrayList<>();
    public EnrichedArtifactDetails enrichedArtifactDetails;
    @Nullable
    public ArtifactRoleAssignments artifactRoleAssignments;

    public static PartialEnrichedArtifact build(Artifact artifact,
                                         List<Signoff> signoffs,
                                         EnrichedArtifactDetails enrichedArtifactDetails,
                                         @Nullable ArtifactRoleAssignments artifactRoleAssignments) {
        PartialEnrichedArtifact partialEnrichedArtifact = new PartialEnrichedArtifact();
        partialEnrichedArtifact.artifact = artifact;
        // A null signoffs argument becomes an empty list; otherwise the elements are copied in, so
        // later changes to the caller's list do not show here.
        partialEnrichedArtifact.signoffs.addAll(MoreObjects.firstNonNull(signoffs, Collections.emptyList()));
        partialEnrichedArtifact.enrichedArtifactDetails = enrichedArtifactDetails;
        // Passed through unchanged, so it stays null when the caller gives null.
        partialEnrichedArtifact.artifactRoleAssignments = artifactRoleAssignments;
        return partialEnrichedArtifact;
    }
}
