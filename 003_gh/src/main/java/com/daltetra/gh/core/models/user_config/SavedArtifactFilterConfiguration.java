package com.daltetra.gh.core.models.user_config;

import com.daltetra.dip.logging.LoggableAPIResource;
import com.daltetra.gh.core.models.search.ArtifactFilter;
import com.daltetra.j2ts.annotations.UIModel;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;

/**
 * Represents the configuration of a saved artifact filter (for a specific user)
 */
@UIModel
public class SavedArtifactFilterConfiguration implements LoggableAPIResource {

    /**
     * ID of the saved artifact filter
     */
    public String id;

    /**
     * Label of the saved artifact filter
     */
    public String label;

    /**
     * Artifact filter
     */
    public ArtifactFilter artifactFilter;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof SavedArtifactFilterConfiguration that)) return false;
        // All three fields count, so renaming the label makes an otherwise identical saved filter
        // unequal.
        return Objects.equals(id, that.id)
                && Objects.equals(label, that.label)
                && Objects.equals(artifactFilter, that.artifactFilter);
    }

    @Override
    public int hashCode() {
        // Hashes the same fields that equals compares.
        return Objects.hash(id, label, artifactFilter);
    }


    /**
     * Builds a new saved artifact filter configuration
     * @param id The ID of the saved artifact filter
     * @param label The label of the saved artifact filter
     * @param artifactFilter The corresponding artifact filter
     * @return A new saved artifact filter configuration
     */
    public static SavedArtifactFilterConfiguration build(String id, String label, ArtifactFilter artifactFilter) {
        // Fields are assigned as given with no checks, so null arguments pass straight through.
        SavedArtifactFilterConfiguration filterConfig = new SavedArtifactFilterConfiguration();
        filterConfig.id = id;
        filterConfig.label = label;
        filterConfig.artifactFilter = artifactFilter;
        return filterConfig;
    }

    public Map<String, Object> getLoggableIdentifiers() {
        // Only the id is exposed for logging; the label and filter are left out. The returned map
        // is immutable and holds a single entry.
        return Collections.singletonMap("id", id);
    }

}
