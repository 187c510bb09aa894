package com.daltetra.gh.core.services.dss.sync;

import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dss_gh.api.models.identifiers.DSSDeployerDeploymentIdentifier;
import com.daltetra.dss_gh.api.models.identifiers.DSSDeployerInfraIdentifier;
import com.daltetra.dss_gh.api.models.identifiers.DSSProjectIdentifier;
import com.daltetra.dss_gh.api.models.metrics.DSSCustomMetric;
import com.daltetra.dss_gh.api.models.sync.DSSAPIDeployerDeployment;
import com.daltetra.dss_gh.api.models.sync.DSSAPIDeployerInfra;
import com.daltetra.dss_gh.api.models.sync.DSSBundle;
import com.daltetra.dss_gh.api.models.sync.DSSDataset;
import com.daltetra.dss_gh.api.models.sync.DSSDeployerItems;
import com.daltetra.dss_gh.api.models.sync.DSSProject;
import com.daltetra.dss_gh.api.models.sync.DSSProjectDeployerDeployment;
import com.daltetra.dss_gh.api.models.sync.DSSProjectDeployerInfra;
import com.daltetra.dss_gh.api.models.sync.DSSSavedModel;
import com.daltetra.dss_gh.api.models.sync.DSSSavedModelVersion;
import com.daltetra.gh.core.models.artifacts.Artifact;
import com.daltetra.gh.core.models.dss.DSSArtifactContainer;
import com.daltetra.gh.core.models.dss.DSSDeployerArtifactsContainer;
import com.daltetra.gh.core.models.dss.DSSProjectArtifactsContainer;
import com.daltetra.gh.core.models.enriched.EnrichedBlueprintVersion;
import com.daltetra.gh.core.models.system.SystemProvidedEnrichedBlueprint;
import com.daltetra.gh.core.services.system.ISystemProvidedBlueprintVersionsCacheService;
import com.daltetra.gh.core.services.system.SystemProvidedConstants;
import com.daltetra.gh.core.services.validation.errors.ValidationException;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Mapper service aimed at mapping the DSS items into artifacts.
 *
 */
@Service
public class DSSObjectsToArtifactMapperService implements IDSSObjectsToArtifactMapperService {
    /**
     * Maps a project and everything it holds (bundles, datasets, saved models and their versions)
     * into one container. The bundles, datasets, savedModels and savedModelVersions lists must not
     * be null, since they are streamed without a check.
     */
    @Override
    public DSSProjectArtifactsContainer mapDSSProjectItemsToArtifacts(DSSProject dssProject) throws IOException {
        // Validation runs inside the try, but it throws ValidationException rather than
        // UncheckedIOException, so validation errors pass through unchanged.
        try {
            // Check input
            validateDSSProject(dssProject);

            // Business logic
            DSSProjectArtifactsContainer container = new DSSProjectArtifactsContainer();

            // Project object
            container.setProject(mapProject_UncheckedIOException(dssProject));

            // Other objects
            // - Bundles
            dssProject.bundles.stream()
                .map((bundle) -> mapBundle_UncheckedIOException(dssProject, bundle))
                .forEach(container::addBundle);
            // - Datasets
            dssProject.datasets.stream()
                .map((dataset) -> mapDataset_UncheckedIOException(dssProject, dataset))
                .forEach(container::addDataset);
            // - Saved Models and Saved Model Versions
            dssProject.savedModels.stream()
                .map((savedModel) -> {
                    // A saved model's versions are added to the container before the saved model
                    // itself, because the lambda adds them and then returns the model for the
                    // outer forEach. A failure while mapping a version means its parent model is
                    // never added.
                    savedModel.savedModelVersions.stream()
                        .map((savedModelVersion) -> mapSavedModelVersion_UncheckedIOException(dssProject, savedModel, savedModelVersion))
                        .forEach(container::addSavedModelVersion);
                    return mapSavedModel_UncheckedIOException(dssProject, savedModel);
                })
                .forEach(container::addSavedModel);

            return container;
        } catch (UncheckedIOException uncheckedIOException) {
            // Streams cannot throw checked exceptions, so the mapping lambdas wrap IOException in
            // UncheckedIOException. It is unwrapped here so callers see the IOException declared
            // by the signature. The first failure stops the whole mapping, and the partly filled
            // container is dropped.
            throw uncheckedIOException.getCause();
        }
    }

