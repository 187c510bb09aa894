/*
 * Defines where an artifact search draws its candidates from: either all artifacts, or a list of
 * subqueries that each carry a nested source and filters. The abstract base, selected by its
 * PolyJSON type tag, gives each kind a visitor entry point and an emptiness test. The outer class
 * only groups the source kinds.
 */
package com.daltetra.gh.core.models.search;

import com.daltetra.dip.utils.polyjson.Mapping;
import com.daltetra.dip.utils.polyjson.PolyJSON;
import com.daltetra.gh.core.visitors.IArtifactSearchSourceVisitor;
import com.daltetra.j2ts.annotations.UIModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

@UIModel
public class ArtifactSearchSourceConfig {

    @PolyJSON({
            @Mapping(value = AllArtifactSearchSource.class, type = AllArtifactSearchSource.TYPE),
            @Mapping(value = SubqueriesArtifactSearchSource.class, type = SubqueriesArtifactSearchSource.TYPE),
    })
    public static abstract class ArtifactSearchSource {
        abstract public boolean isSearchSourceEmpty();
        abstract public void accept(IArtifactSearchSourceVisitor artifactSearchSourceVisitor);
    }

    /**
     * Query on all the artifacts.
     */
    public static class AllArtifactSearchSource extends ArtifactSearchSource {

        public static final String TYPE = "all";

        @Override
        public boolean isSearchSourceEmpty() {
            // The all-artifacts source is always non-empty.
            return false;
        }

        @Override
        public void accept(IArtifactSearchSourceVisitor artifactSearchSourceVisitor) {
            artifactSearchSourceVisitor.visit(this);
        }

        public static AllArtifactSearchSource build() {
            return new AllArtifactSearchSource();
        }

        /**
         * The class holds no state, so any two instances of exactly this class are equal and share
         * the class's hash code.
         */
        @Override
        public boolean equals(final Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            return true;
        }

        @Override
        public int hashCode() {
            return this.getClass().hashCode();
        }
    }

    /**
     * Query based on subquery.
     * Allow nested queries.
     */
    public static class SubqueriesArtifactSearchSource extends ArtifactSearchSource {

        public static final String TYPE = "subqueries";

        public List<SubqueryArtifactSearchSourceConfig> subqueriesArtifactSearchSourceConfigs = new ArrayList<>();

        @Override
        public boolean isSearchSourceEmpty() {
            // Returns true for both a null and an empty list; for example, build() with no
            // arguments gives an empty source.
            return CollectionUtils.isEmpty(subqueriesArtifactSearchSourceConfigs);
        }

        @Override
        public void accept(IArtifactSearchSourceVisitor artifactSearchSourceVisitor) {
            // Only this node is visited, not the subquery configs, so a visitor that needs them
            // must read the list itself.
            artifactSearchSourceVisitor.visit(this);
        }

        public static SubqueriesArtifactSearchSource build(SubqueryArtifactSearchSourceConfig... artifactSearchSourceSubqueryConfigs) {
            SubqueriesArtifactSearchSource subqueriesArtifactSearchSource = new SubqueriesArtifactSearchSource();
            // Arrays.asList gives a fixed-size list backed by the varargs array and replaces the
            // initial ArrayList, so a later add throws UnsupportedOperationException.
            subqueriesArtifactSearchSource.subqueriesArtifactSearchSourceConfigs = Arrays.asList(artifactSearchSourceSubqueryConfigs);
            return subqueriesArtifactSearchSource;
        }
    }
}
