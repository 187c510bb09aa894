package com.daltetra.gh.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.daltetra.dip.server.services.licensing.LimitsStatusComputer.LicenseLimitException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.JSON;
import com.daltetra.gh.core.models.actions.InstanceAction;
import com.daltetra.gh.core.models.artifacts.Artifact;
import com.daltetra.gh.core.models.blueprints.Blueprint;
import com.daltetra.gh.core.models.blueprints.BlueprintVersion;
import com.daltetra.gh.core.models.blueprints.BlueprintVersionId;
import com.daltetra.gh.core.models.blueprints.BlueprintVersionStatus;
import com.daltetra.gh.core.models.configuration.DefaultAutoGovernanceConfiguration;
import com.daltetra.gh.core.models.dss.DaltetraSourceObjects;
import com.daltetra.gh.core.models.enriched.EnrichedArtifact;
import com.daltetra.gh.core.models.governance.AutoGovernanceAction;
import com.daltetra.gh.core.models.governance.AutoGovernanceConfiguration;
import com.daltetra.gh.core.models.governance.AutoGovernanceEffectiveAction;
import com.daltetra.gh.core.models.governance.AutoGovernanceStatus;
import com.daltetra.gh.core.models.governance.EffectiveGovernanceSettings;
import com.daltetra.gh.core.models.governance.GovernanceResult;
import com.daltetra.gh.core.models.governance.GovernanceResultContainer;
import com.daltetra.gh.core.models.governance.InputGovernanceSettings;
import com.daltetra.gh.core.models.governance.ProjectAutoGovernanceConfiguration;
import com.daltetra.gh.core.models.history.ActionType;
import com.daltetra.gh.core.models.ui.UIArtifact;
import com.daltetra.gh.core.services.actions.IActionService;
import com.daltetra.gh.core.services.actions.IAdminActionService;
import com.daltetra.gh.core.services.actions.IInstanceActionsDataService;
import com.daltetra.gh.core.services.artifacts.IArtifactsDataService;
import com.daltetra.gh.core.services.artifacts.IArtifactsService;
import com.daltetra.gh.core.services.blueprints.IAdminBlueprintsService;
import com.daltetra.gh.core.services.dss.govern.IDSSIntegrationService;
import com.daltetra.gh.core.services.governance.IGovernanceCoordinatorService;
import com.daltetra.gh.core.services.governance.IGovernanceExecutorService;
import com.daltetra.gh.core.services.governance.IGovernanceQueueCoordinatorService;
import com.daltetra.gh.core.services.governance.config.IAdminAutoGovernanceConfigurationService;
import com.daltetra.gh.core.services.governance.config.IAutoGovernanceConfigurationService;
import com.daltetra.gh.core.services.governance.hide.IGovernanceHideService;
import com.daltetra.gh.core.services.governance.script.IAutoGovernanceScriptService;
import com.daltetra.gh.core.services.utils.ITransactionHandler;
import com.daltetra.gh.core.services.utils.ITransactionScope;
import com.daltetra.gh.core.services.validation.IInstanceActionValidationService;
import com.daltetra.gh.core.services.validation.errors.ValidationException;
import com.daltetra.gh.testsupport.GovernTestEnv;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.http.HttpResponse;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.Test;

