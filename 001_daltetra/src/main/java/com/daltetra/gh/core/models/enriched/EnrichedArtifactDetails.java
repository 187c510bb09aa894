/*
 * Holds three optional strings kept alongside an enriched artifact, with a static factory that
 * sets them and value-based equality and hashing over all three.
 */
package com.daltetra.gh.core.models.enriched;

import java.util.Objects;

import javax.annotation.Nullable;

public class EnrichedArtifactDetails {

    @Nullable
    public String userLogin;

    @Nullable
    public String groupName;

    @Nullable
    public String globalAPIKeyId;

    /**
     * Any argument may be null; each is stored exactly as given.
     */
    public static EnrichedArtifactDetails build(String userLogin, String groupName, String globalAPIKeyId) {
        var enrichedArtifactDetails = new EnrichedArtifactDetails();
        enrichedArtifactDetails.userLogin = userLogin;
        enrichedArtifactDetails.groupName = groupName;
        enrichedArtifactDetails.globalAPIKeyId = globalAPIKeyId;
        return enrichedArtifactDetails;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Requires the exact same class, so a subclass instance never compares equal to this type.
        if (o == null || getClass() != o.getClass()) return false;
        EnrichedArtifactDetails that = (EnrichedArtifactDetails) o;
        return Objects.equals(userLogin, that.userLogin) && Objects
                .equals(groupName, that.groupName) && Objects
                .equals(globalAPIKeyId, that.globalAPIKeyId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(userLogin, groupName, globalAPIKeyId);
    }
}
