package com.daltetra.gh.core.services.dss;

import com.daltetra.gh.core.models.system.SystemProvidedEnrichedBlueprint;
import com.daltetra.gh.core.services.system.SystemProvidedConstants;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

/**
 * Constants used in the DSS integration: field keys of the Daltetra and Govern items, workflow
 * step IDs, and the mapping between Daltetra system blueprints and Govern system blueprints.
 */
public class DSSIntegrationConstants {

    // Common
    public static final String KEY_NODE_ID = "node_id";
    /**
     * Together with node_id, the project key identifies a Daltetra project; all project-level
     * search filters match on both.
     */
    public static final String KEY_DALTETRA_PROJECT_KEY = "project_key";
    public static final String KEY_DALTETRA_AUTOMATION_NODE = "automation_node";
    public static final String KEY_DALTETRA_CREATION_DATE = "creation_date";
    public static final String KEY_DALTETRA_GOVERNED_BY = "governed_by";
    public static final String KEY_DALTETRA_ORIGINAL_NODE_ID = "original_node_id";
    public static final String KEY_DALTETRA_ORIGINAL_PROJECT_KEY = "original_project_key";

    // In a Govern DSS project
    public static final String KEY_DALTETRA_BUNDLES = "daltetra_bundles";
    /**
     * These list fields hold the child items of a Daltetra project item in Govern.
     */
    public static final String KEY_DALTETRA_SAVED_MODELS = "daltetra_saved_models";
    public static final String KEY_DALTETRA_RETRIEVABLE_KNOWLEDGES = "daltetra_retrievable_knowledges";
    public static final String KEY_DALTETRA_DATASETS = "daltetra_datasets";
    public static final String KEY_PROJECT_APPLICATION_TEMPLATE = "project_application_template";
    public static final String KEY_PROJECT_APPLICATION_INSTANCES = "project_application_instances";

    // Bundle
    public static final String KEY_DALTETRA_BUNDLE_ID = "bundle_id";
    /**
     * The three child-to-parent keys for bundles, datasets, saved models and retrievable
     * knowledges share the value "daltetra_project", so a field read with any of them resolves to
     * the same field name.
     */
    public static final String KEY_DALTETRA_BUNDLE_PARENT = "daltetra_project";

    // Dataset
    public static final String KEY_DALTETRA_DATASET_NAME = "dataset_name";
    public static final String KEY_DALTETRA_DATASET_PARENT = "daltetra_project";

    // Saved Model
    public static final String KEY_DALTETRA_SAVED_MODEL_ID = "saved_model_id";
    public static final String KEY_DALTETRA_SAVED_MODEL_PARENT = "daltetra_project";
    /**
     * This value equals KEY_DEPLOYMENT_DALTETRA_SAVED_MODEL_VERSIONS, so the same field name is
     * used on a saved model and on a deployment.
     */
    public static final String KEY_DALTETRA_SAVED_MODEL_VERSIONS = "daltetra_saved_model_versions";

    // Retrievable Knowledge
    public static final String KEY_DALTETRA_RETRIEVABLE_KNOWLEDGE_ID = "retrievable_knowledge_id";
    public static final String KEY_DALTETRA_RETRIEVABLE_KNOWLEDGE_PARENT = "daltetra_project";

    // Saved Model version
    public static final String KEY_DALTETRA_SAVED_MODEL_VERSION_ID = "full_model_version_id";
    /**
     * A saved model version points to its saved model, not directly to the project; reaching the
     * project takes two parent hops.
     */
    public static final String KEY_DALTETRA_SAVED_MODEL_VERSION_PARENT = "daltetra_saved_model";
    public static final String KEY_CUSTOM_METRIC_NAMES = "custom_metric_names";
    /**
     * The four custom metric keys are separate fields of a saved model version, one for names and
     * three for value series.
     */
    public static final String KEY_CUSTOM_METRIC_INITIAL_VALUES = "custom_metric_initial_values";
    public static final String KEY_CUSTOM_METRIC_INITIAL_STD_VALUES = "custom_metric_initial_std_values";
    public static final String KEY_CUSTOM_METRIC_EVALUATION_VALUES = "custom_metric_evaluation_values";

