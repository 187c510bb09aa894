package com.daltetra.gh.core.models.user_config;

import com.daltetra.j2ts.annotations.UIModel;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * A user's saved settings for one page: the advanced filters, keyed by filter id.
 */
@UIModel
public class PageConfiguration {
    public Map<String, SavedArtifactFilterConfiguration> advancedFilters = new HashMap<>();

    public PageConfiguration() {
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        PageConfiguration that = (PageConfiguration) o;
        return Objects.equals(advancedFilters, that.advancedFilters);
    }

    @Override
    public int hashCode() {
        return Objects.hash(advancedFilters);
    }
}
