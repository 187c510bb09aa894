/*
 * Wraps an Artifact in typed containers, one nested subclass per kind, each naming the key under
 * which its identifier sits in the artifact's fields. Every constructor is protected, so code
 * outside the package goes through the static build methods. getIdentifier reads the field named
 * by the subclass's getIdentifierKey, and DSSProjectArtifactsContainer keys its maps by that
 * value. Beyond the artifact, a container carries a public creation flag, set at build time only
 * for projects, a governance configuration, and, for saved model versions only, a list of metric
 * datapoints.
 */
package com.daltetra.gh.core.models.dss;

import com.daltetra.dss_gh.api.models.metrics.DSSSavedModelVersionEvaluationMetricDatapoints;
import com.daltetra.gh.core.models.artifacts.Artifact;
import com.daltetra.gh.core.models.governance.AutoGovernanceConfiguration;
import com.daltetra.gh.core.services.system.SystemProvidedConstants;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import javax.annotation.Nullable;

/**
 * T is the concrete subclass itself, so cloneWith returns that exact type and generic helpers can
 * require T extends DSSArtifactContainer<T>.
 */
public abstract class DSSArtifactContainer<T extends DSSArtifactContainer<T>> {


    public final Artifact artifact;
    /**
     * Public and mutable; neither constructor nor cloneWith sets it, so it starts null and is not
     * carried over to a clone.
     */
    public AutoGovernanceConfiguration autoGovernanceConfiguration;

    /**
     * Defaults to false; only the two-argument constructor, reached through buildProject(artifact,
     * true), sets it at construction, and cloneWith does not carry it over.
     */
    public boolean isCreation;


    protected DSSArtifactContainer(Artifact artifact) {
        this.artifact = artifact;
    }

    protected DSSArtifactContainer(Artifact artifact, boolean isCreation) {
        this.artifact = artifact;
        this.isCreation = isCreation;
    }

    /**
     * Looks up getIdentifierKey() in the artifact's fields and casts the result to String. Returns
     * null when the artifact is null or the lookup gives null, e.g. a dataset container whose
     * fields hold no dataset_name entry.
     */
    public String getIdentifier() {
        return (String) Optional.ofNullable(this.artifact)
                .map(a -> a.fields.get(this.getIdentifierKey()))
                .orElse(null);
    }

    public Artifact getArtifact() {
        return artifact;
    }

    /**
     * Builds a fresh container of the same kind around another artifact; subclasses pass on only
     * the artifact, plus the metric list for saved model versions, so isCreation falls back to
     * false and autoGovernanceConfiguration to null.
     */
    public abstract T cloneWith(Artifact artifact);

    /**
     * Names the fields entry that holds this kind's identifier; getIdentifier is the only caller
     * here.
     */
    protected abstract String getIdentifierKey();

    /**
     * Shorthand for buildProject(artifact, false), giving a project that is not flagged as a
     * creation.
     */
    public static DSSProjectArtifactContainer buildProject(Artifact artifact) {
        return DSSArtifactContainer.buildProject(artifact, false);
    }

    public static DSSProjectArtifactContainer buildProject(Artifact artifact, boolean isCreation) {
        return new DSSProjectArtifactContainer(artifact, isCreation);
    }

    public static DSSBundleArtifactContainer buildBundle(Artifact artifact) {
        return new DSSBundleArtifactContainer(artifact);
    }

    public static DSSDatasetArtifactContainer buildDataset(Artifact artifact) {
        return new DSSDatasetArtifactContainer(artifact);
    }

    public static DSSSavedModelArtifactContainer buildSavedModel(Artifact artifact) {
        return new DSSSavedModelArtifactContainer(artifact);
    }

    public static DSSRetrievableKnowledgeArtifactContainer buildRetrievableKnowledge(Artifact artifact) {
        return new DSSRetrievableKnowledgeArtifactContainer(artifact);
    }