    /**
     * Maps all deployer infras and deployments into one container. The four lists must not be
     * null, and deployerItems itself must not be null, because validation reads its nodeId without
     * a check.
     */
    @Override
    public DSSDeployerArtifactsContainer mapDSSDeployerItemsToArtifacts(DSSDeployerItems deployerItems) throws IOException {
        try {
            // Check input
            validateDeployerItems(deployerItems);

            // Business logic
            DSSDeployerArtifactsContainer container = new DSSDeployerArtifactsContainer();
            // Infras
            deployerItems.apiInfras.stream().map(this::mapAPIInfra_UncheckedIOException).forEach(container::addAPIInfra);
            // Infras are added before deployments. No item is mapped until every item in all four
            // lists has passed validateDeployerItems.
            deployerItems.projectInfras.stream().map(this::mapProjectInfra_UncheckedIOException).forEach(container::addProjectInfra);
            // Deployments
            deployerItems.apiDeployments.stream().map(this::mapAPIDeployment_UncheckedIOException).forEach(container::addAPIDeployment);
            deployerItems.projectDeployments.stream().map(this::mapProjectDeployment_UncheckedIOException).forEach(container::addProjectDeployment);

            return container;
        } catch (UncheckedIOException uncheckedIOException) {
            throw uncheckedIOException.getCause();
        }
    }

    /**
     * Maps the Project Item to its artifact.
     *
     * @param dssProject the project item from which the artifact is created
     * @return the project item artifact
     */
    private DSSArtifactContainer.DSSProjectArtifactContainer mapProject_UncheckedIOException(DSSProject dssProject) {
        // OBJECT CREATION
        Artifact artifact = new Artifact();
        // The id is taken from the constant, while the blueprint used to filter the details is
        // fetched from the cache. Both use DALTETRA_PROJECT, so they must be changed together.
        artifact.blueprintVersionId = SystemProvidedConstants.DALTETRA_PROJECT.defaultBlueprintVersionId;

        // BLUEPRINT
        EnrichedBlueprintVersion enrichedBlueprintVersion = getSystemDefaultBlueprintVersion_UncheckedIOException(SystemProvidedConstants.DALTETRA_PROJECT);

        // NAME
        artifact.name = dssProject.name;

        // DETAILS FIELDS
        // Only the details matching a field of the blueprint version are kept.
        addDetailsFields(artifact, enrichedBlueprintVersion, dssProject.details);

        // ADDITIONAL MANDATORY FIELDS
        addBaseFieldsToArtifact(artifact, dssProject);
        // The date is stored even when it is blank, in which case only a warning is logged.
        setNotMandatoryField(artifact, "creation_date", dssProject.projectCreationDate);
        // The field "hidden_in_governable_items_table" allows to hide the field in the Project Grid.
        artifact.fields.put("hidden_in_governable_items_table", false);

        // BUILD WRAPPED ARTIFACT
        return DSSArtifactContainer.buildProject(artifact);
    }

