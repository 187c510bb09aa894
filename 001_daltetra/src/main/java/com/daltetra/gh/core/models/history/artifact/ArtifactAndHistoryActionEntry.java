/*
 * Links a history action id to an artifact id, with a flag carrying the foreign-revisions-only
 * state. Value equality over all three fields lets duplicate entries collapse in sets or map keys.
 */
package com.daltetra.gh.core.models.history.artifact;

import java.util.Objects;

public class ArtifactAndHistoryActionEntry {

    public long actionId;
    public String artifactId;
    public boolean isForeignRevisionsOnly;

    public static ArtifactAndHistoryActionEntry build(long actionId, String artifactId, boolean isForeignRevisionsOnly) {
        ArtifactAndHistoryActionEntry artifactAndHistoryActionEntry = new ArtifactAndHistoryActionEntry();
        artifactAndHistoryActionEntry.actionId = actionId;
        artifactAndHistoryActionEntry.artifactId = artifactId;
        artifactAndHistoryActionEntry.isForeignRevisionsOnly = isForeignRevisionsOnly;
        return artifactAndHistoryActionEntry;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ArtifactAndHistoryActionEntry that = (ArtifactAndHistoryActionEntry) o;
        // All three fields count, so the same action and artifact with different flag values form
        // two distinct entries.
        return actionId == that.actionId && isForeignRevisionsOnly == that.isForeignRevisionsOnly && Objects.equals(artifactId, that.artifactId);
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, which keeps the equals and hashCode
        // contract.
        return Objects.hash(actionId, artifactId, isForeignRevisionsOnly);
    }
}