    /**
     * Passes a null list, which the constructor turns into a new empty ArrayList.
     */
    public static DSSSavedModelVersionArtifactContainer buildSavedModelVersion(Artifact artifact) {
        return new DSSSavedModelVersionArtifactContainer(artifact, null);
    }

    public static DSSSavedModelVersionArtifactContainer buildSavedModelVersion(Artifact artifact
            , @Nullable List<DSSSavedModelVersionEvaluationMetricDatapoints> metricPointsList) {
        return new DSSSavedModelVersionArtifactContainer(artifact, metricPointsList);
    }

    public static DSSProjectDeployerInfraArtifactContainer buildProjectDeployerInfra(Artifact artifact) {
        return new DSSProjectDeployerInfraArtifactContainer(artifact);
    }

    public static DSSAPIDeployerInfraArtifactContainer buildAPIDeployerInfra(Artifact artifact) {
        return new DSSAPIDeployerInfraArtifactContainer(artifact);
    }

    public static DSSAPIDeployerDeploymentArtifactContainer buildAPIDeployerDeployment(Artifact artifact) {
        return new DSSAPIDeployerDeploymentArtifactContainer(artifact);
    }

    public static DSSProjectDeployerDeploymentArtifactContainer buildProjectDeployerDeployment(Artifact artifact) {
        return new DSSProjectDeployerDeploymentArtifactContainer(artifact);
    }



    /**
     * The only kind whose constructor accepts isCreation, so it is the only one flagged at build
     * time.
     */
    public static class DSSProjectArtifactContainer extends DSSArtifactContainer<DSSProjectArtifactContainer> {

        protected DSSProjectArtifactContainer(Artifact artifact) {
            super(artifact);
        }

        protected DSSProjectArtifactContainer(Artifact artifact, boolean isCreation) {
            super(artifact, isCreation);
        }

        @Override
        public DSSProjectArtifactContainer cloneWith(Artifact artifact) {
            return new DSSProjectArtifactContainer(artifact);
        }

        @Override
        protected String getIdentifierKey() {
            return "project_key";
        }

    }

    public static class DSSBundleArtifactContainer extends DSSArtifactContainer<DSSBundleArtifactContainer> {

        protected DSSBundleArtifactContainer(Artifact artifact) {
            super(artifact);
        }

        @Override
        public DSSBundleArtifactContainer cloneWith(Artifact artifact) {
            return new DSSBundleArtifactContainer(artifact);
        }

        @Override
        protected String getIdentifierKey() {
            return "bundle_id";
        }


    }

    public static class DSSDatasetArtifactContainer extends DSSArtifactContainer<DSSDatasetArtifactContainer> {

        protected DSSDatasetArtifactContainer(Artifact artifact) {
            super(artifact);
        }

        @Override
        public DSSDatasetArtifactContainer cloneWith(Artifact artifact) {
            return new DSSDatasetArtifactContainer(artifact);
        }

        @Override
        protected String getIdentifierKey() {
            return "dataset_name";
        }

    }

    public static class DSSSavedModelArtifactContainer extends DSSArtifactContainer<DSSSavedModelArtifactContainer> {

        protected DSSSavedModelArtifactContainer(Artifact artifact) {
            super(artifact);
        }

        @Override
        public DSSSavedModelArtifactContainer cloneWith(Artifact artifact) {
            return new DSSSavedModelArtifactContainer(artifact);
        }

        @Override
        protected String getIdentifierKey() {
            return "saved_model_id";
        }

    }

    public static class DSSRetrievableKnowledgeArtifactContainer extends DSSArtifactContainer<DSSRetrievableKnowledgeArtifactContainer> {

        protected DSSRetrievableKnowledgeArtifactContainer(Artifact artifact) {
            super(artifact);
        }

        @Override
        public DSSRetrievableKnowledgeArtifactContainer cloneWith(Artifact artifact) {
            return new DSSRetrievableKnowledgeArtifactContainer(artifact);
        }