    // In a Govern project
    public static final String KEY_GOVERN_HIDDEN_IN_GOVERNABLE_TABLE_ITEMS = "hidden_in_governable_items_table";
    /**
     * Holds the reference from a Govern item to the Daltetra item it governs.
     */
    public static final String KEY_GOVERN_DALTETRA_ITEM = "daltetra_item";
    public static final String KEY_GOVERN_PROJECT_BUNDLES = "govern_bundles";
    public static final String KEY_GOVERN_PROJECT_MODELS = "govern_models";

    // Govern project
    public static final String KEY_GOVERN_PROJECT_PARENT = "business_initiative";

    // Govern bundle
    public static final String KEY_GOVERN_BUNDLE_PARENT = "govern_project";

    // Govern dataset
    public static final String KEY_GOVERN_DATASET_PARENT = "govern_project";

    // Govern model
    public static final String KEY_GOVERN_MODEL_PARENT = "govern_project";
    public static final String KEY_GOVERN_MODEL_VERSIONS = "govern_model_versions";

    // Govern model version
    public static final String KEY_GOVERN_MODEL_VERSION_PARENT = "govern_model";

    // Governable item workflow step IDs
    public static final String GOVERN_ITEM_WORKFLOW_VALIDATION_STEP_ID = "review";
    public static final String GOVERN_ITEM_WORKFLOW_PRODUCTION_STEP_ID = "production";

    // Project Deployer
    public static final String KEY_PROJECT_DEPLOYER_INFRA_ID = "infrastructure_id";

    // API Deployer
    public static final String KEY_API_DEPLOYER_INFRA_ID = "infrastructure_id";

    // Project Deployer & API Deployer
    public static final String KEY_PROJECT_DEPLOYER_DEPLOYMENT_ID = "deployment_id";
    /**
     * Both deployers use the same "deployment_id" field, and both infrastructure keys hold
     * "infrastructure_id", so the blueprint filter is what tells their artifacts apart.
     */
    public static final String KEY_API_DEPLOYER_DEPLOYMENT_ID = "deployment_id";
    public static final String KEY_DEPLOYMENT_DALTETRA_BUNDLE = "daltetra_bundle";
    public static final String KEY_DEPLOYMENT_DALTETRA_SAVED_MODEL_VERSIONS = "daltetra_saved_model_versions";
    public static final String KEY_DEPLOYER_INFRASTRUCTURE = "infrastructure";
    public static final String KEY_DEPLOYER_INFRASTRUCTURE_ID = "infrastructure_id";
    public static final String KEY_DEPLOYABLE_ITEM_DEPLOYMENTS = "deployments";
    public static final String KEY_DEPLOYER_INFRASTRUCTURE_STAGE = "stage";

    // DSS => Govern blueprint mappings:
    public static final Map<SystemProvidedEnrichedBlueprint, SystemProvidedEnrichedBlueprint> DALTETRA_TO_GOVERN_SYSTEM_BP_MAP =
        ImmutableMap.<SystemProvidedEnrichedBlueprint, SystemProvidedEnrichedBlueprint>builder()
            .put(SystemProvidedConstants.DALTETRA_PROJECT, SystemProvidedConstants.GOVERN_PROJECT)
            .put(SystemProvidedConstants.DALTETRA_BUNDLE, SystemProvidedConstants.GOVERN_BUNDLE)
            .put(SystemProvidedConstants.DALTETRA_DATASET, SystemProvidedConstants.GOVERN_DATASET)
            .put(SystemProvidedConstants.DALTETRA_SAVED_MODEL, SystemProvidedConstants.GOVERN_MODEL)
            .put(SystemProvidedConstants.DALTETRA_SAVED_MODEL_VERSION, SystemProvidedConstants.GOVERN_MODEL_VERSION)
            .build();

}
