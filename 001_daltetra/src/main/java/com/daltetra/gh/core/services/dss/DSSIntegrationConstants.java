/*
 * Field-name keys that link Daltetra-side items (projects, bundles, datasets, saved models and
 * versions) to the Govern-side items that govern them, plus workflow step ids, deployer field
 * names, and a map pairing each Daltetra system blueprint with its Govern counterpart. Everything
 * is a public static final constant, so there is no state to set up and no order of calls.
 */
package com.daltetra.gh.core.services.dss;

import com.daltetra.gh.core.models.system.SystemProvidedEnrichedBlueprint;
import com.daltetra.gh.core.services.system.SystemProvidedConstants;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

/**
 * Holds only static constants and no methods; callers read the fields directly.
 */
public class DSSIntegrationConstants {

    /**
     * Unprefixed key for the node id; KEY_DALTETRA_AUTOMATION_NODE below is a separate field.
     */
    public static final String KEY_NODE_ID = "node_id"; 
    public static final String KEY_DALTETRA_PROJECT_KEY = "project_key";
    public static final String KEY_DALTETRA_AUTOMATION_NODE = "automation_node";
    /**
     * The original node id and original project key use their own field names, separate from
     * node_id and project_key, so both pairs can sit on one item.
     */
    public static final String KEY_DALTETRA_ORIGINAL_NODE_ID = "original_node_id";
    public static final String KEY_DALTETRA_ORIGINAL_PROJECT_KEY = "original_project_key";
    public static final String KEY_DALTETRA_CREATION_DATE = "creation_date";
    public static final String KEY_DALTETRA_BUNDLE_ID = "bundle_id";    
    /**
     * Several parent keys share the value "daltetra_project" (bundle, dataset, saved model), so
     * they resolve to the same field. Changing one string without the others makes these items
     * point at different fields.
     */
    public static final String KEY_DALTETRA_BUNDLE_PARENT = "daltetra_project";
    public static final String KEY_DALTETRA_DATASET_NAME = "dataset_name";
    public static final String KEY_DALTETRA_DATASET_PARENT = "daltetra_project";

    public static final String KEY_DALTETRA_SAVED_MODEL_ID = "saved_model_id";      
    /**
     * The plural keys name list fields and differ from the singular parent keys above, so a list
     * field and a parent field never collide.
     */
    public static final String KEY_DALTETRA_DATASETS = "daltetra_datasets";
    public static final String KEY_DALTETRA_BUNDLES = "daltetra_bundles";
    public static final String KEY_DALTETRA_SAVED_MODELS = "daltetra_saved_models";
    public static final String KEY_DALTETRA_SAVED_MODEL_PARENT = "daltetra_project";
    public static final String KEY_DALTETRA_SAVED_MODEL_VERSIONS = "daltetra_saved_model_versions";   
    /**
     * The stored field is "full_model_version_id", not a name built from the constant name, so
     * searches must use this literal.
     */
    public static final String KEY_DALTETRA_SAVED_MODEL_VERSION_ID = "full_model_version_id";   
    /**
     * A saved model version's parent field is "daltetra_saved_model", not "daltetra_project" like
     * the other Daltetra parent keys.
     */
    public static final String KEY_DALTETRA_SAVED_MODEL_VERSION_PARENT = "daltetra_saved_model";
    /**
     * The four custom-metric keys are separate fields; nothing in this class ties their values
     * together.
     */
    public static final String KEY_CUSTOM_METRIC_NAMES = "custom_metric_names";
    public static final String KEY_CUSTOM_METRIC_INITIAL_VALUES = "custom_metric_initial_values";
    public static final String KEY_CUSTOM_METRIC_INITIAL_STD_VALUES = "custom_metric_initial_std_values";
    public static final String KEY_CUSTOM_METRIC_EVALUATION_VALUES = "custom_metric_evaluation_values";
    public static final String KEY_PROJECT_APPLICATION_TEMPLATE = "project_application_template";
    public static final String KEY_PROJECT_APPLICATION_INSTANCES = "project_application_instances";
    public static final String KEY_DALTETRA_GOVERNED_BY = "governed_by";

    public static final String KEY_GOVERN_PROJECT_BUNDLES = "govern_bundles";  

    public static final String KEY_GOVERN_PROJECT_MODELS = "govern_models"; 