    /**
     * Maps the Bundle Item to its artifact.
     *
     * @param dssProject the project in which the bundle lies
     * @param dssBundle  the bundle item from which the artifact is created
     * @return the bundle item artifact
     */
    private DSSArtifactContainer.DSSBundleArtifactContainer mapBundle_UncheckedIOException(DSSProject dssProject, DSSBundle dssBundle) {
        // OBJECT CREATION
        Artifact artifact = new Artifact();
        // Bundles have no separate name field, so bundleId serves both as the artifact name and as
        // the mandatory bundle_id.
        artifact.blueprintVersionId = SystemProvidedConstants.DALTETRA_BUNDLE.defaultBlueprintVersionId;

        // BLUEPRINT
        EnrichedBlueprintVersion enrichedBlueprintVersion = getSystemDefaultBlueprintVersion_UncheckedIOException(SystemProvidedConstants.DALTETRA_BUNDLE);

        // NAME
        artifact.name = dssBundle.bundleId;

        // DETAILS FIELDS
        addDetailsFields(artifact, enrichedBlueprintVersion, dssBundle.details);

        // ADDITIONAL MANDATORY FIELDS
        addBaseFieldsToArtifact(artifact, dssProject);
        // This check runs after the details have been added, so a blank bundleId fails only after
        // that work is done.
        setMandatoryField(artifact, "bundle_id", dssBundle.bundleId);
        setNotMandatoryField(artifact, "creation_date", dssBundle.bundleCreationDate);

        // BUILD WRAPPED ARTIFACT
        return DSSArtifactContainer.buildBundle(artifact);
    }

    /**
     * Maps the Dataset Item to its artifact.
     *
     * @param dssProject the project in which the dataset lies
     * @param dssDataset the dataset item from which the artifact is created
     * @return the dataset item artifact
     */
    private DSSArtifactContainer.DSSDatasetArtifactContainer mapDataset_UncheckedIOException(DSSProject dssProject, DSSDataset dssDataset) {
        // OBJECT CREATION
        Artifact artifact = new Artifact();
        artifact.blueprintVersionId = SystemProvidedConstants.DALTETRA_DATASET.defaultBlueprintVersionId;

        // BLUEPRINT
        EnrichedBlueprintVersion enrichedBlueprintVersion = getSystemDefaultBlueprintVersion_UncheckedIOException(SystemProvidedConstants.DALTETRA_DATASET);

        // NAME
        artifact.name = dssDataset.datasetName;

        // DETAILS FIELDS
        addDetailsFields(artifact, enrichedBlueprintVersion, dssDataset.details);

        // ADDITIONAL MANDATORY FIELDS
        addBaseFieldsToArtifact(artifact, dssProject);
        // datasetName is likewise both the artifact name and the mandatory dataset_name.
        setMandatoryField(artifact, "dataset_name", dssDataset.datasetName);
        setNotMandatoryField(artifact, "creation_date", dssDataset.datasetCreationDate);

        // BUILD WRAPPED ARTIFACT
        return DSSArtifactContainer.buildDataset(artifact);
    }

    /**
     * Maps the Saved Model Item to its artifact.
     *
     * @param dssProject    the project in which the saved model lies
     * @param dssSavedModel the saved model item from which the artifact is created
     * @return the saved model item artifact
     */
    private DSSArtifactContainer.DSSSavedModelArtifactContainer mapSavedModel_UncheckedIOException(DSSProject dssProject, DSSSavedModel dssSavedModel) {
        // OBJECT CREATION
        Artifact artifact = new Artifact();
        artifact.blueprintVersionId = SystemProvidedConstants.DALTETRA_SAVED_MODEL.defaultBlueprintVersionId;

        // BLUEPRINT
        EnrichedBlueprintVersion enrichedBlueprintVersion = getSystemDefaultBlueprintVersion_UncheckedIOException(SystemProvidedConstants.DALTETRA_SAVED_MODEL);

        // NAME
        artifact.name = dssSavedModel.name;

        // DETAILS FIELDS
        addDetailsFields(artifact, enrichedBlueprintVersion, dssSavedModel.details);

        // ADDITIONAL MANDATORY FIELDS
        addBaseFieldsToArtifact(artifact, dssProject);
        // The artifact name comes from the model's name, while the mandatory identity field is
        // savedModelId.
        setMandatoryField(artifact, "saved_model_id", dssSavedModel.savedModelId);
        setNotMandatoryField(artifact, "creation_date", dssSavedModel.savedModelCreationDate);
        // The field "hidden_in_governable_items_table" allows to hide the field in the Project Grid.
        artifact.fields.put("hidden_in_governable_items_table", false);

        // BUILD WRAPPED ARTIFACT
        return DSSArtifactContainer.buildSavedModel(artifact);
    }

