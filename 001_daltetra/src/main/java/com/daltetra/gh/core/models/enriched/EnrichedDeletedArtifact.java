/*
 * Describes a deleted artifact by pairing its last enriched state, without permissions, with the
 * current blueprint view and artifact role assignments, either of which may be absent. It does not
 * override equals, so instances compare by identity.
 */
package com.daltetra.gh.core.models.enriched;

import com.daltetra.gh.core.models.roles.assignments.ArtifactRoleAssignments;

import javax.annotation.Nullable;

public class EnrichedDeletedArtifact {

    public EnrichedArtifactWithoutPermissions lastKnownEnrichedArtifact;

    @Nullable
    public EnrichedBlueprint currentEnrichedBlueprint;

    @Nullable
    public ArtifactRoleAssignments currentArtifactRoleAssignments;

    /**
     * Stores the three references as given; only the last two are marked nullable.
     */
    public static EnrichedDeletedArtifact build(
            EnrichedArtifactWithoutPermissions lastKnownEnrichedArtifact,
            @Nullable EnrichedBlueprint currentEnrichedBlueprint,
            @Nullable ArtifactRoleAssignments currentArtifactRoleAssignments
    ) {
        var enrichedDeletedArtifact = new EnrichedDeletedArtifact();
        enrichedDeletedArtifact.lastKnownEnrichedArtifact = lastKnownEnrichedArtifact;
        enrichedDeletedArtifact.currentEnrichedBlueprint = currentEnrichedBlueprint;
        enrichedDeletedArtifact.currentArtifactRoleAssignments = currentArtifactRoleAssignments;
        return enrichedDeletedArtifact;
    }

}