/**
 * Manual governance of synced items, auto-governance, and instance and artifact
 * actions. The server started as the README says refuses them to a user (no licence: "Your user
 * profile (null) does not allow you to use Govern"); behind that gate the tests run the services
 * as GHSpring wires them for the server, in this JVM, on the same DIP_HOME and database, with the
 * context the public API makes from the admin API key (which the profile check lets through). The
 * synced items come from the server's public API, as a node pushes them.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class GovernanceAutomationTest {
    /**
     * System blueprints pinned to their default version. The tests compare governing items'
     * blueprintVersionId against these, so the ids must match what the server's migrations
     * install.
     */
    private static final BlueprintVersionId GOVERN_PROJECT = BlueprintVersionId.build("bp.system.govern_project", "bv.system.default");
    private static final BlueprintVersionId GOVERN_MODEL = BlueprintVersionId.build("bp.system.govern_model", "bv.system.default");
    private static final BlueprintVersionId GOVERN_MODEL_VERSION = BlueprintVersionId.build("bp.system.govern_model_version", "bv.system.default");
    private static final BlueprintVersionId GOVERN_BUNDLE = BlueprintVersionId.build("bp.system.govern_bundle", "bv.system.default");

    /**
     * Shared by every test. The server starts once, so items synced by one test stay visible to
     * the others.
     */
    private static GovernServices s;
    private static GovernTestEnv env;
    private static AuthCtx key;

    @BeforeAll
    static void start() throws Exception {
        // The services, DIP_HOME and database belong to this object; env is its test environment,
        // and the server must be started before any call reaches it.
        s = new GovernServices();
        env = s.env;
        env.startServer();
        key = s.adminKeyCtx();
    }

    @AfterAll
    static void stop() throws Exception {
        // s is still null if the constructor in start() threw, so there is nothing to close.
        if (s != null) s.close();
    }

    // ---- helpers ----

    /** Pushes a project as a node does (public API full sync) and waits for its future. */
    private static void syncProject(String projectKey, String json) throws Exception {
        // projectKey and json are spliced in unescaped. The key must hold no quote, and json must
        // be a valid run of members for the project object.
        String body = "{\"dssProjectIdentifier\": {\"type\": \"project\", \"nodeId\": \"design\", \"projectKey\": \"" + projectKey + "\"},"
                + " \"name\": \"" + projectKey + "\", " + json + "}";
        HttpResponse<String> r = env.publicApi("POST", "/dss/project/full-sync", s.adminKey, body);
        assertEquals(200, r.statusCode(), r.body());
        // The sync runs as a job; the response only carries its id.
        String jobId = JsonParser.parseString(r.body()).getAsJsonObject().get("jobId").getAsString();
        JsonObject f;
        // Polls every 100 ms with no time limit: the loop ends only when the future reports it is
        // no longer alive.
        do {
            Thread.sleep(100);
            f = JsonParser.parseString(env.publicApi("GET", "/futures/" + jobId, s.adminKey, null).body()).getAsJsonObject();
        } while (f.get("alive").getAsBoolean());
        // A finished future with an error fails the test with that error as the message.
        assertNull(f.get("error"), String.valueOf(f.get("error")));
    }

    /** The artifact id of a synced item of a blueprint, found by one of its fields. */
    private static String id(String blueprint, String field, String value) throws Exception {
        // Restricted to one system blueprint and to items that are not archived, so an archived
        // item with the same field value is not matched.
        String q = "{\"artifactFilters\": [{\"type\": \"blueprints\", \"blueprintIds\": [\"bp.system." + blueprint + "\"]},"
                + " {\"type\": \"archived\", \"isArchived\": false}]}";
        for (JsonElement e : JsonParser.parseString(env.publicApi("POST", "/artifacts/search", s.adminKey, q).body())
                .getAsJsonObject().getAsJsonArray("uiArtifacts")) {
            // A search hit may carry the artifact under "artifact" or be the artifact itself; both
            // shapes are read.
            JsonObject a = e.getAsJsonObject().has("artifact") ? e.getAsJsonObject().getAsJsonObject("artifact") : e.getAsJsonObject();
            JsonElement v = a.getAsJsonObject("fields").get(field);
            // Only primitive fields are compared, as strings, and the first match wins.
            if (v != null && v.isJsonPrimitive() && v.getAsString().equals(value)) return a.get("id").getAsString();
        }
        // idOrNull catches this AssertionError and reads it as "not there yet".
        throw new AssertionError("no " + blueprint + " with " + field + "=" + value);
    }

    private static Artifact artifact(String id) throws Exception {
        // Each read opens its own read transaction, so it sees what earlier transactions
        // committed.
        try (ITransactionScope t = s.bean(ITransactionHandler.class).openNewReadTransaction()) {
            return s.bean(IArtifactsDataService.class).getArtifact(id).artifact;
        }
    }

    private static EnrichedArtifact enriched(String id) throws Exception {
        try (ITransactionScope t = s.bean(ITransactionHandler.class).openNewReadTransaction()) {
            return s.bean(IArtifactsDataService.class).getArtifact(id);
        }
    }

    /**
     * Returns null when the field is not set, which is how "not governed" and "not hidden" are
     * checked.
     */
    private static Object field(String id, String field) throws Exception {
        return artifact(id).fields.get(field);
    }

    /**
     * Runs the call as the given action type with the admin API key context.
     */
    private static <T> T as(ActionType type, Callable<T> call) throws Exception {
        return s.action(type, key, call);
    }

    private static JsonObject ui(HttpResponse<String> r) {
        return JsonParser.parseString(r.body()).getAsJsonObject();
    }

    /**
     * Both the status and the profile message are checked, so a 403 for any other reason does not
     * pass as the licence gate.
     */
    private static void assertRefused(HttpResponse<String> r) {
        assertEquals(403, r.statusCode(), r.body());
        assertTrue(r.body().contains("Your user profile (null) does not allow you to"), r.body());
    }

    // ---- manual governance ----

    @Test
    @Order(1)
    void manualGovernanceHideShowRelatedProjectsAndSources() throws Exception {
        syncProject("MANUAL", "\"datasets\": [{\"datasetName\": \"d1\"}], \"bundles\": [{\"bundleId\": \"b1\"}],"
                + " \"savedModels\": [{\"savedModelId\": \"m1\", \"name\": \"M1\", \"savedModelVersions\": [{\"type\": \"prediction\", \"fullModelVersionId\": \"m1-v1\", \"name\": \"V1\"}]}]");
        String project = id("daltetra_project", "project_key", "MANUAL");
        String bundle = id("daltetra_bundle", "bundle_id", "b1");
        String model = id("daltetra_saved_model", "saved_model_id", "m1");
        String version = id("daltetra_saved_model_version", "full_model_version_id", "m1-v1");

        // From here env.get, post and put carry alice's session. Her null profile is what the
        // server refuses.
        assertEquals(200, env.login("alice", "secret").statusCode());
        // Sent as a form parameter, so the settings go over as JSON text.
        String settings = JSON.json(InputGovernanceSettings.ProjectSettings.build(AutoGovernanceEffectiveAction.GOVERN, GOVERN_PROJECT, null));
        assertRefused(env.post("/dip/api/governance/govern", "artifactId", project, "inputGovernanceSettings", settings));
        assertRefused(env.post("/dip/api/governance/set-multiple-visibilities", "artifactIds", model, "hidden", "true"));
        assertRefused(env.get("/dip/api/dss/list-related-projects?artifactId=" + project));
        assertRefused(env.get("/dip/api/dss/get-daltetra-sources?artifactId=" + project));

        // behind the gate: govern the project with a chosen blueprint version; its children follow
        // the instance default (bundles governed, models left alone)
        GovernanceResultContainer result = as(ActionType.GOVERN_ARTIFACT, () -> s.bean(IGovernanceCoordinatorService.class)
                .manualGovern(key, project, InputGovernanceSettings.ProjectSettings.build(AutoGovernanceEffectiveAction.GOVERN, GOVERN_PROJECT, null)));
        // governed_by holds the id of the governing item, not a flag.
        String governing = (String) field(project, "governed_by");
        assertNotNull(governing, JSON.json(result));
        assertEquals(GOVERN_PROJECT, artifact(governing).blueprintVersionId);
        String governingBundle = (String) field(bundle, "governed_by");
        assertEquals(GOVERN_BUNDLE, artifact(governingBundle).blueprintVersionId);
        assertEquals(governing, artifact(governingBundle).fields.get("govern_project"), "the bundle's governing item points at the project's");
        // The instance default leaves models alone, so governing the project does not reach the
        // saved model.
        assertNull(field(model, "governed_by"));
        JsonObject status = JsonParser.parseString(env.publicApi("POST", "/dss/governance-status", s.adminKey,
                "{\"dssItemItentifiers\": [{\"type\": \"project\", \"nodeId\": \"design\", \"projectKey\": \"MANUAL\"}]}").body()).getAsJsonObject();
        JsonObject gs = status.getAsJsonArray("dssItemGovernanceStatuses").get(0).getAsJsonObject().getAsJsonObject("governanceStatus");
        assertTrue(gs.get("governed").getAsBoolean(), gs.toString());
        assertEquals(governing, gs.get("governArtifactId").getAsString());

        // sources of a synced item; related projects: the automation node's copy of the project
        DaltetraSourceObjects sources = as(ActionType.UNKNOWN, () -> s.bean(IDSSIntegrationService.class).getDaltetraSources(key, bundle));
        assertEquals(project, sources.daltetraSourceProjects.get(0).projectSourceArtifactId, JSON.json(sources));
        // The bundle's sources list it under the project it was synced with.
        assertEquals(List.of(bundle), sources.daltetraSourceProjects.get(0).daltetraBundlesArtifactsIds, JSON.json(sources));
        // the governing project's computed back-reference daltetra_item names the project, so its sources are found
        assertEquals(List.of(project), field(governing, "daltetra_item"));
        DaltetraSourceObjects governingSources = as(ActionType.UNKNOWN, () -> s.bean(IDSSIntegrationService.class).getDaltetraSources(key, governing));
        assertEquals(project, governingSources.daltetraSourceProjects.get(0).projectSourceArtifactId, JSON.json(governingSources));
        // The automation node's copy points back at the design project through original_node_id
        // and original_project_key. That link is what makes it related to the governed project.
        String body = "{\"dssProjectIdentifier\": {\"type\": \"project\", \"nodeId\": \"automation\", \"projectKey\": \"MANUAL\"}, \"name\": \"MANUAL\","
                + " \"details\": {\"automation_node\": true, \"original_node_id\": \"design\", \"original_project_key\": \"MANUAL\"}}";
        // Only the status is checked here. The job is not awaited, so the copy is polled for by
        // search.
        assertEquals(200, env.publicApi("POST", "/dss/project/full-sync", s.adminKey, body).statusCode());
        // waitFor gives null after 10 s, and listRelatedProjects then gets a null id.
        String copy = waitFor(() -> idOrNull("daltetra_project", "node_id", "automation"));
        List<UIArtifact> related = as(ActionType.UNKNOWN, () -> s.bean(IDSSIntegrationService.class).listRelatedProjects(key, copy));
        assertEquals(List.of(governing), related.stream().map(a -> a.artifact.id).toList(), "the copy is related to the governed project");

        // hide several items (a saved model hides its versions), then show them again
        IGovernanceHideService hide = s.bean(IGovernanceHideService.class);
        // Hiding the saved model hides its version too.
        as(ActionType.GOVERN_MULTIPLE_VISIBILITIES_UPDATE, () -> hide.setArtifactVisibilities(key, List.of(model), true));
        assertEquals(true, field(model, "hidden_in_governable_items_table"));
        assertEquals(true, field(version, "hidden_in_governable_items_table"));
        as(ActionType.GOVERN_MULTIPLE_VISIBILITIES_UPDATE, () -> hide.setArtifactVisibilities(key, List.of(model), false));
        assertEquals(false, field(model, "hidden_in_governable_items_table"));
        assertEquals(false, field(version, "hidden_in_governable_items_table"));
    }

    // ---- auto-governance ----

    @Test
    @Order(2) // last: its instance-wide run goes over every synced item
    void autoGovernanceConfigurationsRunsAndScript() throws Exception {
        syncProject("AUTO", "\"bundles\": [{\"bundleId\": \"ab1\"}],"
                + " \"savedModels\": [{\"savedModelId\": \"am1\", \"name\": \"AM1\", \"savedModelVersions\": [{\"type\": \"prediction\", \"fullModelVersionId\": \"am1-v1\", \"name\": \"AV1\"}]}]");
        String project = id("daltetra_project", "project_key", "AUTO");
        String bundle = id("daltetra_bundle", "bundle_id", "ab1");
        String model = id("daltetra_saved_model", "saved_model_id", "am1");
        String version = id("daltetra_saved_model_version", "full_model_version_id", "am1-v1");

        assertEquals(200, env.login("alice", "secret").statusCode());
        assertRefused(env.get("/dip/api/artifact-autogovernance-config/get-instance"));
        assertRefused(env.get("/dip/api/admin/autogovernance-config/get"));

        // the instance default, as the migrations provide it
        IAdminAutoGovernanceConfigurationService admin = s.bean(IAdminAutoGovernanceConfigurationService.class);
        DefaultAutoGovernanceConfiguration def = as(ActionType.UNKNOWN, () -> admin.getInstanceDefaultAutoGovernConfiguration(key));
        // The same default that left the MANUAL models ungoverned governs bundles.
        assertEquals(AutoGovernanceAction.GOVERN, def.instanceAutoGovernanceConfiguration.bundlesConfig.action);
        IAutoGovernanceConfigurationService configs = s.bean(IAutoGovernanceConfigurationService.class);
        // Compared as JSON text, so every value of the models configuration must match between the
        // admin and non-admin reads.
        assertEquals(JSON.json(def.instanceAutoGovernanceConfiguration.modelsConfig),
                JSON.json(as(ActionType.UNKNOWN, () -> configs.getInstanceAutoGovernanceConfiguration(key)).modelsConfig));

        // a project's own configuration overrides the default for its items
        ProjectAutoGovernanceConfiguration cfg = ProjectAutoGovernanceConfiguration.build(project,
                config(AutoGovernanceAction.HIDE, null), config(AutoGovernanceAction.GOVERN, GOVERN_MODEL), config(AutoGovernanceAction.GOVERN, GOVERN_MODEL_VERSION));
        as(ActionType.ARTIFACT_AUTOGOVERNANCE_CONFIG_UPDATE, () -> configs.upsertConfigurationForArtifact(key, cfg));
        // The type tag of the resolved parent shows which level supplied the configuration:
        // "project" here, "instance" after the delete.
        assertEquals("project", JSON.getType(as(ActionType.UNKNOWN,
                () -> configs.getAutoGovernanceConfigurationWithResolvedParent(key, model)).resolvedParentArtifactAutoGovernanceConfiguration));
        EffectiveGovernanceSettings.ModelSettings eff = (EffectiveGovernanceSettings.ModelSettings) as(ActionType.UNKNOWN,
                () -> configs.getEffectiveConfigurationForArtifact(key, model));
        assertEquals(AutoGovernanceEffectiveAction.GOVERN, eff.action);
        assertEquals(GOVERN_MODEL, eff.blueprintVersionId);

        // governing the project runs auto-governance down to the model versions
        GovernanceResultContainer result = as(ActionType.GOVERN_ARTIFACT, () -> s.bean(IGovernanceCoordinatorService.class)
                .manualGovern(key, project, InputGovernanceSettings.ProjectSettings.build(AutoGovernanceEffectiveAction.GOVERN, GOVERN_PROJECT, null)));
        String governingModel = (String) field(model, "governed_by");
        assertNotNull(governingModel, JSON.json(result));
        String governingVersion = (String) field(version, "governed_by");
        assertNotNull(governingVersion, JSON.json(result));
        assertEquals(governingModel, artifact(governingVersion).fields.get("govern_model"));
        assertNull(field(bundle, "governed_by"), "bundles are hidden, not governed, in this project");

        // a new version synced later is governed by a run triggered on the project, through the queue
        syncProject("AUTO", "\"bundles\": [{\"bundleId\": \"ab1\"}],"
                + " \"savedModels\": [{\"savedModelId\": \"am1\", \"name\": \"AM1\", \"savedModelVersions\": ["
                + "{\"type\": \"prediction\", \"fullModelVersionId\": \"am1-v1\", \"name\": \"AV1\"}, {\"type\": \"prediction\", \"fullModelVersionId\": \"am1-v2\", \"name\": \"AV2\"}]}]");
        String version2 = id("daltetra_saved_model_version", "full_model_version_id", "am1-v2");
        // The sync alone does not govern the new version; the triggered run does.
        assertNull(field(version2, "governed_by"));
        as(ActionType.ARTIFACT_AUTOGOVERNANCE_TRIGGER, () -> {
            s.bean(IGovernanceQueueCoordinatorService.class).triggerArtifactGovernanceRun(key, project);
            return null;
        });
        // The run goes through a queue and finishes later, hence the polling.
        assertNotNull(waitFor(() -> (String) field(version2, "governed_by")), "the queue governed the new version");

        // deleting the project's configuration falls back to the instance default
        as(ActionType.ARTIFACT_AUTOGOVERNANCE_CONFIG_DELETE, () -> {
            configs.deleteConfigurationForArtifact(key, project);
            return null;
        });
        assertEquals("instance", JSON.getType(as(ActionType.UNKNOWN,
                () -> configs.getAutoGovernanceConfigurationWithResolvedParent(key, model)).resolvedParentArtifactAutoGovernanceConfiguration));

        // the UI's save of the instance default refuses a missing or unknown configuration and keeps the stored one
        String stored = JSON.json(def);
        // An empty object is a missing configuration and is refused with 400.
        assertEquals(400, env.put("/dip/api/admin/autogovernance-config/save", "defaultAutoGovernanceConfiguration", "{}").statusCode());
        DefaultAutoGovernanceConfiguration unknown = JSON.parse(stored, DefaultAutoGovernanceConfiguration.class);
        // An unknown version of a real blueprint, to hit the existence check.
        unknown.instanceAutoGovernanceConfiguration.bundlesConfig.blueprintVersionId = BlueprintVersionId.build("bp.system.govern_bundle", "bv.nope");
        HttpResponse<String> refused = env.put("/dip/api/admin/autogovernance-config/save", "defaultAutoGovernanceConfiguration", JSON.json(unknown));
        assertEquals(400, refused.statusCode());
        // Matched word for word against the server's message.
        assertTrue(refused.body().contains("does not exists"), refused.body());
        assertEquals(stored, JSON.json(as(ActionType.UNKNOWN, () -> admin.getInstanceDefaultAutoGovernConfiguration(key))));

        // script mode: the script is saved in the instance default and runs in Python
        DefaultAutoGovernanceConfiguration withScript = DefaultAutoGovernanceConfiguration.build(def.instanceAutoGovernanceConfiguration,
                "from govern.core.autogovernance_handler import get_autogovernance_handler\n"
                        + "h = get_autogovernance_handler()\n"
                        + "print('deciding on', h.enrichedArtifact.artifact.name)\n"
                        + "h.script_output.action = 'HIDE' if h.enrichedArtifact.artifact.name == 'ab1' else 'DO_NOTHING'\n");
        as(ActionType.INSTANCE_AUTOGOVERNANCE_CONFIG_UPDATE, () -> admin.upsertInstanceDefaultAutoGovernConfiguration(key, withScript));
        assertEquals(withScript.script, as(ActionType.UNKNOWN, () -> admin.getInstanceDefaultAutoGovernConfiguration(key)).script);
        IAutoGovernanceScriptService script = s.bean(IAutoGovernanceScriptService.class);
        // With the licence flag false the script is not run, so even ab1 gets DO_NOTHING.
        assertEquals(AutoGovernanceEffectiveAction.DO_NOTHING,
                as(ActionType.UNKNOWN, () -> script.runScriptOnArtifactIfAdvancedLicense(enriched(bundle), false)).action, "without the licence feature the script is skipped");
        assertEquals(AutoGovernanceEffectiveAction.HIDE, as(ActionType.UNKNOWN, () -> script.runScriptOnArtifactIfAdvancedLicense(enriched(bundle), true)).action);
        // The model is named AM1, so the script's else branch applies.
        assertEquals(AutoGovernanceEffectiveAction.DO_NOTHING, as(ActionType.UNKNOWN, () -> script.runScriptOnArtifactIfAdvancedLicense(enriched(model), true)).action);

        // the instance-wide run is only checked for admin rights: the server takes it from alice,
        // and its queue governs a new bundle by the instance default (bundles governed); the
        // hidden one stays hidden
        syncProject("AUTO", "\"bundles\": [{\"bundleId\": \"ab1\"}, {\"bundleId\": \"ab2\"}],"
                + " \"savedModels\": [{\"savedModelId\": \"am1\", \"name\": \"AM1\", \"savedModelVersions\": ["
                + "{\"type\": \"prediction\", \"fullModelVersionId\": \"am1-v1\", \"name\": \"AV1\"}, {\"type\": \"prediction\", \"fullModelVersionId\": \"am1-v2\", \"name\": \"AV2\"}]}]");
        String bundle2 = id("daltetra_bundle", "bundle_id", "ab2");
        // Unlike the other admin endpoints, this one answers 200 to alice.
        assertEquals(200, env.post("/dip/api/admin/autogovernance-config/trigger-run").statusCode());
        // With the project configuration deleted, ab2 falls under the instance default, which
        // governs bundles.
        assertNotNull(waitFor(() -> (String) field(bundle2, "governed_by")), "the instance run governed the new bundle");
        // ab1 was hidden by the project configuration earlier and is still not governed after the
        // instance run.
        assertNull(field(bundle, "governed_by"));
    }

    /**
     * HIDE takes a null blueprint version. The action is set after build, since build takes only
     * the status and blueprint version.
     */
    private static AutoGovernanceConfiguration config(AutoGovernanceAction action, BlueprintVersionId bpv) {
        AutoGovernanceConfiguration c = AutoGovernanceConfiguration.build(AutoGovernanceStatus.ENABLED, bpv);
        c.action = action;
        return c;
    }

    // ---- instance and artifact actions ----

    @Test
    @Order(1)
    void instanceAndArtifactActionsRunInPythonAndLeaveLogs() throws Exception {
        assertEquals(200, env.login("alice", "secret").statusCode());
        assertRefused(env.get("/dip/api/actions/list"));

        InstanceAction action = new InstanceAction();
        action.name = "Hello";
        action.script = "from govern.core.action_handler import get_action_handler\n"
                + "h = get_action_handler()\n"
                + "print('hello from the action')\n"
                + "h.message = 'ran %s for %s' % (h.actionId, h.params['who'])\n";
        IAdminActionService admin = s.bean(IAdminActionService.class);
        // The licence check refuses creation before anything is stored.
        Exception refused = assertThrows(LicenseLimitException.class, () -> as(ActionType.UNKNOWN, () -> admin.createInstanceAction(key, action, "hello")));
        assertTrue(refused.getMessage().contains("Action Designer"), refused.getMessage());

        // behind the gate: what createInstanceAction runs after its licence check
        s.tx(ActionType.UNKNOWN, key, () -> {
            action.id = "ia.hello";
            s.bean(IInstanceActionValidationService.class).validateInstanceAction(action);
            return s.bean(IInstanceActionsDataService.class).createInstanceAction(action);
        });
        InstanceAction invalid = new InstanceAction();
        invalid.id = "ia.broken";
        // An empty name fails validation.
        invalid.name = "";
        assertThrows(ValidationException.class, () -> s.bean(IInstanceActionValidationService.class).validateInstanceAction(invalid));
        IActionService actions = s.bean(IActionService.class);
        List<InstanceAction> listed = as(ActionType.UNKNOWN, () -> actions.listInstanceActions(key));
        // Exactly one action is expected, so no other test may create instance actions.
        assertEquals(List.of("ia.hello"), listed.stream().map(a -> a.id).toList());
        assertEquals(action.script, listed.get(0).script, "the admin key sees scripts");
        JsonObject params = new JsonObject();
        params.addProperty("who", "bob");
        // The script builds its message from the action id and params["who"].
        assertEquals("ran ia.hello for bob", as(ActionType.UNKNOWN, () -> actions.runInstanceAction(key, "ia.hello", params)).message);

        // its log, read through the server's logs endpoints
        String logs = env.get("/dip/api/admin/python-script-logs/list").body();
        // An instance action logs to actions/<action id>.log. The logs endpoints are read with
        // alice's session and answer her.
        assertTrue(logs.contains("actions/ia.hello.log"), logs);
        String content = env.get("/dip/api/admin/python-script-logs/get-content?name=actions/ia.hello.log").body();
        assertTrue(content.contains("hello from the action"), content);

        // save (after its licence check) and delete
        action.name = "Hello again";
        // Saved straight through the data service, skipping the licence check of the admin save.
        s.tx(ActionType.UNKNOWN, key, () -> s.bean(IInstanceActionsDataService.class).saveInstanceAction(action));
        assertEquals("Hello again", as(ActionType.UNKNOWN, () -> actions.listInstanceActions(key)).get(0).name);
        as(ActionType.UNKNOWN, () -> {
            admin.deleteInstanceAction(key, "ia.hello");
            return null;
        });
        assertTrue(as(ActionType.UNKNOWN, () -> actions.listInstanceActions(key)).isEmpty());
        // A deleted action can no longer be run; asking for it is a validation error.
        assertThrows(ValidationException.class, () -> as(ActionType.UNKNOWN, () -> actions.runInstanceAction(key, "ia.hello", params)));

        // an artifact action declared in a blueprint version (made as the designer's service makes it after its licence check)
        IAdminBlueprintsService bps = s.bean(IAdminBlueprintsService.class);
        AuthCtx alice = s.user("alice");
        Blueprint b = JSON.parse("{\"name\": \"Loan\", \"icon\": \"x\", \"color\": \"#000000\"}", Blueprint.class);
        s.step(ActionType.BLUEPRINT_CREATE, alice, bps, "performBlueprintCreation", b, "loan");
        // The blueprint key "loan" becomes the id "bp.loan", and the version "v1" becomes "bv.v1",
        // as the artifact below and the log name use them.
        BlueprintVersion v = s.step(ActionType.BLUEPRINT_VERSION_CREATE, alice, bps, "prepareBlueprintVersionForCreation", "bp.loan", "v1", "V1", null, null);
        s.step(ActionType.BLUEPRINT_VERSION_CREATE, alice, bps, "performBlueprintVersionCreation", v, null);
        BlueprintVersion content1 = JSON.parse("""
                {"name": "V1", "fieldDefinitions": {"amount": {"label": "Amount", "fieldType": "NUMBER", "sourceType": "STORE"}},
                 "workflowDefinition": {"stepDefinitions": []},
                 "actions": {"double": {"name": "Double", "script": "from govern.core.artifact_action_handler import get_artifact_action_handler\\nh = get_artifact_action_handler()\\nprint('doubling')\\nh.message = '%s:%s' % (h.enrichedArtifact.artifact.name, h.enrichedArtifact.artifact.fields['amount'] * h.params['factor'])\\n"}},
                 "uiDefinition": {"views": {}, "uiStepDefinitions": {}}}
                """, BlueprintVersion.class);
        // The content takes the created version's id so that the save writes to that version.
        content1.id = v.id;
        s.step(ActionType.BLUEPRINT_VERSION_SAVE, alice, bps, "performBlueprintVersionSave", content1, false);
        // The version is made ACTIVE before the loan artifact is created with it.
        s.step(ActionType.BLUEPRINT_VERSION_STATUS_UPDATE, alice, bps, "performBlueprintVersionStatusUpdate", v.id, BlueprintVersionStatus.ACTIVE);
        Artifact loan = JSON.parse("{\"blueprintVersionId\": {\"blueprintId\": \"bp.loan\", \"versionId\": \"bv.v1\"}, \"name\": \"Loan 1\", \"fields\": {\"amount\": 21}}", Artifact.class);
        String loanId = as(ActionType.ARTIFACT_CREATE, () -> s.bean(IArtifactsService.class).createArtifact(key, loan)).artifactId;
        JsonObject factor = new JsonObject();
        factor.addProperty("factor", 2);
        // amount 21 times factor 2 reaches the script as a float, so the message reads "Loan
        // 1:42.0".
        assertEquals("Loan 1:42.0", as(ActionType.UNKNOWN, () -> actions.runArtifactAction(key, loanId, "double", factor)).message);
        // An action the blueprint version does not declare is a validation error.
        assertThrows(ValidationException.class, () -> as(ActionType.UNKNOWN, () -> actions.runArtifactAction(key, loanId, "triple", factor)));
        // An artifact action logs to artifact-actions/<blueprint>__<version>__<action>.log, here
        // bp.loan__bv.v1__double.log.
        assertTrue(env.get("/dip/api/admin/python-script-logs/get-content?name=artifact-actions/bp.loan__bv.v1__double.log").body().contains("doubling"));
    }

    // ---- faults in the governance decisions ----

    @Test
    @Order(1)
    void governanceDecisionsFollowParentsVisibilityAndLicence() throws Exception {
        // rm has a prediction version and an agent version; hm is hidden later with its one
        // version under it.
        syncProject("RULES", "\"savedModels\": [{\"savedModelId\": \"rm\", \"name\": \"RM\", \"savedModelVersions\": ["
                + "{\"type\": \"prediction\", \"fullModelVersionId\": \"rm-v1\", \"name\": \"RV1\"}, {\"type\": \"agent\", \"fullModelVersionId\": \"rm-ag\", \"name\": \"RAG\"}]},"
                + " {\"savedModelId\": \"hm\", \"name\": \"HM\", \"savedModelVersions\": [{\"type\": \"prediction\", \"fullModelVersionId\": \"hm-v1\", \"name\": \"HV1\"}]}]");
        String project = id("daltetra_project", "project_key", "RULES");
        String model = id("daltetra_saved_model", "saved_model_id", "rm");
        String version = id("daltetra_saved_model_version", "full_model_version_id", "rm-v1");
        String agent = id("daltetra_saved_model_version", "full_model_version_id", "rm-ag");
        String hiddenModel = id("daltetra_saved_model", "saved_model_id", "hm");
        String underHidden = id("daltetra_saved_model_version", "full_model_version_id", "hm-v1");
        IGovernanceExecutorService executor = s.bean(IGovernanceExecutorService.class);
        InputGovernanceSettings governVersion = InputGovernanceSettings.ModelVersionSettings.build(AutoGovernanceEffectiveAction.GOVERN, GOVERN_MODEL_VERSION);
        InputGovernanceSettings governModel = InputGovernanceSettings.ModelSettings.build(AutoGovernanceEffectiveAction.GOVERN, GOVERN_MODEL);

        // a version is not governed while its model and project are not
        assertEquals(GovernanceResult.GovernanceResultStatusReason.PARENT_NOT_GOVERNED, apply(executor, version, governVersion, true).reason);
        assertNull(field(version, "governed_by"));

        // The project is governed directly through the executor, without the auto-governance run
        // that manualGovern triggers. Its children therefore stay ungoverned until applied one by
        // one.
        s.tx(ActionType.GOVERN_ARTIFACT, key, () -> executor.applyGovernanceSettingsToArtifact(project,
                InputGovernanceSettings.ProjectSettings.build(AutoGovernanceEffectiveAction.GOVERN, GOVERN_PROJECT, null), false));
        GovernanceResult m = apply(executor, model, governModel, false);
        assertEquals(GovernanceResult.GovernanceResultStatus.GOVERNED, m.status);
        assertEquals(field(project, "governed_by"), artifact(m.governArtifactId).fields.get("govern_project"));

        // governed once only; HIDE never hides a governed item
        assertEquals(GovernanceResult.GovernanceResultStatusReason.ALREADY_GOVERNED, apply(executor, model, governModel, false).reason);
        assertEquals(GovernanceResult.GovernanceResultStatusReason.ALREADY_GOVERNED,
                apply(executor, model, InputGovernanceSettings.ModelSettings.build(AutoGovernanceEffectiveAction.HIDE, null), false).reason);
        // Passes whether the field is unset or false.
        assertFalse(Boolean.TRUE.equals(field(model, "hidden_in_governable_items_table")));

        // an agent version needs the Blueprint Designer licence feature; a prediction version does not
        assertEquals(GovernanceResult.GovernanceResultStatusReason.LICENSE_RESTRICTION, apply(executor, agent, governVersion, false).reason);
        assertNull(field(agent, "governed_by"));
        GovernanceResult v = apply(executor, version, governVersion, false);
        assertEquals(GovernanceResult.GovernanceResultStatus.GOVERNED, v.status);
        assertEquals(m.governArtifactId, artifact(v.governArtifactId).fields.get("govern_model"));

        // under a hidden parent an item is hidden, whatever is asked; governing a hidden item shows it again
        as(ActionType.GOVERN_MULTIPLE_VISIBILITIES_UPDATE, () -> s.bean(IGovernanceHideService.class).setArtifactVisibilities(key, List.of(hiddenModel), true));
        // The licence flag is on, yet the hidden parent still decides: the version is hidden and
        // left ungoverned.
        GovernanceResult underHiddenResult = apply(executor, underHidden, governVersion, true);
        assertEquals(GovernanceResult.GovernanceResultStatusReason.PARENT_HIDDEN, underHiddenResult.reason);
        assertEquals(true, field(underHidden, "hidden_in_governable_items_table"));
        assertNull(field(underHidden, "governed_by"));
        // Governing the hidden model clears its hidden flag.
        assertEquals(GovernanceResult.GovernanceResultStatus.GOVERNED, apply(executor, hiddenModel, governModel, false).status);
        assertEquals(false, field(hiddenModel, "hidden_in_governable_items_table"));
    }

    /**
     * Each call runs in its own transaction, so the field reads that follow see its result.
     */
    private static GovernanceResult apply(IGovernanceExecutorService executor, String id, InputGovernanceSettings settings, boolean advanced) throws Exception {
        return s.tx(ActionType.GOVERN_ARTIFACT, key, () -> executor.applyGovernanceSettingsToArtifact(id, settings, advanced));
    }

    /**
     * Turns id's AssertionError into null, so waitFor can poll for an item a sync job has not
     * stored yet.
     */
    private static String idOrNull(String blueprint, String field, String value) throws Exception {
        try {
            return id(blueprint, field, value);
        } catch (AssertionError e) {
            return null;
        }
    }

    /** Polls until the value is there (10 s at most). */
    private static String waitFor(Callable<String> value) throws Exception {
        // Polls every 200 ms for at most 10 s. On timeout it returns null and leaves the failure
        // to the caller's assertion.
        long end = System.currentTimeMillis() + 10_000;
        String v = value.call();
        while (v == null && System.currentTimeMillis() < end) {
            Thread.sleep(200);
            v = value.call();
        }
        return v;
    }
}