    /**
     * Maps the Saved Model Version Item to its artifact.
     *
     * @param dssProject             the project in which the saved model lies
     * @param dssSavedModel          the saved model the version lies within
     * @param dssSavedModelVersion   the saved model version item from which the artifact is created
     * @return the saved model version item artifact
     */
    private DSSArtifactContainer.DSSSavedModelVersionArtifactContainer mapSavedModelVersion_UncheckedIOException(DSSProject dssProject, DSSSavedModel dssSavedModel, DSSSavedModelVersion dssSavedModelVersion) {
        // OBJECT CREATION
        Artifact artifact = new Artifact();
        artifact.blueprintVersionId = SystemProvidedConstants.DALTETRA_SAVED_MODEL_VERSION.defaultBlueprintVersionId;

        // BLUEPRINT
        EnrichedBlueprintVersion enrichedBlueprintVersion = getSystemDefaultBlueprintVersion_UncheckedIOException(SystemProvidedConstants.DALTETRA_SAVED_MODEL_VERSION);

        // NAME
        artifact.name = dssSavedModelVersion.name;

        // DETAILS FIELDS
        addDetailsFields(artifact, enrichedBlueprintVersion, dssSavedModelVersion.details);
        // Unlike the details, these fields are not checked against the blueprint's field
        // definitions.
        addCustomMetricsField(artifact, dssSavedModelVersion.customMetrics);

        // ADDITIONAL MANDATORY FIELDS
        addBaseFieldsToArtifact(artifact, dssProject);
        // The saved model id comes from the parent model, which ties the version to its model.
        // Both ids must be non-blank.
        setMandatoryField(artifact, "saved_model_id", dssSavedModel.savedModelId);
        // fullModelVersionId is the identity of the version. Its name is used only as the artifact
        // name and is not checked.
        setMandatoryField(artifact, "full_model_version_id", dssSavedModelVersion.fullModelVersionId);
        setNotMandatoryField(artifact, "creation_date", dssSavedModelVersion.savedModelVersionCreationDate);

        // BUILD WRAPPED ARTIFACT
        return DSSArtifactContainer.buildSavedModelVersion(artifact, dssSavedModelVersion.evaluationMetrics);
    }

    /**
     * Validates the DSS Project
     *
     * @param dssProject the DSS project which has to be checked.
     */
    private void validateDSSProject(DSSProject dssProject) {
        // These checks must run before any mapping, because addBaseFieldsToArtifact dereferences
        // dssProjectIdentifier for every item in the project.
        if (dssProject == null) {
            throw new ValidationException("dssProject can't be null");
        }
        if (dssProject.dssProjectIdentifier == null) {
            throw new ValidationException("dssProject.dssProjectIdentifier can't be null");
        }
        // isBlank rejects null, empty and whitespace-only values, such as "   ".
        if (StringUtils.isBlank(dssProject.dssProjectIdentifier.nodeId)) {
            throw new ValidationException("dssProject.dssProjectIdentifier.nodeId must be set");
        }
        if (StringUtils.isBlank(dssProject.dssProjectIdentifier.projectKey)) {
            throw new ValidationException("dssProject.dssProjectIdentifier.projectKey must be set");
        }
    }

