/*
 * Describes one subquery inside a subqueries source: a nested artifact search source plus filters.
 * It comes in two forms chosen by PolyJSON tag: one on the searched artifacts themselves, and one
 * that goes through a field named by id. The nested source can itself be a subqueries source, so
 * subqueries can nest to any depth.
 */
package com.daltetra.gh.core.models.search;

import com.daltetra.dip.utils.polyjson.Mapping;
import com.daltetra.dip.utils.polyjson.PolyJSON;
import com.daltetra.gh.core.models.search.ArtifactSearchSourceConfig.ArtifactSearchSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@PolyJSON({
        @Mapping(value = SubqueryArtifactSearchSourceConfig.Self.class, type = SubqueryArtifactSearchSourceConfig.Self.TYPE),
        @Mapping(value = SubqueryArtifactSearchSourceConfig.Reference.class, type = SubqueryArtifactSearchSourceConfig.Reference.TYPE),
})
abstract public class SubqueryArtifactSearchSourceConfig {

    /**
     * The source of the artifact search.
     */
    public ArtifactSearchSourceConfig.ArtifactSearchSource artifactSearchSource;

    /**
     * The list of filter to apply.
     */
    public List<ArtifactFilter> artifactFilters = new ArrayList<>();

    /**
     * Subquery on the searched artifacts themselves.
     */
    public static class Self extends SubqueryArtifactSearchSourceConfig {
        public static final String TYPE = "self";

        public static Self build(ArtifactSearchSource artifactSearchSource, ArtifactFilter... artifactFilters) {
            Self self = new Self();
            self.artifactSearchSource = artifactSearchSource;
            // Arrays.asList gives a fixed-size list backed by the varargs array and replaces the
            // initial ArrayList, so a later add throws; Reference.build does the same.
            self.artifactFilters = Arrays.asList(artifactFilters);
            return self;
        }
    }

    /**
     * Subquery following a reference field.
     */
    public static class Reference extends SubqueryArtifactSearchSourceConfig {
        public static final String TYPE = "reference";
        /**
         * Only this form carries a field id; build stores it without checking it.
         */
        public String fieldId;

        public static Reference build(ArtifactSearchSource artifactSearchSource, String fieldId, ArtifactFilter... artifactFilters) {
            Reference reference = new Reference();
            reference.artifactSearchSource = artifactSearchSource;
            reference.artifactFilters = Arrays.asList(artifactFilters);
            reference.fieldId = fieldId;
            return reference;
        }
    }
}
