/*
 * Wraps an Artifact together with the name of the field that identifies it, so the collection
 * classes can key artifacts by that field without knowing their kind. The static build methods
 * create one subclass per kind. Each subclass fixes the field name through getIdentifierKey and
 * rebuilds itself around another artifact through cloneWith. getIdentifier joins the two: it reads
 * the subclass key out of the wrapped artifact's fields. The mutable isCreation and
 * autoGovernanceConfiguration fields are left for callers to read and write on the shared object.
 */
package com.daltetra.gh.core.models.dss;

import com.daltetra.dss_gh.api.models.metrics.DSSSavedModelVersionEvaluationMetricDatapoints;
import com.daltetra.gh.core.models.artifacts.Artifact;
import com.daltetra.gh.core.models.governance.AutoGovernanceConfiguration;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nullable;

public abstract class DSSArtifactContainer {

    /**
     * The reference is final, but the artifact itself may be null; getIdentifier handles that case
     * by returning null.
     */
    public final Artifact artifact;

    /**
     * Never set in this file, and cloneWith does not carry it over, so every copy starts with null
     * here.
     */
    public AutoGovernanceConfiguration autoGovernanceConfiguration;

    /**
     * Defaults to false. Only the project constructors and buildProject take it as an argument, so
     * other kinds must have it assigned directly.
     * DSSProjectArtifactsContainer.getOnlyCreatedArtifacts filters on it.
     */
    public boolean isCreation;

    // ******************** CONSTRUCTORS ********************

    protected DSSArtifactContainer(final Artifact artifact) {
        this.artifact = artifact;
    }

    protected DSSArtifactContainer(final Artifact artifact, final boolean isCreation) {
        this.artifact = artifact;
        this.isCreation = isCreation;
    }

    // ******************** ABSTRACT ********************

    // Name of the artifact field holding this container's identifier
    protected abstract String getIdentifierKey();


    // ******************** GETTERS ********************

    public String getIdentifier() {
        // Yields null when the artifact is null or when its fields have no entry under the
        // subclass key. For example, a dataset whose fields hold dataset_name=sales returns sales.
        // A null result is still a legal HashMap key, so the collection classes store and compare
        // it like any other identifier.
        return Optional.ofNullable(artifact).map(a -> a.fields.get(this.getIdentifierKey())).orElse(null);
    }

    public Artifact getArtifact() {
        return this.artifact;
    }


    // ******************** UTILS ********************

    public abstract DSSArtifactContainer cloneWith(final Artifact newArtifact);

    /**
     * Same as the two-argument form with isCreation false.
     */
    public static DSSProjectArtifactContainer buildProject(final Artifact artifact) {
        return buildProject(artifact, false);
    }

    public static DSSProjectArtifactContainer buildProject(final Artifact artifact, final boolean isCreation) {
        return new DSSProjectArtifactContainer(artifact, isCreation);
    }

    public static DSSBundleArtifactContainer buildBundle(final Artifact artifact) {
        return new DSSBundleArtifactContainer(artifact);
    }

    public static DSSDatasetArtifactContainer buildDataset(final Artifact artifact) {
        return new DSSDatasetArtifactContainer(artifact);
    }

    public static DSSSavedModelArtifactContainer buildSavedModel(final Artifact artifact) {
        return new DSSSavedModelArtifactContainer(artifact);
    }

    /**
     * Passes null, which the constructor turns into a fresh empty metric list.
     */
    public static DSSSavedModelVersionArtifactContainer buildSavedModelVersion(final Artifact artifact) {
        return new DSSSavedModelVersionArtifactContainer(artifact, null);
    }

    public static DSSSavedModelVersionArtifactContainer buildSavedModelVersion(final Artifact artifact, final @Nullable List<DSSSavedModelVersionEvaluationMetricDatapoints> metricPointsList) {
        return new DSSSavedModelVersionArtifactContainer(artifact, metricPointsList);
    }

    public static DSSProjectDeployerInfraArtifactContainer buildProjectDeployerInfra(final Artifact artifact) {
        return new DSSProjectDeployerInfraArtifactContainer(artifact);
    }

    public static DSSAPIDeployerInfraArtifactContainer buildAPIDeployerInfra(final Artifact artifact) {
        return new DSSAPIDeployerInfraArtifactContainer(artifact);
    }

    public static DSSAPIDeployerDeploymentArtifactContainer buildAPIDeployerDeployment(final Artifact artifact) {
        return new DSSAPIDeployerDeploymentArtifactContainer(artifact);
    }

    public static DSSProjectDeployerDeploymentArtifactContainer buildProjectDeployerDeployment(final Artifact artifact) {
        return new DSSProjectDeployerDeploymentArtifactContainer(artifact);
    }

    // ******************** SUBCLASSES ********************

    public static class DSSProjectArtifactContainer extends DSSArtifactContainer {

        protected DSSProjectArtifactContainer(final Artifact artifact) {
            super(artifact);
        }

        protected DSSProjectArtifactContainer(final Artifact artifact, final boolean isCreation) {
            super(artifact, isCreation);
        }