    /**
     * Add the details fields of the DSS item to the artifact.
     *
     * @param artifact The artifact which will contain the details values.
     * @param enrichedBlueprintVersion The enriched blueprint of the artifact
     * @param details The details of the DSS items which must be added to the item.
     */
    private void addDetailsFields(Artifact artifact, EnrichedBlueprintVersion enrichedBlueprintVersion, Map<String, Object> details) {
        // details must not be null, since entrySet() is called on it directly. Keys that the
        // blueprint version does not define are skipped with a warning instead of failing the
        // mapping.
        for (Map.Entry<String, Object> entry : details.entrySet()) {
            if (enrichedBlueprintVersion.blueprintVersion.fieldDefinitions.containsKey(entry.getKey())) {
                artifact.fields.put(entry.getKey(), entry.getValue());
            } else {
                // A suffix is added only when the version has a name. For example, name "v2" gives
                // " (v2)", while a null or blank name gives an empty suffix.
                String blueprintVersionName = StringUtils.isBlank(enrichedBlueprintVersion.blueprintVersion.name) ? "" : " (" + enrichedBlueprintVersion.blueprintVersion.name + ")";
                logger.warn("Cannot set fieldId " + entry.getKey() + " for " + artifact.name + " of type " + enrichedBlueprintVersion.blueprint.name + blueprintVersionName);
            }
        }
    }

    /**
     * Add the base fields to the DSS item which have to be there to build the {@link DSSProjectIdentifier}.
     *
     * @param artifact   The artifact which will contain the base fields.
     * @param dssProject The project from which the values must be extracted.
     */
    private void addBaseFieldsToArtifact(Artifact artifact, DSSProject dssProject) {
        // These two keys are the ones getProjectIdentifierFromDaltetraProjectItemArtifact reads
        // back, so renaming them breaks that lookup. They are put after the details, so they
        // override any detail with the same key.
        artifact.fields.put("node_id", dssProject.dssProjectIdentifier.nodeId);
        artifact.fields.put("project_key", dssProject.dssProjectIdentifier.projectKey);
    }

    /**
     * Set the mandatory fields of a DSS item
     *
     * @param artifact        The artifact which will contain the field values.
     * @param fieldId         The field ID.
     * @param dssObjectValue  The value of the field
     */
    private void setMandatoryField(Artifact artifact, String fieldId, String dssObjectValue) {
        // A blank value (null, empty or whitespace) aborts the mapping of the whole batch, not
        // just this item.
        if (StringUtils.isBlank(dssObjectValue)) {
            throw new ValidationException(fieldId + " must be set");
        }
        artifact.fields.put(fieldId, dssObjectValue);
    }

    /**
     * Set the not-mandatory fields of a DSS item
     *
     * @param artifact        The artifact which will contain the field values.
     * @param fieldId         The field ID.
     * @param dssObjectValue  The value of the field
     */
    private void setNotMandatoryField(Artifact artifact, String fieldId, String dssObjectValue) {
        // The value is stored anyway, even when it is null, so the field key is always present in
        // the artifact.
        if (StringUtils.isBlank(dssObjectValue)) {
            logger.warn(fieldId + " should be set");
        }
        artifact.fields.put(fieldId, dssObjectValue);
    }

    /**
     * Extract the {@link DSSProjectIdentifier} from an artifact
     *
     * @param dssArtifact The artifact from which the {@link DSSProjectIdentifier} will be extracted.
     * @return The project identifier extracted from the artifact
     */
    public static DSSProjectIdentifier getProjectIdentifierFromDaltetraProjectItemArtifact(Artifact dssArtifact) {
        DSSProjectIdentifier identifier = new DSSProjectIdentifier();
        // If the value is absent the result is null. If the stored value is not a String, the cast
        // throws ClassCastException.
        identifier.nodeId = (String) dssArtifact.fields.get("node_id");
        identifier.projectKey = (String) dssArtifact.fields.get("project_key");
        return identifier;
    }

