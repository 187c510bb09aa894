/*
 * Carries the input for relationship validation: a list of pairs, each an artifact id with the
 * blueprint ids that artifact may have.
 */
package com.daltetra.gh.core.services.relationships.handlers;

import java.util.List;

import org.apache.commons.lang3.tuple.Pair;

public class RelationshipValidationContext {

    /**
     * Null or empty right sides mean any blueprint is allowed, as ReferenceRelationshipHandler
     * checks.
     */
    public final List<Pair<String, List<String>>> artifactIdsAllowedBlueprintIds;

    private RelationshipValidationContext(List<Pair<String, List<String>>> artifactIdsAllowedBlueprintIds) {
        this.artifactIdsAllowedBlueprintIds = artifactIdsAllowedBlueprintIds;
    }

    /**
     * Despite its name, returns the finished context directly, keeping the passed list as is.
     */
    public static RelationshipValidationContext builder(List<Pair<String, List<String>>> artifactIdsAllowedBlueprintIds) {
        return new RelationshipValidationContext(artifactIdsAllowedBlueprintIds);
    }
}