        @Override
        protected String getIdentifierKey() {
            return "retrievable_knowledge_id";
        }

    }

    public static class DSSSavedModelVersionArtifactContainer extends DSSArtifactContainer<DSSSavedModelVersionArtifactContainer> {

        /**
         * Never null: a null argument becomes a new empty list. A non-null argument is stored as
         * is, not copied, so cloneWith leaves the original and the clone sharing one list.
         */
        public final List<DSSSavedModelVersionEvaluationMetricDatapoints> metricPointsList;

        protected DSSSavedModelVersionArtifactContainer(Artifact artifact
                , @Nullable List<DSSSavedModelVersionEvaluationMetricDatapoints> metricPointsList) {
            super(artifact);
            this.metricPointsList = Optional.ofNullable(metricPointsList)
                    .orElse(new ArrayList<>());
        }

        @Override
        public DSSSavedModelVersionArtifactContainer cloneWith(Artifact artifact) {
            return new DSSSavedModelVersionArtifactContainer(artifact, this.metricPointsList);
        }

        @Override
        protected String getIdentifierKey() {
            return "full_model_version_id";
        }

        /**
         * True when the artifact's blueprintVersionId equals what the saved model version
         * constants return for "bv.system.prediction"; Objects.equals keeps a null
         * blueprintVersionId from throwing.
         */
        public boolean isTimeseriesEnabled() {
            return Objects.equals(this.artifact.blueprintVersionId, SystemProvidedConstants.DALTETRA_SAVED_MODEL_VERSION.findByVersionId("bv.system.prediction"));
        }

    }

    public static class DSSProjectDeployerInfraArtifactContainer extends DSSArtifactContainer<DSSProjectDeployerInfraArtifactContainer> {

        protected DSSProjectDeployerInfraArtifactContainer(Artifact artifact) {
            super(artifact);
        }

        @Override
        public DSSProjectDeployerInfraArtifactContainer cloneWith(Artifact artifact) {
            return new DSSProjectDeployerInfraArtifactContainer(artifact);
        }

        @Override
        protected String getIdentifierKey() {
            // The API deployer infrastructure container reads the same key; only the container
            // type tells the two apart.
            return "infrastructure_id";
        }

    }

    public static class DSSAPIDeployerInfraArtifactContainer extends DSSArtifactContainer<DSSAPIDeployerInfraArtifactContainer> {

        protected DSSAPIDeployerInfraArtifactContainer(Artifact artifact) {
            super(artifact);
        }

        @Override
        public DSSAPIDeployerInfraArtifactContainer cloneWith(Artifact artifact) {
            return new DSSAPIDeployerInfraArtifactContainer(artifact);
        }

        @Override
        protected String getIdentifierKey() {
            return "infrastructure_id";
        }

    }

    public static class DSSProjectDeployerDeploymentArtifactContainer extends DSSArtifactContainer<DSSProjectDeployerDeploymentArtifactContainer> {

        protected DSSProjectDeployerDeploymentArtifactContainer(Artifact artifact) {
            super(artifact);
        }

        @Override
        public DSSProjectDeployerDeploymentArtifactContainer cloneWith(Artifact artifact) {
            return new DSSProjectDeployerDeploymentArtifactContainer(artifact);
        }

        @Override
        protected String getIdentifierKey() {
            // The API deployer deployment container reads the same key; only the container type
            // tells the two apart.
            return "deployment_id";
        }

    }

    public static class DSSAPIDeployerDeploymentArtifactContainer extends DSSArtifactContainer<DSSAPIDeployerDeploymentArtifactContainer> {

        protected DSSAPIDeployerDeploymentArtifactContainer(Artifact artifact) {
            super(artifact);
        }

        @Override
        public DSSAPIDeployerDeploymentArtifactContainer cloneWith(Artifact artifact) {
            return new DSSAPIDeployerDeploymentArtifactContainer(artifact);
        }

        @Override
        protected String getIdentifierKey() {
            return "deployment_id";
        }

    }

}