    /**
     * Add the custom metric fields from the names, values and std values of the different custom metrics.
     *
     * @param artifact The artifact to complete
     * @param customMetrics The custom metrics of the saved model version.
     */
    private void addCustomMetricsField(Artifact artifact, List<DSSCustomMetric> customMetrics) {
        // If the list is null or empty, none of the three fields are written. Otherwise the three
        // lists line up by index: entry i of each comes from the same metric. For example, metrics
        // [a(1.0, 0.1), b(2.0, 0.2)] give names [a, b], values [1.0, 2.0] and std values [0.1,
        // 0.2].
        if (CollectionUtils.isNotEmpty(customMetrics)) {
            artifact.fields.put("custom_metric_names", customMetrics.stream().map(customMetric -> customMetric.customMetricName).collect(Collectors.toList()));
            artifact.fields.put("custom_metric_initial_values", customMetrics.stream().map(customMetric -> customMetric.value).collect(Collectors.toList()));
            artifact.fields.put("custom_metric_initial_std_values", customMetrics.stream().map(customMetric -> customMetric.valuestd).collect(Collectors.toList()));
        }
    }

    /***************************************************************************
     * DEPLOYER ITEMS
     ***************************************************************************/
    /**
     * Validate the deployer items
     *
     * @param deployerItems The deployer items to validate
     */
    private void validateDeployerItems(DSSDeployerItems deployerItems) {
        // Only null is rejected here; a blank nodeId passes. This nodeId is not copied onto any
        // artifact, since each artifact takes its node_id from its own identifier.
        if (deployerItems.nodeId == null) {
            throw new ValidationException("The node Id of the deployer items must be set");
        }

        // Project Deployer infra
        for (DSSProjectDeployerInfra deployerInfra : deployerItems.projectInfras) {
            // A null element would otherwise fail later with a NullPointerException while mapping,
            // so it is rejected up front.
            if (deployerInfra == null) {
                throw new ValidationException("Project deployer infrastructure can't be null");
            }
            validateDSSDeployerInfraIdentifier(deployerInfra.dssProjectDeployerInfraIdentifier);
        }
        // API Deployer infra
        for (DSSAPIDeployerInfra apiInfra : deployerItems.apiInfras) {
            if (apiInfra == null) {
                throw new ValidationException("API deployer infrastructure can't be null");
            }
            validateDSSDeployerInfraIdentifier(apiInfra.dssAPIDeployerInfraIdentifier);
        }
        // Project Deployment
        for (DSSProjectDeployerDeployment deployerDeployment : deployerItems.projectDeployments) {
            if (deployerDeployment == null) {
                throw new ValidationException("Project deployer deployment can't be null");
            }
            validateDSSDeployerDeploymentIdentifier(deployerDeployment.dssProjectDeployerDeploymentIdentifier);
            // A deployment also carries its infra identifier, which is validated here because the
            // deployment mapping reads its infraId.
            validateDSSDeployerInfraIdentifier(deployerDeployment.dssProjectDeployerInfraIdentifier);
        }
        // API Deployment
        for (DSSAPIDeployerDeployment apiDeployment : deployerItems.apiDeployments) {
            if (apiDeployment == null) {
                throw new ValidationException("API deployer deployment can't be null");
            }
            validateDSSDeployerDeploymentIdentifier(apiDeployment.dssAPIDeployerDeploymentIdentifier);
            // As with project deployments, both identifiers must be present and non-blank before
            // mapping.
            validateDSSDeployerInfraIdentifier(apiDeployment.dssAPIDeployerInfraIdentifier);
        }
    }

