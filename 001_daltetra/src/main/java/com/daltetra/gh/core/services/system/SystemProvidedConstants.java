/*
 * Defines the fixed catalogue of system-provided blueprints and groups them into ID-keyed maps by
 * family: standalone, Daltetra project items, Govern, deployer and deployable. The predicates at
 * the end query those maps by blueprint ID. SYSTEM_BLUEPRINT_BY_ID is the union of the standalone
 * entries and three family maps, and the version cache service uses it to decide which blueprint
 * versions count as system ones. Every blueprint here shares BLUEPRINT_VERSION_SYSTEM_DEFAULT as
 * its default version.
 */
package com.daltetra.gh.core.services.system;

import com.daltetra.gh.core.models.system.SystemProvidedEnrichedBlueprint;

import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class SystemProvidedConstants {

    /**
     * Passed as the default version of all nineteen blueprints below, so changing it changes the
     * default version that every one of them reports.
     */
    public static final String BLUEPRINT_VERSION_SYSTEM_DEFAULT = "bv.system.default";
    public static final String BLUEPRINT_VERSION_SYSTEM_DEFAULT_NAME = "Daltetra Standard";

    /**
     * The boolean passed to build differs by blueprint. It is true for most, and false only for
     * BUSINESS_INITIATIVE, GOVERN_PROJECT, GOVERN_BUNDLE, GOVERN_MODEL and GOVERN_MODEL_VERSION.
     */
    public static final SystemProvidedEnrichedBlueprint USER = SystemProvidedEnrichedBlueprint.build("bp.system.user", true, BLUEPRINT_VERSION_SYSTEM_DEFAULT);
    public static final SystemProvidedEnrichedBlueprint GROUP = SystemProvidedEnrichedBlueprint.build("bp.system.group", true, BLUEPRINT_VERSION_SYSTEM_DEFAULT);
    public static final SystemProvidedEnrichedBlueprint GLOBAL_API_KEY = SystemProvidedEnrichedBlueprint.build("bp.system.global_api_key", true, BLUEPRINT_VERSION_SYSTEM_DEFAULT);

    public static final SystemProvidedEnrichedBlueprint DALTETRA_PROJECT = SystemProvidedEnrichedBlueprint.build("bp.system.daltetra_project", true, BLUEPRINT_VERSION_SYSTEM_DEFAULT);
    public static final SystemProvidedEnrichedBlueprint DALTETRA_BUNDLE = SystemProvidedEnrichedBlueprint.build("bp.system.daltetra_bundle", true, BLUEPRINT_VERSION_SYSTEM_DEFAULT);
    public static final SystemProvidedEnrichedBlueprint DALTETRA_DATASET = SystemProvidedEnrichedBlueprint.build("bp.system.daltetra_dataset", true, BLUEPRINT_VERSION_SYSTEM_DEFAULT);
    public static final SystemProvidedEnrichedBlueprint DALTETRA_SAVED_MODEL = SystemProvidedEnrichedBlueprint.build("bp.system.daltetra_saved_model", true, BLUEPRINT_VERSION_SYSTEM_DEFAULT);
    public static final SystemProvidedEnrichedBlueprint DALTETRA_SAVED_MODEL_VERSION = SystemProvidedEnrichedBlueprint.build("bp.system.daltetra_saved_model_version", true, BLUEPRINT_VERSION_SYSTEM_DEFAULT);
    public static final SystemProvidedEnrichedBlueprint DALTETRA_RETRIEVABLE_KNOWLEDGE = SystemProvidedEnrichedBlueprint.build("bp.system.daltetra_retrievable_knowledge", true, BLUEPRINT_VERSION_SYSTEM_DEFAULT);

    public static final SystemProvidedEnrichedBlueprint BUSINESS_INITIATIVE = SystemProvidedEnrichedBlueprint.build("bp.system.business_initiative", false, BLUEPRINT_VERSION_SYSTEM_DEFAULT);

    public static final SystemProvidedEnrichedBlueprint GOVERN_PROJECT = SystemProvidedEnrichedBlueprint.build("bp.system.govern_project", false, BLUEPRINT_VERSION_SYSTEM_DEFAULT);
    public static final SystemProvidedEnrichedBlueprint GOVERN_BUNDLE = SystemProvidedEnrichedBlueprint.build("bp.system.govern_bundle", false, BLUEPRINT_VERSION_SYSTEM_DEFAULT);
    /**
     * Unlike the other four Govern blueprints, this one is built with true.
     */
    public static final SystemProvidedEnrichedBlueprint GOVERN_DATASET = SystemProvidedEnrichedBlueprint.build("bp.system.govern_dataset", true, BLUEPRINT_VERSION_SYSTEM_DEFAULT);
    public static final SystemProvidedEnrichedBlueprint GOVERN_MODEL = SystemProvidedEnrichedBlueprint.build("bp.system.govern_model", false, BLUEPRINT_VERSION_SYSTEM_DEFAULT);
    public static final SystemProvidedEnrichedBlueprint GOVERN_MODEL_VERSION = SystemProvidedEnrichedBlueprint.build("bp.system.govern_model_version", false, BLUEPRINT_VERSION_SYSTEM_DEFAULT);

    public static final SystemProvidedEnrichedBlueprint API_DEPLOYER_INFRA = SystemProvidedEnrichedBlueprint.build("bp.system.api_deployer_infrastructure", true, BLUEPRINT_VERSION_SYSTEM_DEFAULT);
    public static final SystemProvidedEnrichedBlueprint PROJECT_DEPLOYER_INFRA = SystemProvidedEnrichedBlueprint.build("bp.system.project_deployer_infrastructure", true, BLUEPRINT_VERSION_SYSTEM_DEFAULT);

    public static final SystemProvidedEnrichedBlueprint API_DEPLOYER_DEPLOYMENT = SystemProvidedEnrichedBlueprint.build("bp.system.api_deployer_deployment", true, BLUEPRINT_VERSION_SYSTEM_DEFAULT);
    public static final SystemProvidedEnrichedBlueprint PROJECT_DEPLOYER_DEPLOYMENT = SystemProvidedEnrichedBlueprint.build("bp.system.project_deployer_deployment", true, BLUEPRINT_VERSION_SYSTEM_DEFAULT);

    /**
     * Collectors.toMap throws IllegalStateException on a duplicate blueprintId, which would fail
     * initialisation of this class; the same holds for every map built below.
     */
    public static final Map<String, SystemProvidedEnrichedBlueprint> DALTETRA_PROJECT_ITEMS_SYSTEM_BLUEPRINT_BY_ID = Stream.of(
                    DALTETRA_PROJECT,
                    DALTETRA_BUNDLE,
                    DALTETRA_DATASET,
                    DALTETRA_SAVED_MODEL,
                    DALTETRA_SAVED_MODEL_VERSION,
                    DALTETRA_RETRIEVABLE_KNOWLEDGE)
            .collect(Collectors.toMap(e -> e.blueprintId, Function.identity()));
    public static final Map<String, SystemProvidedEnrichedBlueprint> GOVERN_SYSTEM_BLUEPRINT_BY_ID = Stream.of(
                    GOVERN_PROJECT,
                    GOVERN_BUNDLE,
                    GOVERN_DATASET,
                    GOVERN_MODEL,
                    GOVERN_MODEL_VERSION)
            .collect(Collectors.toMap(e -> e.blueprintId, Function.identity()));
    public static final Map<String, SystemProvidedEnrichedBlueprint> DEPLOYER_ITEMS_SYSTEM_BLUEPRINT_BY_ID = Stream.of(
                    API_DEPLOYER_INFRA,
                    PROJECT_DEPLOYER_INFRA,
                    API_DEPLOYER_DEPLOYMENT,
                    PROJECT_DEPLOYER_DEPLOYMENT)
            .collect(Collectors.toMap(e -> e.blueprintId, Function.identity()));
    /**
     * Union of the Govern and Daltetra deployable maps below; keep the three in step when adding a
     * deployable blueprint.
     */
    public static final Map<String, SystemProvidedEnrichedBlueprint> DEPLOYABLE_ITEMS_SYSTEM_BLUEPRINT_BY_ID = Stream.of(
                    DALTETRA_BUNDLE,
                    GOVERN_BUNDLE,
                    DALTETRA_SAVED_MODEL_VERSION,
                    GOVERN_MODEL_VERSION)
            .collect(Collectors.toMap(e -> e.blueprintId, Function.identity()));
    /**
     * isDeployableBlueprint reads the union map, not this one. An entry added only here would pass
     * isGovernDeployableBlueprint but fail isDeployableBlueprint.
     */
    public static final Map<String, SystemProvidedEnrichedBlueprint> GOVERN_DEPLOYABLE_ITEMS_SYSTEM_BLUEPRINT_BY_ID = Stream.of(
                    GOVERN_BUNDLE,
                    GOVERN_MODEL_VERSION)
            .collect(Collectors.toMap(e -> e.blueprintId, Function.identity()));
    public static final Map<String, SystemProvidedEnrichedBlueprint> DALTETRA_DEPLOYABLE_ITEMS_SYSTEM_BLUEPRINT_BY_ID = Stream.of(
                    DALTETRA_BUNDLE,
                    DALTETRA_SAVED_MODEL_VERSION)
            .collect(Collectors.toMap(e -> e.blueprintId, Function.identity()));

    /**
     * Declared after every constant and family map it reads, because static fields initialise in
     * textual order. It holds all nineteen blueprints: four standalone, six Daltetra project
     * items, five Govern and four deployer ones. The deployable maps need no stream of their own,
     * since their members already come from the Daltetra and Govern maps. A blueprint listed in
     * two of these streams would raise the duplicate-key error.
     */
    public static final Map<String, SystemProvidedEnrichedBlueprint> SYSTEM_BLUEPRINT_BY_ID = Stream.of(
                Stream.of(
                        USER,
                        GROUP,
                        GLOBAL_API_KEY,
                        BUSINESS_INITIATIVE),
                DALTETRA_PROJECT_ITEMS_SYSTEM_BLUEPRINT_BY_ID.values().stream(),
                GOVERN_SYSTEM_BLUEPRINT_BY_ID.values().stream(),
                DEPLOYER_ITEMS_SYSTEM_BLUEPRINT_BY_ID.values().stream())
            .flatMap(t -> t)
            .collect(Collectors.toMap(e -> e.blueprintId, Function.identity()));

    public static final String USER_GROUPS_FIELD_ID = "groups";

    /**
     * Saved model version blueprint versions of the LLM kinds (augmented, agent, fine-tuned), whose
     * governance needs the advanced license.
     */
    public static final Set<String> RESTRICTED_TO_ADVANCED_LICENSE_SAVED_MODEL_VERSIONS = Set.of("bv.system.augmented", "bv.system.agent", "bv.system.fine_tuning");

    /**
     * Looks the ID up in SYSTEM_BLUEPRINT_BY_ID and returns its systemLocked flag. Any ID not
     * among the nineteen gives false rather than an error.
     */
    public static boolean isArtifactsSystemLockEnabledForBlueprint(String blueprintId) {
        SystemProvidedEnrichedBlueprint systemProvidedEnrichedBlueprint = SYSTEM_BLUEPRINT_BY_ID.get(blueprintId);
        return systemProvidedEnrichedBlueprint != null && systemProvidedEnrichedBlueprint.systemLocked;
    }

    /**
     * Each predicate is a key lookup in one map, so it is true only for IDs listed there. For
     * example, "bp.system.govern_bundle" passes isGovernBlueprint, isGovernDeployableBlueprint and
     * isDeployableBlueprint, while "bp.system.govern_dataset" passes only isGovernBlueprint.
     */
    public static boolean isGovernBlueprint(String blueprintId) { return GOVERN_SYSTEM_BLUEPRINT_BY_ID.containsKey(blueprintId); }
    public static boolean isGovernDeployableBlueprint(String blueprintId) { return GOVERN_DEPLOYABLE_ITEMS_SYSTEM_BLUEPRINT_BY_ID.containsKey(blueprintId); }
    public static boolean isDaltetraDeployableBlueprint(String blueprintId) { return DALTETRA_DEPLOYABLE_ITEMS_SYSTEM_BLUEPRINT_BY_ID.containsKey(blueprintId); }
    public static boolean isDaltetraProjectItemBlueprint(String blueprintId) { return DALTETRA_PROJECT_ITEMS_SYSTEM_BLUEPRINT_BY_ID.containsKey(blueprintId); }
    public static boolean isDeployableBlueprint(String blueprintID) { return DEPLOYABLE_ITEMS_SYSTEM_BLUEPRINT_BY_ID.containsKey(blueprintID); }

}
