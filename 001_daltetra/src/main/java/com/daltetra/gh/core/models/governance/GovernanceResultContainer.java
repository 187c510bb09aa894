/*
 * Sorts governance results into buckets by the blueprint version of the item each result belongs
 * to, so callers can read project, bundle, model and model version results separately. add picks
 * the first bucket whose constant matches, in the order project, bundle, model, model version, and
 * mergeWith folds another container into this one. Fields are public and mutable, and nothing is
 * synchronized.
 */
package com.daltetra.gh.core.models.governance;

import static com.daltetra.gh.core.services.system.SystemProvidedConstants.DALTETRA_BUNDLE;
import static com.daltetra.gh.core.services.system.SystemProvidedConstants.DALTETRA_PROJECT;
import static com.daltetra.gh.core.services.system.SystemProvidedConstants.DALTETRA_SAVED_MODEL;
import static com.daltetra.gh.core.services.system.SystemProvidedConstants.DALTETRA_SAVED_MODEL_VERSION;

import com.daltetra.gh.core.models.blueprints.BlueprintVersionId;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

public class GovernanceResultContainer {

    @Nullable
    public GovernanceResult project;
    public List<GovernanceResult> bundles = new ArrayList<>();
    public List<GovernanceResult> models = new ArrayList<>();
    public List<GovernanceResult> modelVersions = new ArrayList<>();
    public List<GovernanceResult> unknown = new ArrayList<>();

    /**
     * A null id goes to unknown, and an id that matches none of the four constants is not stored
     * anywhere. A second project result replaces the first.
     */
    public void add(@Nullable BlueprintVersionId blueprintVersionId, GovernanceResult governanceResult) {
        if (blueprintVersionId == null) {
            unknown.add(governanceResult);
        } else if (DALTETRA_PROJECT.matchBlueprint(blueprintVersionId)) {
            project = governanceResult;
        } else if (DALTETRA_BUNDLE.matchBlueprint(blueprintVersionId)) {
            bundles.add(governanceResult);
        } else if (DALTETRA_SAVED_MODEL.matchBlueprint(blueprintVersionId)) {
            models.add(governanceResult);
        } else if (DALTETRA_SAVED_MODEL_VERSION.matchBlueprint(blueprintVersionId)) {
            modelVersions.add(governanceResult);
        }
    }

    public void mergeWith(GovernanceResultContainer other) {
        // The existing project wins: if both containers hold one, the other's is ignored. Lists
        // are appended without removing duplicates.
        if(this.project == null) {
            this.project = other.project;
        }
        this.bundles.addAll(other.bundles);
        this.models.addAll(other.models);
        this.modelVersions.addAll(other.modelVersions);
        this.unknown.addAll(other.unknown);
    }

    @Override
    public String toString() {
        return "GovernanceResultContainer{" +
            "project=" + project +
            ", bundles=" + bundles +
            ", models=" + models +
            ", modelVersions=" + modelVersions +
            ", unknown=" + unknown +
            '}';
    }
}