    /**
     * Validate the DSS deployer infra identifier
     *
     * @param dssDeployerInfraIdentifier The identifier to validate
     */
    private void validateDSSDeployerInfraIdentifier(DSSDeployerInfraIdentifier dssDeployerInfraIdentifier) {
        // Checked in order: null identifier, then blank nodeId, then blank infraId. Only the first
        // failing check is reported.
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
     * Validate the DSS deployer deployment identifier
     *
     * @param dssDeployerDeploymentIdentifier The identifier to validate
     */
    private void validateDSSDeployerDeploymentIdentifier(DSSDeployerDeploymentIdentifier dssDeployerDeploymentIdentifier) {
        // Checked in order: null identifier, then blank nodeId, then blank deploymentId.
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
     * Map a project Deployer Infra to its artifact
     *
     * @param dssProjectDeployerInfra The project Deployer Infra to map
     * @return The project Deployer Infra Artifact
     */
    private DSSArtifactContainer.DSSProjectDeployerInfraArtifactContainer mapProjectInfra_UncheckedIOException(DSSProjectDeployerInfra dssProjectDeployerInfra) {
        // OBJECT CREATION
        Artifact artifact = new Artifact();
        // Deployer items get no project base fields. Their identity is carried only by the
        // mandatory fields below.
        artifact.blueprintVersionId = SystemProvidedConstants.PROJECT_DEPLOYER_INFRA.defaultBlueprintVersionId;

        // BLUEPRINT
        EnrichedBlueprintVersion enrichedBlueprintVersion = getSystemDefaultBlueprintVersion_UncheckedIOException(SystemProvidedConstants.PROJECT_DEPLOYER_INFRA);

        // NAME
        artifact.name = dssProjectDeployerInfra.dssProjectDeployerInfraIdentifier.infraId;

        // ADDITIONAL MANDATORY FIELDS
        setMandatoryField(artifact, "infrastructure_id", dssProjectDeployerInfra.dssProjectDeployerInfraIdentifier.infraId);
        // The mandatory fields are set before the details, so a detail with the same key, such as
        // node_id, replaces them.
        setMandatoryField(artifact, "node_id", dssProjectDeployerInfra.dssProjectDeployerInfraIdentifier.nodeId);

        // DETAILS FIELDS
        addDetailsFields(artifact, enrichedBlueprintVersion, dssProjectDeployerInfra.details);

        // BUILD WRAPPED ARTIFACT
        return DSSArtifactContainer.buildProjectDeployerInfra(artifact);
    }

    /**
     * Map a project Deployer deployment to its artifact
     *
     * @param dssProjectDeployerDeployment The project Deployer deployment to map
     * @return The project Deployer deployment Artifact
     */
    private DSSArtifactContainer.DSSProjectDeployerDeploymentArtifactContainer mapProjectDeployment_UncheckedIOException(DSSProjectDeployerDeployment dssProjectDeployerDeployment) {
        // OBJECT CREATION
        Artifact artifact = new Artifact();
        artifact.blueprintVersionId = SystemProvidedConstants.PROJECT_DEPLOYER_DEPLOYMENT.defaultBlueprintVersionId;

        // BLUEPRINT
        EnrichedBlueprintVersion enrichedBlueprintVersion = getSystemDefaultBlueprintVersion_UncheckedIOException(SystemProvidedConstants.PROJECT_DEPLOYER_DEPLOYMENT);

        // NAME
        artifact.name = dssProjectDeployerDeployment.dssProjectDeployerDeploymentIdentifier.deploymentId;

        // ADDITIONAL MANDATORY FIELDS
        setMandatoryField(artifact, "deployment_id", dssProjectDeployerDeployment.dssProjectDeployerDeploymentIdentifier.deploymentId);
        // The node id comes from the deployment identifier, not from the infra identifier, even
        // though both carry one.
        setMandatoryField(artifact, "node_id", dssProjectDeployerDeployment.dssProjectDeployerDeploymentIdentifier.nodeId);
        // This links the deployment to its infra by id alone. Whether the infra exists among the
        // mapped items is not checked.
        setMandatoryField(artifact, "infrastructure_id", dssProjectDeployerDeployment.dssProjectDeployerInfraIdentifier.infraId);

        // DETAILS FIELDS
        addDetailsFields(artifact, enrichedBlueprintVersion, dssProjectDeployerDeployment.details);

        // BUILD WRAPPED ARTIFACT
        return DSSArtifactContainer.buildProjectDeployerDeployment(artifact);
    }

    /**
     * Map a API Deployer Infra to its artifact
     *
     * @param dssAPIDeployerInfra The API Deployer Infra to map
     * @return The API Deployer Infra Artifact
     */
    private DSSArtifactContainer.DSSAPIDeployerInfraArtifactContainer mapAPIInfra_UncheckedIOException(DSSAPIDeployerInfra dssAPIDeployerInfra) {
        // OBJECT CREATION
        Artifact artifact = new Artifact();
        artifact.blueprintVersionId = SystemProvidedConstants.API_DEPLOYER_INFRA.defaultBlueprintVersionId;

        // BLUEPRINT
        EnrichedBlueprintVersion enrichedBlueprintVersion = getSystemDefaultBlueprintVersion_UncheckedIOException(SystemProvidedConstants.API_DEPLOYER_INFRA);

        // NAME
        artifact.name = dssAPIDeployerInfra.dssAPIDeployerInfraIdentifier.infraId;

        // ADDITIONAL MANDATORY FIELDS
        setMandatoryField(artifact, "infrastructure_id", dssAPIDeployerInfra.dssAPIDeployerInfraIdentifier.infraId);
        setMandatoryField(artifact, "node_id", dssAPIDeployerInfra.dssAPIDeployerInfraIdentifier.nodeId);

        // DETAILS FIELDS
        addDetailsFields(artifact, enrichedBlueprintVersion, dssAPIDeployerInfra.details);

        // BUILD WRAPPED ARTIFACT
        return DSSArtifactContainer.buildAPIDeployerInfra(artifact);
    }

    /**
     * Map a API deployer deployment to its artifact
     *
     * @param dssAPIDeployerDeployment The API deployer deployment to map
     * @return The API deployer deployment Artifact
     */
    private DSSArtifactContainer.DSSAPIDeployerDeploymentArtifactContainer mapAPIDeployment_UncheckedIOException(DSSAPIDeployerDeployment dssAPIDeployerDeployment) {
        // OBJECT CREATION
        Artifact artifact = new Artifact();
        artifact.blueprintVersionId = SystemProvidedConstants.API_DEPLOYER_DEPLOYMENT.defaultBlueprintVersionId;

        // BLUEPRINT
        EnrichedBlueprintVersion enrichedBlueprintVersion = getSystemDefaultBlueprintVersion_UncheckedIOException(SystemProvidedConstants.API_DEPLOYER_DEPLOYMENT);

        // NAME
        artifact.name = dssAPIDeployerDeployment.dssAPIDeployerDeploymentIdentifier.deploymentId;

        // ADDITIONAL MANDATORY FIELDS
        setMandatoryField(artifact, "deployment_id", dssAPIDeployerDeployment.dssAPIDeployerDeploymentIdentifier.deploymentId);
        setMandatoryField(artifact, "node_id", dssAPIDeployerDeployment.dssAPIDeployerDeploymentIdentifier.nodeId);
        // Same link as for project deployments: the infra id comes from the deployment's own infra
        // identifier.
        setMandatoryField(artifact, "infrastructure_id", dssAPIDeployerDeployment.dssAPIDeployerInfraIdentifier.infraId);

        // DETAILS FIELDS
        addDetailsFields(artifact, enrichedBlueprintVersion, dssAPIDeployerDeployment.details);

        // BUILD WRAPPED ARTIFACT
        return DSSArtifactContainer.buildAPIDeployerDeployment(artifact);
    }

    /**
     * Retrieves the default blueprint version of a specific blueprint.
     *
     * @param blueprint the blueprint to get the default blueprint version from
     * @return the default blueprint version
     */
    private EnrichedBlueprintVersion getSystemDefaultBlueprintVersion_UncheckedIOException(SystemProvidedEnrichedBlueprint blueprint) {
        // The IOException is wrapped so this method can be called from stream lambdas. The public
        // mapping methods unwrap it again.
        try {
            return systemProvidedCacheService.getSystemEnrichedDefaultBlueprintVersion(blueprint);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }


    /*************************************************************************************************
     * REFERENCES
     *************************************************************************************************/

    @Autowired
    private ISystemProvidedBlueprintVersionsCacheService systemProvidedCacheService;

    /*************************************************************************************************
     * LOGGER
     *************************************************************************************************/

    private static DKULogger logger = DKULogger.getLogger("dku.dss-item-mapper");

}
