package com.daltetra.gh.core;

import static com.daltetra.gh.testsupport.GovernTestEnv.check;
import static com.daltetra.gh.testsupport.GovernTestEnv.okObject;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.daltetra.dip.utils.JSON;
import com.daltetra.dss_gh.api.models.identifiers.DSSAPIDeployerDeploymentIdentifier;
import com.daltetra.dss_gh.api.models.identifiers.DSSAPIDeployerInfraIdentifier;
import com.daltetra.dss_gh.api.models.identifiers.DSSBundleIdentifier;
import com.daltetra.dss_gh.api.models.identifiers.DSSDatasetIdentifier;
import com.daltetra.dss_gh.api.models.identifiers.DSSItemIdentifierList;
import com.daltetra.dss_gh.api.models.identifiers.DSSProjectDeployerDeploymentIdentifier;
import com.daltetra.dss_gh.api.models.identifiers.DSSProjectDeployerInfraIdentifier;
import com.daltetra.dss_gh.api.models.identifiers.DSSProjectIdentifier;
import com.daltetra.dss_gh.api.models.identifiers.DSSSavedModelVersionIdentifier;
import com.daltetra.dss_gh.api.models.metrics.DSSCustomMetric;
import com.daltetra.dss_gh.api.models.metrics.DSSMetricDatapoint;
import com.daltetra.dss_gh.api.models.metrics.DSSSavedModelVersionEvaluationMetricDatapoints;
import com.daltetra.dss_gh.api.models.metrics.DSSSavedModelVersionEvaluationMetrics;
import com.daltetra.dss_gh.api.models.sync.DSSAPIDeployerDeployment;
import com.daltetra.dss_gh.api.models.sync.DSSAPIDeployerInfra;
import com.daltetra.dss_gh.api.models.sync.DSSAgentSavedModelVersion;
import com.daltetra.dss_gh.api.models.sync.DSSBundle;
import com.daltetra.dss_gh.api.models.sync.DSSDataset;
import com.daltetra.dss_gh.api.models.sync.DSSDeployerItems;
import com.daltetra.dss_gh.api.models.sync.DSSPredictionSavedModelVersion;
import com.daltetra.dss_gh.api.models.sync.DSSProject;
import com.daltetra.dss_gh.api.models.sync.DSSProjectDeployerDeployment;
import com.daltetra.dss_gh.api.models.sync.DSSProjectDeployerInfra;
import com.daltetra.dss_gh.api.models.sync.DSSProjectList;
import com.daltetra.dss_gh.api.models.sync.DSSSavedModel;
import com.daltetra.dss_gh.api.models.sync.DSSSavedModelVersion;
import com.daltetra.gh.testsupport.GovernTestEnv;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;

import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A data-science node pushing its projects, deployer items and metrics through the public
 * API, and plugin actions, on the server started as the README says, with DKUINSTALLDIR a
 * folder holding one plugin the test builds. The node is an outside host: the tests post the JSON
 * it would send, built from the sync model classes.
 */
class DSSSyncAndPluginsTest {
    private static GovernTestEnv env;
    private static Path install;
    private static String key;

    @BeforeAll
    static void start() throws Exception {
        env = new GovernTestEnv();
        install = Files.createTempDirectory("govern-install");
        writePlugin(install.resolve("plugins/echo-plugin"));
        env.setInstallDir(install);
        check(env.dku("init-db"));
        check(env.dku("add-user", "-password", "secret", "-admin", "alice"));
        key = env.addAdminApiKey();
        env.startServer();
    }

