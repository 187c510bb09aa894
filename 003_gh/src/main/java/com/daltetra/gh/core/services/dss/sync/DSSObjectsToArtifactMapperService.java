/*
 * Turns DSS project contents and deployer items into governance Artifacts, each wrapped in a typed
 * container. Both public entry points first validate their whole input. Each item is then mapped
 * by a per-kind helper that fetches the system default blueprint version from the cache service,
 * copies only the detail keys that blueprint defines, and writes identifying fields. The helpers
 * run inside stream lambdas, so an IOException from the cache is wrapped in UncheckedIOException
 * and turned back into the checked IOException by the entry point. Saved model versions choose
 * their blueprint through a visitor that also supplies kind-specific fields and evaluation
 * metrics.
 */
package com.daltetra.gh.core.services.dss.sync;

import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dss_gh.api.models.identifiers.DSSDeployerDeploymentIdentifier;
import com.daltetra.dss_gh.api.models.identifiers.DSSDeployerInfraIdentifier;
import com.daltetra.dss_gh.api.models.identifiers.DSSProjectIdentifier;
import com.daltetra.dss_gh.api.models.metrics.DSSCustomMetric;
import com.daltetra.dss_gh.api.models.metrics.DSSSavedModelVersionEvaluationMetricDatapoints;
import com.daltetra.dss_gh.api.models.sync.DSSAPIDeployerDeployment;
import com.daltetra.dss_gh.api.models.sync.DSSAPIDeployerInfra;
import com.daltetra.dss_gh.api.models.sync.DSSAgentSavedModelVersion;
import com.daltetra.dss_gh.api.models.sync.DSSAugmentedSavedModelVersion;
import com.daltetra.dss_gh.api.models.sync.DSSBundle;
import com.daltetra.dss_gh.api.models.sync.DSSClusteringSavedModelVersion;
import com.daltetra.dss_gh.api.models.sync.DSSDataset;
import com.daltetra.dss_gh.api.models.sync.DSSDeployerItems;
import com.daltetra.dss_gh.api.models.sync.DSSFineTuningSavedModelVersion;
import com.daltetra.dss_gh.api.models.sync.DSSPredictionSavedModelVersion;
import com.daltetra.dss_gh.api.models.sync.DSSProject;
import com.daltetra.dss_gh.api.models.sync.DSSProjectDeployerDeployment;
import com.daltetra.dss_gh.api.models.sync.DSSProjectDeployerInfra;
import com.daltetra.dss_gh.api.models.sync.DSSRetrievableKnowledge;
import com.daltetra.dss_gh.api.models.sync.DSSSavedModel;
import com.daltetra.dss_gh.api.models.sync.DSSSavedModelVersion;
import com.daltetra.dss_gh.api.models.sync.IDSSSavedModelVersionVisitor;
import com.daltetra.gh.core.models.artifacts.Artifact;
import com.daltetra.gh.core.models.blueprints.BlueprintVersionId;
import com.daltetra.gh.core.models.dss.DSSArtifactContainer;
import com.daltetra.gh.core.models.dss.DSSDeployerArtifactsContainer;
import com.daltetra.gh.core.models.dss.DSSProjectArtifactsContainer;
import com.daltetra.gh.core.models.enriched.EnrichedBlueprintVersion;
import com.daltetra.gh.core.services.system.ISystemProvidedBlueprintVersionsCacheService;
import com.daltetra.gh.core.services.system.SystemProvidedConstants;
import com.daltetra.gh.core.services.validation.errors.ValidationException;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DSSObjectsToArtifactMapperService implements IDSSObjectsToArtifactMapperService {

    /**
     * Source of every blueprint version used below; each mapping helper makes one lookup through
     * it.
     */
    @Autowired
    private ISystemProvidedBlueprintVersionsCacheService systemProvidedCacheService;

    /**
     * Map a DSS Project and its items into a container of governance artifacts
     */
    @Override
    public DSSProjectArtifactsContainer mapDSSProjectItemsToArtifacts(DSSProject dssProject) throws IOException {
        // An UncheckedIOException thrown by any mapping helper escapes the streams below and is
        // caught here. A ValidationException is not caught and reaches the caller unchanged.
        try {
            // Validation runs first because addBaseFieldsToArtifact later reads nodeId and
            // projectKey for every item, so a blank one fails here before any blueprint lookup.
            validateDSSProject(dssProject);
            DSSProjectArtifactsContainer container = new DSSProjectArtifactsContainer();
            container.setProject(mapProject_UncheckedIOException(dssProject));
            dssProject.bundles.stream()
                .map(bundle -> mapBundle_UncheckedIOException(dssProject, bundle))
                .forEach(container::addBundle);
            dssProject.datasets.stream()
                .map(dataset -> mapDataset_UncheckedIOException(dssProject, dataset))
                .forEach(container::addDataset);
            // The map step adds each saved model's versions to the container before it returns the
            // saved model artifact. Because the stream is sequential, each model's versions are
            // added in list order just ahead of that model.
            dssProject.savedModels.stream()
                .map(savedModel -> {
                  savedModel.savedModelVersions.stream()
                      .map(savedModelVersion -> mapSavedModelVersion_UncheckedIOException(dssProject, savedModel, savedModelVersion))
                      .forEach(container::addSavedModelVersion);
                  return mapSavedModel_UncheckedIOException(dssProject, savedModel);
                })
                .forEach(container::addSavedModel);
            dssProject.retrievableKnowledges.stream()
                .map(retrievableKnowledge -> mapRetrievableKnowledge_UncheckedIOException(dssProject, retrievableKnowledge))
                .forEach(container::addRetrievableKnowledge);
            return container;
        } catch (UncheckedIOException uncheckedIOException) {
            // getCause of an UncheckedIOException is typed IOException, so rethrowing it restores
            // the checked exception the signature declares; the partly filled container is
            // dropped.
            throw uncheckedIOException.getCause();
        }
    }

    /**
     * Map DSS deployer items into a container of governance artifacts
     */
    @Override
    public DSSDeployerArtifactsContainer mapDSSDeployerItemsToArtifacts(DSSDeployerItems deployerItems) throws IOException {
        try {
            // Every item list is checked before anything is mapped, so one bad item rejects the
            // whole batch without building any artifact.
            validateDeployerItems(deployerItems);
            DSSDeployerArtifactsContainer container = new DSSDeployerArtifactsContainer();

            // Items are added in this order: API infras, project infras, API deployments, then
            // project deployments.
            deployerItems.apiInfras.stream()
                .map(this::mapAPIInfra_UncheckedIOException)
                .forEach(container::addAPIInfra);
            deployerItems.projectInfras.stream()
                .map(this::mapProjectInfra_UncheckedIOException)
                .forEach(container::addProjectInfra);
            deployerItems.apiDeployments.stream()
                .map(this::mapAPIDeployment_UncheckedIOException)
                .forEach(container::addAPIDeployment);
            deployerItems.projectDeployments.stream()
                .map(this::mapProjectDeployment_UncheckedIOException)
                .forEach(container::addProjectDeployment);
            return container;
        } catch (UncheckedIOException uncheckedIOException) {
            // Same unwrapping as in the project path.
            throw uncheckedIOException.getCause();
        }
    }

    /**
     * Write order is details, then node_id and project_key, then creation_date, then the hidden
     * flag. Each later put overwrites an equal key taken from details, so a details entry named
     * node_id cannot change the node id stored here.
     */
    private DSSArtifactContainer.DSSProjectArtifactContainer mapProject_UncheckedIOException(DSSProject dssProject) {
        EnrichedBlueprintVersion enrichedBlueprintVersion = getSystemDefaultBlueprintVersion_UncheckedIOException(SystemProvidedConstants.DALTETRA_PROJECT.getSingleDefaultBlueprintVersionId());
        Artifact artifact = new Artifact();
        // The id comes from the resolved enriched version, not from the requested id.
        artifact.blueprintVersionId = enrichedBlueprintVersion.blueprintVersion.id;
        artifact.name = dssProject.name;
        addDetailsFields(artifact, enrichedBlueprintVersion, dssProject.details);
        addBaseFieldsToArtifact(artifact, dssProject);
        // creation_date is optional: a blank date only logs a warning, and the blank or null value
        // is still stored.
        setNotMandatoryField(artifact, "creation_date", dssProject.projectCreationDate);
        // Set after the details, so the project is always marked as not hidden whatever the
        // details say.
        artifact.fields.put("hidden_in_governable_items_table", false);
        return DSSArtifactContainer.buildProject(artifact);
    }

    /**
     * bundleId is both the artifact name and the mandatory bundle_id. A blank bundleId throws
     * ValidationException, which ends the whole project mapping.
     */
    private DSSArtifactContainer.DSSBundleArtifactContainer mapBundle_UncheckedIOException(DSSProject dssProject, DSSBundle dssBundle) {
        EnrichedBlueprintVersion enrichedBlueprintVersion = getSystemDefaultBlueprintVersion_UncheckedIOException(SystemProvidedConstants.DALTETRA_BUNDLE.getSingleDefaultBlueprintVersionId());
        Artifact artifact = new Artifact();
        artifact.blueprintVersionId = enrichedBlueprintVersion.blueprintVersion.id;
        artifact.name = dssBundle.bundleId;
        addDetailsFields(artifact, enrichedBlueprintVersion, dssBundle.details);
        addBaseFieldsToArtifact(artifact, dssProject);
        setMandatoryField(artifact, "bundle_id", dssBundle.bundleId);
        setNotMandatoryField(artifact, "creation_date", dssBundle.bundleCreationDate);
        return DSSArtifactContainer.buildBundle(artifact);
    }

    /**
     * Same shape as the bundle mapper, with datasetName as both the name and the mandatory
     * dataset_name.
     */
    private DSSArtifactContainer.DSSDatasetArtifactContainer mapDataset_UncheckedIOException(DSSProject dssProject, DSSDataset dssDataset) {
        EnrichedBlueprintVersion enrichedBlueprintVersion = getSystemDefaultBlueprintVersion_UncheckedIOException(SystemProvidedConstants.DALTETRA_DATASET.getSingleDefaultBlueprintVersionId());
        Artifact artifact = new Artifact();
        artifact.blueprintVersionId = enrichedBlueprintVersion.blueprintVersion.id;
        artifact.name = dssDataset.datasetName;
        addDetailsFields(artifact, enrichedBlueprintVersion, dssDataset.details);
        addBaseFieldsToArtifact(artifact, dssProject);
        setMandatoryField(artifact, "dataset_name", dssDataset.datasetName);
        setNotMandatoryField(artifact, "creation_date", dssDataset.datasetCreationDate);
        return DSSArtifactContainer.buildDataset(artifact);
    }

    /**
     * Like projects, saved models have hidden_in_governable_items_table forced to false. The
     * mandatory key is saved_model_id, while the name comes from a separate field that is not
     * checked.
     */
    private DSSArtifactContainer.DSSSavedModelArtifactContainer mapSavedModel_UncheckedIOException(DSSProject dssProject, DSSSavedModel dssSavedModel) {
        EnrichedBlueprintVersion enrichedBlueprintVersion = getSystemDefaultBlueprintVersion_UncheckedIOException(SystemProvidedConstants.DALTETRA_SAVED_MODEL.getSingleDefaultBlueprintVersionId());
        Artifact artifact = new Artifact();
        artifact.blueprintVersionId = enrichedBlueprintVersion.blueprintVersion.id;
        artifact.name = dssSavedModel.name;
        addDetailsFields(artifact, enrichedBlueprintVersion, dssSavedModel.details);
        addBaseFieldsToArtifact(artifact, dssProject);
        setMandatoryField(artifact, "saved_model_id", dssSavedModel.savedModelId);
        setNotMandatoryField(artifact, "creation_date", dssSavedModel.savedModelCreationDate);
        artifact.fields.put("hidden_in_governable_items_table", false);
        return DSSArtifactContainer.buildSavedModel(artifact);
    }

    /**
     * Same shape as the dataset mapper, with retrievable_knowledge_id as the mandatory key.
     */
    private DSSArtifactContainer.DSSRetrievableKnowledgeArtifactContainer mapRetrievableKnowledge_UncheckedIOException(DSSProject dssProject, DSSRetrievableKnowledge dssRetrievableKnowledge) {
        EnrichedBlueprintVersion enrichedBlueprintVersion = getSystemDefaultBlueprintVersion_UncheckedIOException(SystemProvidedConstants.DALTETRA_RETRIEVABLE_KNOWLEDGE.getSingleDefaultBlueprintVersionId());
        Artifact artifact = new Artifact();
        artifact.blueprintVersionId = enrichedBlueprintVersion.blueprintVersion.id;
        artifact.name = dssRetrievableKnowledge.name;
        addDetailsFields(artifact, enrichedBlueprintVersion, dssRetrievableKnowledge.details);
        addBaseFieldsToArtifact(artifact, dssProject);
        setMandatoryField(artifact, "retrievable_knowledge_id", dssRetrievableKnowledge.retrievableKnowledgeId);
        setNotMandatoryField(artifact, "creation_date", dssRetrievableKnowledge.retrievableKnowledgeCreationDate);
        return DSSArtifactContainer.buildRetrievableKnowledge(artifact);
    }

    /**
     * A fresh visitor per version keeps one version's blueprint, fields and metrics from leaking
     * into the next. Write order is details, kind-specific fields, base fields, then ids, so
     * custom metric lists override same-named detail keys and are themselves overridden only by
     * the fixed keys set after them.
     */
    private DSSArtifactContainer.DSSSavedModelVersionArtifactContainer mapSavedModelVersion_UncheckedIOException(DSSProject dssProject, DSSSavedModel dssSavedModel, DSSSavedModelVersion dssSavedModelVersion) {
        SavedModelVersionMapper savedModelVersionMapper = new SavedModelVersionMapper();
        // The three fields read below are set only by the visit methods; if accept reached none of
        // them, blueprintVersionId would still be null when passed to the cache.
        dssSavedModelVersion.accept(savedModelVersionMapper);
        EnrichedBlueprintVersion enrichedBlueprintVersion = getSystemDefaultBlueprintVersion_UncheckedIOException(savedModelVersionMapper.blueprintVersionId);
        Artifact artifact = new Artifact();
        artifact.blueprintVersionId = enrichedBlueprintVersion.blueprintVersion.id;
        artifact.name = dssSavedModelVersion.name;
        addDetailsFields(artifact, enrichedBlueprintVersion, dssSavedModelVersion.details);
        savedModelVersionMapper.specificFieldsConsumer.accept(artifact);
        addBaseFieldsToArtifact(artifact, dssProject);
        // saved_model_id comes from the parent saved model, so each version artifact carries the
        // same value as its model artifact.
        setMandatoryField(artifact, "saved_model_id", dssSavedModel.savedModelId);
        setMandatoryField(artifact, "full_model_version_id", dssSavedModelVersion.fullModelVersionId);
        setNotMandatoryField(artifact, "creation_date", dssSavedModelVersion.savedModelVersionCreationDate);
        // Metrics go to the container alongside the artifact rather than into its fields; they are
        // null for every kind except prediction.
        return DSSArtifactContainer.buildSavedModelVersion(artifact, savedModelVersionMapper.evaluationMetricDatapoints);
    }

    // Picks the blueprint version and the type-specific fields for each kind of saved model version
    private static class SavedModelVersionMapper implements IDSSSavedModelVersionVisitor {
        /**
         * Assigned by whichever visit method runs; every visit method assigns it.
         */
        protected BlueprintVersionId blueprintVersionId;
        /**
         * Starts as a no-op so kinds without extra fields need not assign it. It runs later,
         * inside mapSavedModelVersion, after the details have been copied.
         */
        protected Consumer<Artifact> specificFieldsConsumer = artifact -> {};
        /**
         * Stays null unless the prediction visit assigns it.
         */
        protected List<DSSSavedModelVersionEvaluationMetricDatapoints> evaluationMetricDatapoints = null;

        @Override
        public void visit(DSSPredictionSavedModelVersion dssPredictionSavedModelVersion) {
            // Prediction is the only kind that adds fields and metrics.
            blueprintVersionId = SystemProvidedConstants.DALTETRA_SAVED_MODEL_VERSION.findByVersionId("bv.system.prediction");
            specificFieldsConsumer = artifact -> {
                List<DSSCustomMetric> customMetrics = dssPredictionSavedModelVersion.customMetrics;
                // A null or empty metric list adds none of the three fields. Otherwise the three
                // lists are index-aligned: metrics a and b with values 0.8 and 0.9 and std 0.01
                // and 0.02 give names [a, b], initial values [0.8, 0.9] and std values [0.01,
                // 0.02].
                if (CollectionUtils.isNotEmpty(customMetrics)) {
                    artifact.fields.put("custom_metric_names", customMetrics.stream().map(customMetric -> customMetric.customMetricName).collect(Collectors.toList()));
                    artifact.fields.put("custom_metric_initial_values", customMetrics.stream().map(customMetric -> customMetric.value).collect(Collectors.toList()));
                    artifact.fields.put("custom_metric_initial_std_values", customMetrics.stream().map(customMetric -> customMetric.valuestd).collect(Collectors.toList()));
                }
            };
            // The list reference is kept as-is and passed straight to buildSavedModelVersion.
            evaluationMetricDatapoints = dssPredictionSavedModelVersion.evaluationMetrics;
        }

        @Override
        public void visit(DSSClusteringSavedModelVersion dssClusteringSavedModelVersion) {
            // The clustering, fine-tuning, agent and augmented kinds differ only in the blueprint
            // version looked up by id; they keep the no-op consumer and null metrics.
            blueprintVersionId = SystemProvidedConstants.DALTETRA_SAVED_MODEL_VERSION.findByVersionId("bv.system.clustering");
        }

        @Override
        public void visit(DSSFineTuningSavedModelVersion dssFineTuningSavedModelVersion) {
            blueprintVersionId = SystemProvidedConstants.DALTETRA_SAVED_MODEL_VERSION.findByVersionId("bv.system.fine_tuning");
        }

        @Override
        public void visit(DSSAgentSavedModelVersion dssAgentSavedModelVersion) {
            blueprintVersionId = SystemProvidedConstants.DALTETRA_SAVED_MODEL_VERSION.findByVersionId("bv.system.agent");
        }

        @Override
        public void visit(DSSAugmentedSavedModelVersion dssAugmentedSavedModelVersion) {
            blueprintVersionId = SystemProvidedConstants.DALTETRA_SAVED_MODEL_VERSION.findByVersionId("bv.system.augmented");
        }
    }

    /**
     * Checks the project, then its identifier, then nodeId, then projectKey, stopping at the first
     * failure; StringUtils.isBlank treats null, empty and whitespace-only strings as blank.
     */
    private void validateDSSProject(DSSProject dssProject) {
        if (dssProject == null) {
            throw new ValidationException("dssProject can't be null");
        }
        if (dssProject.dssProjectIdentifier == null) {
            throw new ValidationException("dssProject.dssProjectIdentifier can't be null");
        }
        if (StringUtils.isBlank(dssProject.dssProjectIdentifier.nodeId)) {
            throw new ValidationException("dssProject.dssProjectIdentifier.nodeId must be set");
        }
        if (StringUtils.isBlank(dssProject.dssProjectIdentifier.projectKey)) {
            throw new ValidationException("dssProject.dssProjectIdentifier.projectKey must be set");
        }
    }
    
    /**
     * Copies a details entry only when its key is a field the blueprint version defines; any other
     * key is skipped with a warning. Example: for a blueprint named Dataset with version name v2,
     * an unknown key foo on artifact sales logs "Cannot set fieldId foo for sales of type Dataset
     * (v2)"; with a blank version name the suffix is dropped.
     */
    private void addDetailsFields(Artifact artifact, EnrichedBlueprintVersion enrichedBlueprintVersion, Map<String, Object> details) {
        for (Map.Entry<String, Object> entry : details.entrySet()) {
            if (enrichedBlueprintVersion.blueprintVersion.fieldDefinitions.containsKey(entry.getKey())) {
                artifact.fields.put(entry.getKey(), entry.getValue());
            } else {
                String blueprintVersionName = StringUtils.isBlank(enrichedBlueprintVersion.blueprintVersion.name) ? "" : (" (" + enrichedBlueprintVersion.blueprintVersion.name + ")");
                logger.warn("Cannot set fieldId " + entry.getKey() + " for " + artifact.name + " of type " + enrichedBlueprintVersion.blueprint.name + blueprintVersionName);
            }
        }
    }
    
    /**
     * Writes the two keys that getProjectIdentifierFromDaltetraProjectItemArtifact reads back.
     * Callers run it after addDetailsFields so these values win.
     */
    private void addBaseFieldsToArtifact(Artifact artifact, DSSProject dssProject) {
        artifact.fields.put("node_id", dssProject.dssProjectIdentifier.nodeId);
        artifact.fields.put("project_key", dssProject.dssProjectIdentifier.projectKey);
    }

    /**
     * Throws on a null, empty or whitespace-only value; otherwise stores it, replacing any earlier
     * value for the key.
     */
    private void setMandatoryField(Artifact artifact, String fieldId, String value) {
        if (StringUtils.isBlank(value)) {
            throw new ValidationException(fieldId + " must be set");
        }
        artifact.fields.put(fieldId, value);
    }

    /**
     * Unlike setMandatoryField it never throws: after the warning, the key is still written, even
     * with null.
     */
    private void setNotMandatoryField(Artifact artifact, String fieldId, String value) {
        if (StringUtils.isBlank(value)) {
            logger.warn(fieldId + " should be set");
        }
        artifact.fields.put(fieldId, value);
    }

    /**
     * Rebuilds the identifier from the node_id and project_key fields written by
     * addBaseFieldsToArtifact; a non-String value under either key fails the cast with
     * ClassCastException.
     */
    public static DSSProjectIdentifier getProjectIdentifierFromDaltetraProjectItemArtifact(Artifact dssArtifact) {
        DSSProjectIdentifier identifier = new DSSProjectIdentifier();
        identifier.nodeId = (String) dssArtifact.fields.get("node_id");
        identifier.projectKey = (String) dssArtifact.fields.get("project_key");
        return identifier;
    }

    /**
     * Only a null nodeId is rejected here, so an empty string passes. The loops reject null
     * entries and null or blank identifiers before any mapper dereferences them.
     */
    private void validateDeployerItems(DSSDeployerItems deployerItems) {
        if (deployerItems.nodeId == null) {
            throw new ValidationException("The node Id of the deployer items must be set");
        }
        for (DSSProjectDeployerInfra deployerInfra : deployerItems.projectInfras) {
            if (deployerInfra == null) {
                throw new ValidationException("Project deployer infrastructure can't be null");
            }
            validateDSSDeployerInfraIdentifier(deployerInfra.dssProjectDeployerInfraIdentifier);
        }
        for (DSSAPIDeployerInfra apiInfra : deployerItems.apiInfras) {
            if (apiInfra == null) {
                throw new ValidationException("API deployer infrastructure can't be null");
            }
            validateDSSDeployerInfraIdentifier(apiInfra.dssAPIDeployerInfraIdentifier);
        }
        // Deployments carry two identifiers and both are checked, because the mapper reads infraId
        // from the infrastructure identifier as well as the deployment's own ids.
        for (DSSProjectDeployerDeployment deployerDeployment : deployerItems.projectDeployments) {
            if (deployerDeployment == null) {
                throw new ValidationException("Project deployer deployment can't be null");
            }
            validateDSSDeployerDeploymentIdentifier(deployerDeployment.dssProjectDeployerDeploymentIdentifier);
            validateDSSDeployerInfraIdentifier(deployerDeployment.dssProjectDeployerInfraIdentifier);
        }
        for (DSSAPIDeployerDeployment apiDeployment : deployerItems.apiDeployments) {
            if (apiDeployment == null) {
                throw new ValidationException("API deployer deployment can't be null");
            }
            validateDSSDeployerDeploymentIdentifier(apiDeployment.dssAPIDeployerDeploymentIdentifier);
            validateDSSDeployerInfraIdentifier(apiDeployment.dssAPIDeployerInfraIdentifier);
        }
    }

    /**
     * Rejects a null identifier, then a blank nodeId, then a blank infraId, stopping at the first
     * failure.
     */
    private void validateDSSDeployerInfraIdentifier(DSSDeployerInfraIdentifier dssDeployerInfraIdentifier) {
        if (dssDeployerInfraIdentifier == null) {
            throw new ValidationException("dssDeployerInfraIdentifier can't be null");
        }
        if (StringUtils.isBlank(dssDeployerInfraIdentifier.nodeId)) {
            throw new ValidationException("dssDeployerInfraIdentifier.nodeId must be set");
        }
        if (StringUtils.isBlank(dssDeployerInfraIdentifier.infraId)) {
            throw new ValidationException("dssDeployerInfraIdentifier.infraId must be set");
        }
    }

    /**
     * Same checks as for infra identifiers, with deploymentId in place of infraId.
     */
    private void validateDSSDeployerDeploymentIdentifier(DSSDeployerDeploymentIdentifier dssDeployerDeploymentIdentifier) {
        if (dssDeployerDeploymentIdentifier == null) {
            throw new ValidationException("dssDeployerDeploymentIdentifier can't be null");
        }
        if (StringUtils.isBlank(dssDeployerDeploymentIdentifier.nodeId)) {
            throw new ValidationException("dssDeployerDeploymentIdentifier.nodeId must be set");
        }
        if (StringUtils.isBlank(dssDeployerDeploymentIdentifier.deploymentId)) {
            throw new ValidationException("dssDeployerDeploymentIdentifier.deploymentId must be set");
        }
    }

    /**
     * Deployer mappers set the blueprint id straight from the constant and use the enriched
     * version only for its field definitions. They add no project base fields, and they copy
     * details last, so a details key the blueprint defines replaces any mandatory value set above
     * for that key.
     */
    private DSSArtifactContainer.DSSProjectDeployerInfraArtifactContainer mapProjectInfra_UncheckedIOException(DSSProjectDeployerInfra dssProjectDeployerInfra) {
        Artifact artifact = new Artifact();
        artifact.blueprintVersionId = SystemProvidedConstants.PROJECT_DEPLOYER_INFRA.getSingleDefaultBlueprintVersionId();
        EnrichedBlueprintVersion enrichedBlueprintVersion = getSystemDefaultBlueprintVersion_UncheckedIOException(SystemProvidedConstants.PROJECT_DEPLOYER_INFRA.getSingleDefaultBlueprintVersionId());
        artifact.name = dssProjectDeployerInfra.dssProjectDeployerInfraIdentifier.infraId;
        // infraId was already checked as non-blank during validation; this call checks it again
        // and stores it.
        setMandatoryField(artifact, "infrastructure_id", dssProjectDeployerInfra.dssProjectDeployerInfraIdentifier.infraId);
        setMandatoryField(artifact, "node_id", dssProjectDeployerInfra.dssProjectDeployerInfraIdentifier.nodeId);
        addDetailsFields(artifact, enrichedBlueprintVersion, dssProjectDeployerInfra.details);
        return DSSArtifactContainer.buildProjectDeployerInfra(artifact);
    }

    /**
     * infrastructure_id comes from the deployment's separate infra identifier, so the deployment
     * carries the same value as the matching infra artifact.
     */
    private DSSArtifactContainer.DSSProjectDeployerDeploymentArtifactContainer mapProjectDeployment_UncheckedIOException(DSSProjectDeployerDeployment dssProjectDeployerDeployment) {
        Artifact artifact = new Artifact();
        artifact.blueprintVersionId = SystemProvidedConstants.PROJECT_DEPLOYER_DEPLOYMENT.getSingleDefaultBlueprintVersionId();
        EnrichedBlueprintVersion enrichedBlueprintVersion = getSystemDefaultBlueprintVersion_UncheckedIOException(SystemProvidedConstants.PROJECT_DEPLOYER_DEPLOYMENT.getSingleDefaultBlueprintVersionId());
        artifact.name = dssProjectDeployerDeployment.dssProjectDeployerDeploymentIdentifier.deploymentId;
        setMandatoryField(artifact, "deployment_id", dssProjectDeployerDeployment.dssProjectDeployerDeploymentIdentifier.deploymentId);
        setMandatoryField(artifact, "node_id", dssProjectDeployerDeployment.dssProjectDeployerDeploymentIdentifier.nodeId);
        setMandatoryField(artifact, "infrastructure_id", dssProjectDeployerDeployment.dssProjectDeployerInfraIdentifier.infraId);
        addDetailsFields(artifact, enrichedBlueprintVersion, dssProjectDeployerDeployment.details);
        return DSSArtifactContainer.buildProjectDeployerDeployment(artifact);
    }

    /**
     * Same steps as the project infra mapper, reading the API infra identifier.
     */
    private DSSArtifactContainer.DSSAPIDeployerInfraArtifactContainer mapAPIInfra_UncheckedIOException(DSSAPIDeployerInfra dssAPIDeployerInfra) {
        Artifact artifact = new Artifact();
        artifact.blueprintVersionId = SystemProvidedConstants.API_DEPLOYER_INFRA.getSingleDefaultBlueprintVersionId();
        EnrichedBlueprintVersion enrichedBlueprintVersion = getSystemDefaultBlueprintVersion_UncheckedIOException(SystemProvidedConstants.API_DEPLOYER_INFRA.getSingleDefaultBlueprintVersionId());
        artifact.name = dssAPIDeployerInfra.dssAPIDeployerInfraIdentifier.infraId;
        setMandatoryField(artifact, "infrastructure_id", dssAPIDeployerInfra.dssAPIDeployerInfraIdentifier.infraId);
        setMandatoryField(artifact, "node_id", dssAPIDeployerInfra.dssAPIDeployerInfraIdentifier.nodeId);
        addDetailsFields(artifact, enrichedBlueprintVersion, dssAPIDeployerInfra.details);
        return DSSArtifactContainer.buildAPIDeployerInfra(artifact);
    }

    /**
     * Same steps as the project deployment mapper, reading the API deployment and infra
     * identifiers.
     */
    private DSSArtifactContainer.DSSAPIDeployerDeploymentArtifactContainer mapAPIDeployment_UncheckedIOException(DSSAPIDeployerDeployment dssAPIDeployerDeployment) {
        Artifact artifact = new Artifact();
        artifact.blueprintVersionId = SystemProvidedConstants.API_DEPLOYER_DEPLOYMENT.getSingleDefaultBlueprintVersionId();
        EnrichedBlueprintVersion enrichedBlueprintVersion = getSystemDefaultBlueprintVersion_UncheckedIOException(SystemProvidedConstants.API_DEPLOYER_DEPLOYMENT.getSingleDefaultBlueprintVersionId());
        artifact.name = dssAPIDeployerDeployment.dssAPIDeployerDeploymentIdentifier.deploymentId;
        setMandatoryField(artifact, "deployment_id", dssAPIDeployerDeployment.dssAPIDeployerDeploymentIdentifier.deploymentId);
        setMandatoryField(artifact, "node_id", dssAPIDeployerDeployment.dssAPIDeployerDeploymentIdentifier.nodeId);
        setMandatoryField(artifact, "infrastructure_id", dssAPIDeployerDeployment.dssAPIDeployerInfraIdentifier.infraId);
        addDetailsFields(artifact, enrichedBlueprintVersion, dssAPIDeployerDeployment.details);
        return DSSArtifactContainer.buildAPIDeployerDeployment(artifact);
    }

    // Get the default system-provided blueprint version for the specified blueprintVersionId
    private EnrichedBlueprintVersion getSystemDefaultBlueprintVersion_UncheckedIOException(BlueprintVersionId blueprintVersionId) {
        try {
            // Wrapping the checked IOException lets the mappers run inside stream lambdas, which
            // cannot throw it; the public entry points unwrap it again.
            return systemProvidedCacheService.getSystemEnrichedDefaultBlueprintVersion(blueprintVersionId);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Static, so one logger serves every instance; it carries the warnings from addDetailsFields
     * and setNotMandatoryField.
     */
    private static DKULogger logger = DKULogger.getLogger("dku.dss-item-mapper");
}