    /**
     * The bundle, dataset and model parent keys on the Govern side all use "govern_project".
     * Changing one of these strings without the others makes those items point at different
     * fields.
     */
    public static final String KEY_GOVERN_BUNDLE_PARENT = "govern_project";

    public static final String KEY_GOVERN_DATASET_PARENT = "govern_project";

    public static final String KEY_GOVERN_MODEL_PARENT = "govern_project";    

    public static final String KEY_GOVERN_MODEL_VERSIONS = "govern_model_versions"; 

    public static final String KEY_GOVERN_MODEL_VERSION_PARENT = "govern_model"; 

    /**
     * A Govern project's parent is stored under "business_initiative", one level above the
     * project.
     */
    public static final String KEY_GOVERN_PROJECT_PARENT = "business_initiative";   

    public static final String KEY_GOVERN_HIDDEN_IN_GOVERNABLE_TABLE_ITEMS = "hidden_in_governable_items_table";

    public static final String KEY_GOVERN_DALTETRA_ITEM = "daltetra_item";

    /**
     * The validation step's id is "review", which differs from the constant name.
     */
    public static final String GOVERN_ITEM_WORKFLOW_VALIDATION_STEP_ID = "review";

    public static final String GOVERN_ITEM_WORKFLOW_PRODUCTION_STEP_ID = "production";

    /**
     * The project and API deployer keys share "infrastructure_id" and "deployment_id", as does
     * KEY_DEPLOYER_INFRASTRUCTURE_ID. Either deployer's item is therefore read through the same
     * field names.
     */
    public static final String KEY_PROJECT_DEPLOYER_INFRA_ID = "infrastructure_id";

    public static final String KEY_API_DEPLOYER_INFRA_ID = "infrastructure_id";

    public static final String KEY_PROJECT_DEPLOYER_DEPLOYMENT_ID = "deployment_id";

    public static final String KEY_API_DEPLOYER_DEPLOYMENT_ID = "deployment_id";

    public static final String KEY_DEPLOYMENT_DALTETRA_BUNDLE = "daltetra_bundle";

    /**
     * This has the same value as KEY_DALTETRA_SAVED_MODEL_VERSIONS, so a deployment and a Daltetra
     * item read saved model versions from one field name.
     */
    public static final String KEY_DEPLOYMENT_DALTETRA_SAVED_MODEL_VERSIONS = "daltetra_saved_model_versions";

    /**
     * KEY_DEPLOYER_INFRASTRUCTURE ("infrastructure") and KEY_DEPLOYER_INFRASTRUCTURE_ID
     * ("infrastructure_id") are distinct fields.
     */
    public static final String KEY_DEPLOYER_INFRASTRUCTURE = "infrastructure";

    public static final String KEY_DEPLOYER_INFRASTRUCTURE_ID = "infrastructure_id";

    public static final String KEY_DEPLOYABLE_ITEM_DEPLOYMENTS = "deployments";

    /**
     * The deployer infrastructure's stage is read from the field "stage".
     */
    public static final String KEY_DEPLOYER_INFRASTRUCTURE_STAGE = "stage";

    /**
     * Each Daltetra-side system blueprint maps to the Govern-side blueprint that governs it, one to
     * one. ImmutableMap.Builder throws on a duplicate key at build time, so adding a second entry
     * for the same Daltetra blueprint fails class initialization. Lookups for any blueprint not
     * listed here return null.
     */
    public static final Map<SystemProvidedEnrichedBlueprint, SystemProvidedEnrichedBlueprint> DALTETRA_TO_GOVERN_SYSTEM_BP_MAP = new ImmutableMap.Builder<SystemProvidedEnrichedBlueprint, SystemProvidedEnrichedBlueprint>()
        .put(SystemProvidedConstants.DALTETRA_PROJECT, SystemProvidedConstants.GOVERN_PROJECT)
        .put(SystemProvidedConstants.DALTETRA_BUNDLE, SystemProvidedConstants.GOVERN_BUNDLE)
        .put(SystemProvidedConstants.DALTETRA_DATASET, SystemProvidedConstants.GOVERN_DATASET)
        .put(SystemProvidedConstants.DALTETRA_SAVED_MODEL, SystemProvidedConstants.GOVERN_MODEL)
        .put(SystemProvidedConstants.DALTETRA_SAVED_MODEL_VERSION, SystemProvidedConstants.GOVERN_MODEL_VERSION).build();
}