    @AfterAll
    static void stop() throws Exception {
        if (env != null) env.close();
        if (install != null) {
            try (Stream<Path> s = Files.walk(install)) {
                s.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        }
    }

    /** A plugin as the install dir holds it: an action.json naming a class of a jar under java-lib. */
    private static void writePlugin(Path plugin) throws Exception {
        Path src = Files.createTempDirectory("plugin-src");
        Path java = src.resolve("testplugin/EchoAction.java");
        Files.createDirectories(java.getParent());
        Files.writeString(java, """
                package testplugin;
                import com.google.gson.JsonObject;
                public class EchoAction implements com.daltetra.gh.core.models.plugins.GHPluginAction {
                    public JsonObject runAction(com.daltetra.dip.security.AuthCtx user, String argument, JsonObject params) {
                        JsonObject o = new JsonObject();
                        o.addProperty("caller", user.getIdentifier());
                        o.addProperty("argument", argument);
                        o.add("params", params);
                        return o;
                    }
                }
                """);
        String cp = "target/classes" + File.pathSeparator + Files.readString(Path.of("target/classpath.txt")).trim();
        JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
        assertEquals(0, javac.run(null, null, null, "-cp", cp, "-d", src.toString(), java.toString()));
        Path jar = plugin.resolve("java-lib/lib/echo.jar");
        Files.createDirectories(jar.getParent());
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar))) {
            out.putNextEntry(new JarEntry("testplugin/EchoAction.class"));
            out.write(Files.readAllBytes(src.resolve("testplugin/EchoAction.class")));
            out.closeEntry();
        }
        Path action = plugin.resolve("actions/echo/action.json");
        Files.createDirectories(action.getParent());
        Files.writeString(action, "{\"className\": \"testplugin.EchoAction\"}");
        try (Stream<Path> s = Files.walk(src)) {
            s.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
        }
    }

    // ---- calls as the node makes them ----

    /** Posts a sync body and waits for the future it starts; returns the future's final state. */
    private static JsonObject sync(String path, Object body) throws Exception {
        JsonObject future = okObject(env.publicApi("POST", "/dss/" + path, key, JSON.json(body)));
        String jobId = future.get("jobId").getAsString();
        long end = System.currentTimeMillis() + 60_000;
        while (future.get("alive").getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(100);
            future = okObject(env.publicApi("GET", "/futures/" + jobId, key, null));
        }
        assertFalse(future.get("alive").getAsBoolean(), "sync still running: " + future);
        return future;
    }

    private static void synced(String path, Object body) throws Exception {
        JsonObject f = sync(path, body);
        assertNull(f.get("error"), () -> "sync failed: " + f.get("error"));
    }

    private static String failure(String path, Object body) throws Exception {
        JsonObject f = sync(path, body);
        assertNotNull(f.get("error"), "sync did not fail");
        return f.getAsJsonObject("error").get("message").getAsString();
    }

    /** The artifacts (archived ones too) of a blueprint whose field has the value. */
    private static List<JsonObject> artifacts(String blueprint, String field, String value) throws Exception {
        String q = "{\"artifactFilters\": [{\"type\": \"blueprints\", \"blueprintIds\": [\"bp.system." + blueprint + "\"]}]}";
        List<JsonObject> ret = new ArrayList<>();
        for (JsonElement e : okObject(env.publicApi("POST", "/artifacts/search", key, q)).getAsJsonArray("uiArtifacts")) {
            JsonObject a = e.getAsJsonObject().has("artifact") ? e.getAsJsonObject().getAsJsonObject("artifact") : e.getAsJsonObject();
            JsonElement v = a.getAsJsonObject("fields").get(field);
            if (v != null && v.isJsonPrimitive() && v.getAsString().equals(value)) ret.add(a);
        }
        return ret;
    }

    private static JsonObject artifact(String blueprint, String field, String value) throws Exception {
        List<JsonObject> l = artifacts(blueprint, field, value);
        assertEquals(1, l.size(), blueprint + " " + field + "=" + value + ": " + l);
        return l.get(0);
    }

    private static boolean archived(JsonObject a) {
        return a.getAsJsonObject("status").get("archived").getAsBoolean();
    }

    private static String field(JsonObject a, String f) {
        JsonElement e = a.getAsJsonObject("fields").get(f);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static JsonArray points(String timeSeriesId) throws Exception {
        HttpResponse<String> r = env.publicApi("GET", "/time-series/" + timeSeriesId, key, null);
        assertEquals(200, r.statusCode(), r.body());
        return JsonParser.parseString(r.body()).getAsJsonArray();
    }

    // ---- the node's objects ----

    private static DSSProjectIdentifier projectId(String node, String projectKey) {
        DSSProjectIdentifier id = new DSSProjectIdentifier();
        id.nodeId = node;
        id.projectKey = projectKey;
        return id;
    }

    private static DSSProject project(String node, String projectKey) {
        DSSProject p = new DSSProject();
        p.dssProjectIdentifier = projectId(node, projectKey);
        p.name = "Project " + projectKey;
        p.projectCreationDate = "2024-01-01";
        return p;
    }

    private static DSSDataset dataset(String name) {
        DSSDataset d = new DSSDataset();
        d.datasetName = name;
        d.datasetCreationDate = "2024-01-02";
        return d;
    }

    private static DSSBundle bundle(String id) {
        DSSBundle b = new DSSBundle();
        b.bundleId = id;
        b.bundleCreationDate = "2024-01-03";
        return b;
    }

    private static DSSSavedModel model(String id, DSSSavedModelVersion... versions) {
        DSSSavedModel m = new DSSSavedModel();
        m.savedModelId = id;
        m.name = "Model " + id;
        m.savedModelVersions.addAll(List.of(versions));
        return m;
    }

    private static DSSSavedModelVersionEvaluationMetricDatapoints metric(String metricId, boolean custom, long t, double v) {
        DSSSavedModelVersionEvaluationMetricDatapoints m = new DSSSavedModelVersionEvaluationMetricDatapoints();
        m.metricId = metricId;
        m.isCustom = custom;
        DSSMetricDatapoint p = new DSSMetricDatapoint();
        p.timestamp = t;
        p.value = v;
        m.datapoints.add(p);
        return m;
    }

    /** A prediction version with one custom metric per name, each with one evaluation point at time t. */
    private static DSSPredictionSavedModelVersion prediction(String fullId, long t, String... customMetrics) {
        DSSPredictionSavedModelVersion v = new DSSPredictionSavedModelVersion();
        v.fullModelVersionId = fullId;
        v.name = "Version " + fullId;
        for (String name : customMetrics) {
            DSSCustomMetric c = new DSSCustomMetric();
            c.customMetricName = name;
            c.value = 0.5;
            c.valuestd = 0.1;
            v.customMetrics.add(c);
            v.evaluationMetrics.add(metric(name, true, t, 0.7));
        }
        return v;
    }

    private static DSSSavedModelVersionIdentifier versionId(String node, String projectKey, String model, String fullId) {
        DSSSavedModelVersionIdentifier id = new DSSSavedModelVersionIdentifier();
        id.nodeId = node;
        id.projectKey = projectKey;
        id.savedModelId = model;
        id.fullModelVersionId = fullId;
        return id;
    }

    private static DSSDeployerItems deployer(String node) {
        DSSDeployerItems d = new DSSDeployerItems();
        d.nodeId = node;
        return d;
    }

    private static DSSAPIDeployerInfraIdentifier apiInfraId(String node, String infra) {
        DSSAPIDeployerInfraIdentifier id = new DSSAPIDeployerInfraIdentifier();
        id.nodeId = node;
        id.infraId = infra;
        return id;
    }

    private static DSSAPIDeployerInfra apiInfra(String node, String infra) {
        DSSAPIDeployerInfra i = new DSSAPIDeployerInfra();
        i.dssAPIDeployerInfraIdentifier = apiInfraId(node, infra);
        return i;
    }

    private static DSSAPIDeployerDeployment apiDeployment(String node, String id, String infra, DSSSavedModelVersionIdentifier... versions) {
        DSSAPIDeployerDeployment d = new DSSAPIDeployerDeployment();
        d.dssAPIDeployerDeploymentIdentifier = new DSSAPIDeployerDeploymentIdentifier();
        d.dssAPIDeployerDeploymentIdentifier.nodeId = node;
        d.dssAPIDeployerDeploymentIdentifier.deploymentId = id;
        d.dssAPIDeployerInfraIdentifier = apiInfraId(node, infra);
        d.savedModelVersionIdentifiers.addAll(List.of(versions));
        return d;
    }

    // ---- sync as the node makes it ----

    @Test
    void nodeSyncsProjectsDeployerItemsAndMetrics() throws Exception {
        assertTrue(okObject(env.publicApi("GET", "/dss/status", key, null)).get("isAdmin").getAsBoolean());

        DSSProject p = project("design", "CHURN");
        p.datasets.add(dataset("customers"));
        p.bundles.add(bundle("v1"));
        p.savedModels.add(model("sm1", prediction("sm1-v1", 1_000, "lift")));
        synced("project/full-sync", p);

        String projectArtifact = artifact("daltetra_project", "project_key", "CHURN").get("id").getAsString();
        JsonObject ds = artifact("daltetra_dataset", "dataset_name", "customers");
        assertEquals(projectArtifact, field(ds, "daltetra_project"));
        JsonObject sm = artifact("daltetra_saved_model", "saved_model_id", "sm1");
        assertEquals(projectArtifact, field(sm, "daltetra_project"));
        JsonObject smv = artifact("daltetra_saved_model_version", "full_model_version_id", "sm1-v1");
        assertEquals(sm.get("id").getAsString(), field(smv, "daltetra_saved_model"));
        assertEquals("bv.system.prediction", smv.getAsJsonObject("blueprintVersionId").get("versionId").getAsString());
        String series = smv.getAsJsonObject("fields").getAsJsonArray("custom_metric_evaluation_values").get(0).getAsString();
        assertEquals(1, points(series).size());

        // a partial sync adds a dataset; evaluation metrics come on their own
        DSSProject partial = project("design", "CHURN");
        partial.datasets.add(dataset("orders"));
        synced("project/partial-sync", partial);
        assertFalse(archived(artifact("daltetra_dataset", "dataset_name", "orders")));
        DSSSavedModelVersionEvaluationMetrics em = new DSSSavedModelVersionEvaluationMetrics();
        em.dssSavedModelVersionIdentifier = versionId("design", "CHURN", "sm1", "sm1-v1");
        em.evaluationMetrics.add(metric("lift", true, 2_000, 0.8));
        synced("saved-model-version/evaluation-metrics/partial-sync", em);
        assertEquals(2, points(series).size());

        // deployer items link to their infrastructure and to the synced model version and bundle
        DSSDeployerItems dep = deployer("deployer");
        dep.apiInfras.add(apiInfra("deployer", "prod-api"));
        dep.apiDeployments.add(apiDeployment("deployer", "churn-api", "prod-api", versionId("design", "CHURN", "sm1", "sm1-v1")));
        DSSProjectDeployerInfra pi = new DSSProjectDeployerInfra();
        pi.dssProjectDeployerInfraIdentifier = new DSSProjectDeployerInfraIdentifier();
        pi.dssProjectDeployerInfraIdentifier.nodeId = "deployer";
        pi.dssProjectDeployerInfraIdentifier.infraId = "prod-automation";
        dep.projectInfras.add(pi);
        synced("deployer/full-sync", dep);
        JsonObject deployment = artifact("api_deployer_deployment", "deployment_id", "churn-api");
        assertEquals(artifact("api_deployer_infrastructure", "infrastructure_id", "prod-api").get("id").getAsString(), field(deployment, "infrastructure"));
        assertEquals(smv.get("id").getAsString(), deployment.getAsJsonObject("fields").getAsJsonArray("daltetra_saved_model_versions").get(0).getAsString());
        DSSProjectDeployerDeployment pd = new DSSProjectDeployerDeployment();
        pd.dssProjectDeployerDeploymentIdentifier = new DSSProjectDeployerDeploymentIdentifier();
        pd.dssProjectDeployerDeploymentIdentifier.nodeId = "deployer";
        pd.dssProjectDeployerDeploymentIdentifier.deploymentId = "churn-batch";
        pd.dssProjectDeployerInfraIdentifier = pi.dssProjectDeployerInfraIdentifier;
        pd.bundleIdentifier = new DSSBundleIdentifier();
        pd.bundleIdentifier.nodeId = "design";
        pd.bundleIdentifier.projectKey = "CHURN";
        pd.bundleIdentifier.bundleId = "v1";
        DSSDeployerItems partialDep = deployer("deployer");
        partialDep.projectInfras.add(pi);
        partialDep.projectDeployments.add(pd);
        synced("deployer/partial-sync", partialDep);
        assertEquals(artifact("daltetra_bundle", "bundle_id", "v1").get("id").getAsString(),
                field(artifact("project_deployer_deployment", "deployment_id", "churn-batch"), "daltetra_bundle"));
        assertFalse(archived(deployment), "a partial deployer sync keeps the items it does not name");

        // governance status as the node reads it back
        DSSItemIdentifierList ids = new DSSItemIdentifierList();
        ids.dssItemItentifiers.add(projectId("design", "CHURN"));
        ids.dssItemItentifiers.add(projectId("design", "UNKNOWN"));
        JsonArray statuses = okObject(env.publicApi("POST", "/dss/governance-status", key, JSON.json(ids))).getAsJsonArray("dssItemGovernanceStatuses");
        JsonObject known = statuses.get(0).getAsJsonObject().getAsJsonObject("governanceStatus");
        assertTrue(known.get("synced").getAsBoolean());
        assertFalse(known.get("governed").getAsBoolean());
        assertEquals(projectArtifact, known.get("governArtifactId").getAsString());
        assertFalse(statuses.get(1).getAsJsonObject().getAsJsonObject("governanceStatus").get("synced").getAsBoolean());

        // deletions archive
        DSSDatasetIdentifier orders = new DSSDatasetIdentifier();
        orders.nodeId = "design";
        orders.projectKey = "CHURN";
        orders.datasetName = "orders";
        synced("delete", orders);
        assertTrue(archived(artifact("daltetra_dataset", "dataset_name", "orders")));
        assertFalse(archived(artifact("daltetra_dataset", "dataset_name", "customers")));
        DSSAPIDeployerDeploymentIdentifier churnApi = new DSSAPIDeployerDeploymentIdentifier();
        churnApi.nodeId = "deployer";
        churnApi.deploymentId = "churn-api";
        synced("delete-deployer", churnApi);
        assertTrue(archived(artifact("api_deployer_deployment", "deployment_id", "churn-api")));
        assertTrue(failure("delete-deployer", orders).contains("Unexpected identifier"), "a project item is no deployer item");

        synced("project/full-sync", project("design", "OLD"));
        DSSProjectList list = new DSSProjectList();
        list.nodeId = "design";
        list.projects.add(projectId("design", "CHURN"));
        synced("project-list/delete-diff", list);
        assertTrue(archived(artifact("daltetra_project", "project_key", "OLD")));
        assertFalse(archived(artifact("daltetra_project", "project_key", "CHURN")));
    }

    // ---- faults in the sync diff solving ----

    @Test
    void fullSyncArchivesWhatTheNodeNoLongerHasAndPartialSyncKeepsIt() throws Exception {
        DSSProject p = project("design", "DIFF");
        p.datasets.add(dataset("a"));
        p.datasets.add(dataset("b"));
        p.bundles.add(bundle("b1"));
        synced("project/full-sync", p);
        String a = artifact("daltetra_dataset", "dataset_name", "a").get("id").getAsString();

        // a partial sync without b and the bundle keeps them, and updates what changed
        DSSProject partial = project("design", "DIFF");
        partial.name = "Renamed";
        partial.datasets.add(dataset("a"));
        partial.datasets.get(0).datasetCreationDate = "2025-05-05";
        synced("project/partial-sync", partial);
        JsonObject project = artifact("daltetra_project", "project_key", "DIFF");
        assertEquals("Renamed", project.get("name").getAsString());
        JsonObject updated = artifact("daltetra_dataset", "dataset_name", "a");
        assertEquals(a, updated.get("id").getAsString(), "an existing item is updated in place, not created again");
        assertEquals("2025-05-05", field(updated, "creation_date"));
        assertFalse(archived(artifact("daltetra_dataset", "dataset_name", "b")));
        assertFalse(archived(artifact("daltetra_bundle", "bundle_id", "b1")));

        // a full sync without them archives them (and drops their references); the project stays
        synced("project/full-sync", partial);
        JsonObject b = artifact("daltetra_dataset", "dataset_name", "b");
        assertTrue(archived(b));
        assertNull(field(b, "daltetra_project"));
        assertTrue(archived(artifact("daltetra_bundle", "bundle_id", "b1")));
        assertFalse(archived(artifact("daltetra_dataset", "dataset_name", "a")));
        assertFalse(archived(artifact("daltetra_project", "project_key", "DIFF")));
        assertEquals(project.get("id").getAsString(), field(artifact("daltetra_dataset", "dataset_name", "a"), "daltetra_project"));

        // items are matched per project: the same dataset name in another project is another item
        DSSProject other = project("design", "DIFF2");
        other.datasets.add(dataset("a"));
        synced("project/full-sync", other);
        assertEquals(2, artifacts("daltetra_dataset", "dataset_name", "a").size());
        assertFalse(archived(artifact("daltetra_dataset", "daltetra_project", project.get("id").getAsString())));

        // the project-list diff only looks at the node it is given
        synced("project/full-sync", project("other-node", "DIFF"));
        DSSProjectList list = new DSSProjectList();
        list.nodeId = "other-node";
        synced("project-list/delete-diff", list);
        List<JsonObject> diffProjects = artifacts("daltetra_project", "project_key", "DIFF");
        assertEquals(2, diffProjects.size());
        for (JsonObject d : diffProjects) {
            assertEquals("other-node".equals(field(d, "node_id")), archived(d), d.toString());
        }
    }

    @Test
    void savedModelVersionsKeepTheirKindAndMetricSeriesFollowTheSync() throws Exception {
        DSSAgentSavedModelVersion agent = new DSSAgentSavedModelVersion();
        agent.fullModelVersionId = "ag-v1";
        agent.name = "Agent v1";
        agent.details = Map.of("llm_id", "llm-1");
        DSSProject p = project("design", "METRICS");
        p.savedModels.add(model("m", prediction("m-v1", 1_000, "lift", "gain")));
        p.savedModels.add(model("ag", agent));
        synced("project/full-sync", p);

        JsonObject ag = artifact("daltetra_saved_model_version", "full_model_version_id", "ag-v1");
        assertEquals("bv.system.agent", ag.getAsJsonObject("blueprintVersionId").get("versionId").getAsString());
        assertEquals("llm-1", field(ag, "llm_id"));
        JsonArray series = artifact("daltetra_saved_model_version", "full_model_version_id", "m-v1")
                .getAsJsonObject("fields").getAsJsonArray("custom_metric_evaluation_values");
        assertEquals(2, series.size());
        String lift = series.get(0).getAsString();
        String gain = series.get(1).getAsString();
        assertNotEquals(lift, gain);

        // metrics of an unknown version are refused, nothing is created
        DSSSavedModelVersionEvaluationMetrics unknown = new DSSSavedModelVersionEvaluationMetrics();
        unknown.dssSavedModelVersionIdentifier = versionId("design", "METRICS", "m", "m-v9");
        unknown.evaluationMetrics.add(metric("lift", true, 5_000, 0.1));
        assertTrue(failure("saved-model-version/evaluation-metrics/partial-sync", unknown).contains("Can't find an artifact"));

        // a partial sync adds points; a full sync replaces them, and the series of a dropped metric goes
        synced("project/partial-sync", withVersion(p, prediction("m-v1", 2_000, "lift", "gain")));
        assertEquals(2, points(lift).size());
        assertEquals(2, points(gain).size());
        synced("project/full-sync", withVersion(p, prediction("m-v1", 3_000, "lift")));
        JsonArray liftPoints = points(lift);
        assertEquals(1, liftPoints.size(), liftPoints.toString());
        assertEquals(3_000, liftPoints.get(0).getAsJsonObject().get("timestamp").getAsLong());
        JsonArray after = artifact("daltetra_saved_model_version", "full_model_version_id", "m-v1")
                .getAsJsonObject("fields").getAsJsonArray("custom_metric_evaluation_values");
        assertEquals(1, after.size());
        assertEquals(lift, after.get(0).getAsString());
        assertEquals(0, points(gain).size(), "the dropped metric's series is emptied");
    }

    private static DSSProject withVersion(DSSProject p, DSSSavedModelVersion v) {
        DSSProject q = project(p.dssProjectIdentifier.nodeId, p.dssProjectIdentifier.projectKey);
        q.savedModels.add(model("m", v));
        q.savedModels.add(p.savedModels.get(1));
        return q;
    }

    @Test
    void deployerSyncIsAllOrNothingAndMatchesItemsPerKind() throws Exception {
        // a deployment whose infrastructure is not among the pushed ones fails the whole sync
        DSSDeployerItems bad = deployer("dep2");
        bad.apiInfras.add(apiInfra("dep2", "i1"));
        bad.apiDeployments.add(apiDeployment("dep2", "d-ok", "i1"));
        bad.apiDeployments.add(apiDeployment("dep2", "d-bad", "missing"));
        assertTrue(failure("deployer/full-sync", bad).contains("Can't find associated infra missing"));
        assertTrue(artifacts("api_deployer_infrastructure", "infrastructure_id", "i1").isEmpty(), "nothing of a failed sync is kept");
        assertTrue(artifacts("api_deployer_deployment", "deployment_id", "d-ok").isEmpty());

        // an API infra and a project infra with the same id are two items; a full sync archives only what is gone
        DSSDeployerItems good = deployer("dep2");
        good.apiInfras.add(apiInfra("dep2", "same"));
        DSSProjectDeployerInfra pi = new DSSProjectDeployerInfra();
        pi.dssProjectDeployerInfraIdentifier = new DSSProjectDeployerInfraIdentifier();
        pi.dssProjectDeployerInfraIdentifier.nodeId = "dep2";
        pi.dssProjectDeployerInfraIdentifier.infraId = "same";
        good.projectInfras.add(pi);
        good.apiDeployments.add(apiDeployment("dep2", "d1", "same"));
        synced("deployer/full-sync", good);
        assertFalse(archived(artifact("api_deployer_infrastructure", "infrastructure_id", "same")));
        assertFalse(archived(artifact("project_deployer_infrastructure", "infrastructure_id", "same")));
        good.apiDeployments.clear();
        synced("deployer/full-sync", good);
        assertTrue(archived(artifact("api_deployer_deployment", "deployment_id", "d1")));
        assertFalse(archived(artifact("api_deployer_infrastructure", "infrastructure_id", "same")));
    }

    // ---- plugin actions ----

    @Test
    void pluginActionRunsThroughBothEndpoints() throws Exception {
        JsonObject viaKey = okObject(env.publicApi("POST", "/plugins/echo-plugin/actions/echo/run", key, "{\"n\": 1}"));
        assertTrue(viaKey.get("caller").getAsString().startsWith("api:"), viaKey.toString());
        assertFalse(viaKey.has("argument"), "the public endpoint passes no artifact");
        assertEquals(1, viaKey.getAsJsonObject("params").get("n").getAsInt());

        assertEquals(200, env.login("alice", "secret").statusCode());
        HttpResponse<String> ui = env.post("/dip/api/plugins/echo-plugin/actions/echo/run", "artifactId", "ar.42", "params", "{\"n\": 2}");
        JsonObject viaUi = okObject(ui);
        assertEquals("alice", viaUi.get("caller").getAsString());
        assertEquals("ar.42", viaUi.get("argument").getAsString());
        assertEquals(2, viaUi.getAsJsonObject("params").get("n").getAsInt());

        HttpResponse<String> missing = env.publicApi("POST", "/plugins/echo-plugin/actions/nope/run", key, "{}");
        assertNotEquals(200, missing.statusCode());
        assertTrue(missing.body().contains("Action not found: nope"), missing.body());
        assertTrue(env.publicApi("POST", "/plugins/no-plugin/actions/echo/run", key, "{}").body().contains("plugin not found"));
    }
}
