/*
 * Describes which artifacts a page searches: a search source, a list of filters and a nullable
 * list of post filters. accept hands the visitor to the source, then to each filter in list order,
 * and visits this object last. equals and hashCode compare all three parts.
 */
package com.daltetra.gh.core.models.custom_pages;

import com.daltetra.gh.core.models.search.ArtifactFilter;
import com.daltetra.gh.core.models.search.ArtifactPostFilter;
import com.daltetra.gh.core.models.search.ArtifactSearchSourceConfig;
import com.daltetra.gh.core.visitors.IArtifactSearchSettingsVisitor;
import com.daltetra.j2ts.annotations.UIModel;
import com.daltetra.j2ts.annotations.UINullable;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

@UIModel
public class ArtifactSearchSettings {

    public ArtifactSearchSourceConfig.ArtifactSearchSource artifactSearchSource;
    public List<ArtifactFilter> artifactFilters = new ArrayList<>();
    @UINullable
    public List<ArtifactPostFilter> artifactPostFilters = new ArrayList<>();

    /**
     * The constructor installs an AllArtifactSearchSource, so artifactSearchSource is non-null on
     * a new instance and accept can call it without a check.
     */
    public ArtifactSearchSettings() {
        artifactSearchSource = new ArtifactSearchSourceConfig.AllArtifactSearchSource();
    }

    public void accept(IArtifactSearchSettingsVisitor artifactSearchSettingsVisitor) {
        artifactSearchSource.accept(artifactSearchSettingsVisitor);
        // An empty filter list goes straight to the final visit of the settings object.
        artifactFilters.forEach(filter -> filter.accept(artifactSearchSettingsVisitor));
        artifactSearchSettingsVisitor.visit(this);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ArtifactSearchSettings that = (ArtifactSearchSettings) o;
        return Objects.equals(artifactSearchSource, that.artifactSearchSource) &&
                Objects.equals(artifactFilters, that.artifactFilters) &&
                Objects.equals(artifactPostFilters, that.artifactPostFilters);
    }

    @Override
    public int hashCode() {
        return Objects.hash(artifactSearchSource, artifactFilters, artifactPostFilters);
    }
}