        /**
         * Project containers are keyed by the project_key entry of the artifact's fields.
         */
        @Override
        protected String getIdentifierKey() {
            return "project_key";
        }

        @Override
        public DSSArtifactContainer cloneWith(final Artifact newArtifact) {
            // The copy keeps only the new artifact. isCreation falls back to false and
            // autoGovernanceConfiguration to null, even if they were set on this container.
            return new DSSProjectArtifactContainer(newArtifact);
        }
    }

    public static class DSSBundleArtifactContainer extends DSSArtifactContainer {

        protected DSSBundleArtifactContainer(final Artifact artifact) {
            super(artifact);
        }

        @Override
        protected String getIdentifierKey() {
            return "bundle_id";
        }

        @Override
        public DSSArtifactContainer cloneWith(final Artifact newArtifact) {
            return new DSSBundleArtifactContainer(newArtifact);
        }
    }

    public static class DSSDatasetArtifactContainer extends DSSArtifactContainer {

        protected DSSDatasetArtifactContainer(final Artifact artifact) {
            super(artifact);
        }

        @Override
        protected String getIdentifierKey() {
            return "dataset_name";
        }

        @Override
        public DSSArtifactContainer cloneWith(final Artifact newArtifact) {
            return new DSSDatasetArtifactContainer(newArtifact);
        }
    }

    public static class DSSSavedModelArtifactContainer extends DSSArtifactContainer {

        protected DSSSavedModelArtifactContainer(final Artifact artifact) {
            super(artifact);
        }

        @Override
        protected String getIdentifierKey() {
            return "saved_model_id";
        }

        @Override
        public DSSArtifactContainer cloneWith(final Artifact newArtifact) {
            return new DSSSavedModelArtifactContainer(newArtifact);
        }
    }

    public static class DSSSavedModelVersionArtifactContainer extends DSSArtifactContainer {

        /**
         * Never null after construction, because the constructor substitutes an empty list for a
         * null argument.
         */
        public final List<DSSSavedModelVersionEvaluationMetricDatapoints> metricPointsList;

        protected DSSSavedModelVersionArtifactContainer(final Artifact artifact, final @Nullable List<DSSSavedModelVersionEvaluationMetricDatapoints> metricPointsList) {
            super(artifact);
            // A null argument becomes a new empty ArrayList. A non-null list is stored by
            // reference, so later changes to the caller's list are visible here.
            this.metricPointsList = Optional.ofNullable(metricPointsList).orElse(new ArrayList<>());
        }

        @Override
        protected String getIdentifierKey() {
            return "full_model_version_id";
        }

        @Override
        public DSSArtifactContainer cloneWith(final Artifact newArtifact) {
            // Hands the same list object to the copy, so metric points added through either
            // container show up in both.
            return new DSSSavedModelVersionArtifactContainer(newArtifact, metricPointsList);
        }
    }

    public static class DSSProjectDeployerInfraArtifactContainer extends DSSArtifactContainer {

        protected DSSProjectDeployerInfraArtifactContainer(final Artifact artifact) {
            super(artifact);
        }

        @Override
        protected String getIdentifierKey() {
            // Same key as the API deployer infrastructure kind. DSSDeployerArtifactsContainer
            // keeps the two kinds in separate maps, so equal ids do not collide.
            return "infrastructure_id";
        }

        @Override
        public DSSArtifactContainer cloneWith(final Artifact newArtifact) {
            return new DSSProjectDeployerInfraArtifactContainer(newArtifact);
        }
    }

    public static class DSSAPIDeployerInfraArtifactContainer extends DSSArtifactContainer {

        protected DSSAPIDeployerInfraArtifactContainer(final Artifact artifact) {
            super(artifact);
        }

        @Override
        protected String getIdentifierKey() {
            return "infrastructure_id";
        }

        @Override
        public DSSArtifactContainer cloneWith(final Artifact newArtifact) {
            return new DSSAPIDeployerInfraArtifactContainer(newArtifact);
        }
    }

    public static class DSSProjectDeployerDeploymentArtifactContainer extends DSSArtifactContainer {

        protected DSSProjectDeployerDeploymentArtifactContainer(final Artifact artifact) {
            super(artifact);
        }

        @Override
        protected String getIdentifierKey() {
            // Shared with the API deployer deployment kind. The two are stored in different maps,
            // so equal ids are not treated as duplicates of each other.
            return "deployment_id";
        }

        @Override
        public DSSArtifactContainer cloneWith(final Artifact newArtifact) {
            return new DSSProjectDeployerDeploymentArtifactContainer(newArtifact);
        }
    }

    public static class DSSAPIDeployerDeploymentArtifactContainer extends DSSArtifactContainer {

        protected DSSAPIDeployerDeploymentArtifactContainer(final Artifact artifact) {
            super(artifact);
        }

        @Override
        protected String getIdentifierKey() {
            return "deployment_id";
        }

        @Override
        public DSSArtifactContainer cloneWith(final Artifact newArtifact) {
            return new DSSAPIDeployerDeploymentArtifactContainer(newArtifact);
        }
    }
}
