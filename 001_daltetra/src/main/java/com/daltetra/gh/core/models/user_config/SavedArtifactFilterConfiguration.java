/*
 * Holds a named, saved artifact filter with value equality over id, label and filter. Logging
 * exposes only the id, and build fills the public fields, which stay mutable afterwards.
 */
package com.daltetra.gh.core.models.user_config;

import com.daltetra.dip.logging.LoggableAPIResource;
import com.daltetra.gh.core.models.search.ArtifactFilter;
import com.daltetra.j2ts.annotations.UIModel;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;

@UIModel
public class SavedArtifactFilterConfiguration implements LoggableAPIResource {
    public String id;
    public String label;
    public ArtifactFilter artifactFilter;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // instanceof rejects null and lets subclass instances compare equal.
        if (!(o instanceof SavedArtifactFilterConfiguration)) return false;
        SavedArtifactFilterConfiguration that = (SavedArtifactFilterConfiguration) o;
        return Objects.equals(id, that.id) && Objects.equals(label, that.label) && Objects.equals(artifactFilter, that.artifactFilter);
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields equals compares, and any of them may be null.
        return Objects.hash(id, label, artifactFilter);
    }

    public static SavedArtifactFilterConfiguration build(String id, String label, ArtifactFilter artifactFilter) {
        SavedArtifactFilterConfiguration filterConfig = new SavedArtifactFilterConfiguration();
        filterConfig.id = id;
        filterConfig.label = label;
        filterConfig.artifactFilter = artifactFilter;
        return filterConfig;
    }

    @Override
    public Map<String, Object> getLoggableIdentifiers() {
        // The immutable single-entry map keeps the label and filter out of logs, and a null id
        // still yields an entry with a null value.
        return Collections.singletonMap("id", id);
    }
}
