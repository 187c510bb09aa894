package com.daltetra.gh.core;

import static com.daltetra.gh.testsupport.GovernTestEnv.check;
import static com.daltetra.gh.testsupport.GovernTestEnv.ok;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.daltetra.gh.testsupport.GovernTestEnv;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The governance-model jobs through the server started as the README does, each through its UI
 * controller (admin alice, non-admin bob) and its public-API twin (an admin API key). What the
 * "Blueprint Designer" licence feature gates is refused; GovernanceModelServicesTest runs the code
 * behind that gate.
 */
class GovernanceModelApiTest {
    private static final String DESIGNER_REFUSAL = "Your license does not allow you to use the Govern Blueprint Designer";
    private static final String SMV = "{\"blueprintId\": \"bp.system.daltetra_saved_model_version\", \"versionId\": \"bv.system.%s\"}";
    private static GovernTestEnv env;
    private static String key;

    @BeforeAll
    static void start() throws Exception {
        env = new GovernTestEnv();
        check(env.dku("init-db"));
        check(env.dku("add-user", "-password", "secret", "-admin", "alice"));
        check(env.dku("add-user", "-password", "secret", "bob"));
        key = env.addAdminApiKey();
        env.startServer();
        assertEquals(200, env.login("alice", "secret").statusCode());
    }

    @AfterAll
    static void stop() throws Exception {
        if (env != null) env.close();
    }

    /** A UI call of the logged-in user: form parameters, values JSON where the controller takes objects. */
    private static HttpResponse<String> ui(String method, String path, String... keyValues) throws Exception {
        String form = java.util.stream.IntStream.range(0, keyValues.length / 2)
                .mapToObj(i -> keyValues[2 * i] + "=" + URLEncoder.encode(keyValues[2 * i + 1], StandardCharsets.UTF_8)).collect(Collectors.joining("&"));
        boolean query = method.equals("GET") || method.equals("DELETE");
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + env.port + "/dip/api/" + path + (query && !form.isEmpty() ? "?" + form : "")))
                .header("X-XSRF-TOKEN", env.xsrfToken()).header("Content-Type", "application/x-www-form-urlencoded")
                .method(method, query ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(form));
        return env.send(b.build());
    }

    private static HttpResponse<String> api(String method, String path, String json) throws Exception {
        return env.publicApi(method, path, key, json);
    }

    private static void refused(int status, String message, HttpResponse<String> r) {
        assertEquals(status, r.statusCode(), r.body());
        assertTrue(r.body().contains(message), r.body());
    }

    private static String ids(JsonElement list, String... path) {
        return StreamSupport.stream(list.getAsJsonArray().spliterator(), false).map(e -> {
            JsonElement x = e;
            for (String p : path) x = x.getAsJsonObject().get(p);
            return x.getAsString();
        }).sorted().collect(Collectors.joining(","));
    }

    @Test
    void adminBlueprints() throws Exception {
        assertTrue(ids(ok(ui("GET", "admin/blueprints/list")), "blueprint", "id").contains("bp.system.govern_project"));
        assertEquals("Governed project", ok(ui("GET", "admin/blueprints/get", "blueprintId", "bp.system.govern_project")).getAsJsonObject()
                .getAsJsonObject("blueprint").get("name").getAsString());
        JsonObject export = ok(ui("POST", "admin/blueprints/export-with-versions", "blueprintId", "bp.system.govern_project")).getAsJsonObject();
        assertEquals("bv.system.default", export.getAsJsonObject("entity").getAsJsonArray("blueprintVersionsWithOriginVersionId").get(0)
                .getAsJsonObject().getAsJsonObject("blueprintVersion").getAsJsonObject("id").get("versionId").getAsString());
        refused(403, DESIGNER_REFUSAL, ui("POST", "admin/blueprints/create", "blueprint", "{\"name\": \"Loan\"}", "newIdentifier", "loan"));
        refused(403, DESIGNER_REFUSAL, ui("POST", "admin/blueprints/import-with-versions", "toImport", export.toString()));
        refused(403, DESIGNER_REFUSAL, ui("PUT", "admin/blueprints/save", "blueprint", export.getAsJsonObject("entity").get("blueprint").toString()));
        refused(400, "Cannot delete a non-custom blueprint", ui("DELETE", "admin/blueprints/delete", "blueprintId", "bp.system.govern_project"));

        assertTrue(ids(ok(api("GET", "/admin/blueprints", null)), "blueprint", "id").contains("bp.system.daltetra_project"));
        assertEquals("bp.system.user", ok(api("GET", "/admin/blueprint/bp.system.user", null)).getAsJsonObject().getAsJsonObject("blueprint").get("id").getAsString());
        refused(403, DESIGNER_REFUSAL, api("POST", "/admin/blueprints?newIdentifier=loan", "{\"name\": \"Loan\"}"));
        refused(403, DESIGNER_REFUSAL, api("POST", "/admin/blueprint/import-with-versions", export.toString()));
        refused(400, "Blueprint IDs do not match", api("PUT", "/admin/blueprint/bp.system.user", "{\"id\": \"bp.system.group\"}"));
        refused(400, "Cannot delete a non-custom blueprint", api("DELETE", "/admin/blueprint/bp.system.user", null));
    }

    @Test
    void blueprintVersions() throws Exception {
        String bv = String.format(SMV, "agent");
        assertEquals("bv.system.agent,bv.system.augmented,bv.system.clustering,bv.system.default,bv.system.fine_tuning,bv.system.prediction",
                ids(ok(ui("GET", "admin/blueprint-versions/list", "blueprintId", "bp.system.daltetra_saved_model_version")), "blueprintVersion", "id", "versionId"));
        JsonObject version = ok(ui("GET", "admin/blueprint-versions/get", "blueprintVersionId", bv)).getAsJsonObject();
        assertEquals("ACTIVE", version.getAsJsonObject("blueprintVersionTrace").get("status").getAsString());
        assertEquals(0, ok(ui("GET", "admin/blueprint-versions/count-existing-artifacts", "blueprintVersionId", bv)).getAsLong());
        assertFalse(ok(ui("GET", "admin/blueprint-versions/analysis", "blueprintVersionId", bv)).getAsJsonObject().get("error").getAsBoolean());
        JsonObject export = ok(ui("POST", "admin/blueprint-versions/export", "blueprintVersionId", bv)).getAsJsonObject();
        assertEquals("bv.system.agent", export.getAsJsonObject("entity").getAsJsonObject("blueprintVersion").getAsJsonObject("id").get("versionId").getAsString());
        refused(403, DESIGNER_REFUSAL, ui("POST", "admin/blueprint-versions/create", "blueprintId", "bp.system.govern_project", "newIdentifier", "v2", "originVersionId", "bv.system.default"));
        refused(403, DESIGNER_REFUSAL, ui("PUT", "admin/blueprint-versions/save", "blueprintVersion", version.get("blueprintVersion").toString()));
        refused(403, DESIGNER_REFUSAL, ui("PUT", "admin/blueprint-versions/update-status", "blueprintVersionId", bv, "blueprintVersionStatus", "ARCHIVED"));
        refused(403, DESIGNER_REFUSAL, ui("POST", "admin/blueprint-versions/import", "blueprintId", "bp.system.daltetra_saved_model_version", "toImport", export.toString()));
        refused(400, "Cannot delete a non-custom blueprint version", ui("DELETE", "admin/blueprint-versions/delete", "blueprintVersionId", bv));

        assertEquals(1, ok(api("GET", "/admin/blueprint/bp.system.govern_project/versions", null)).getAsJsonArray().size());
        assertEquals("Daltetra Standard", ok(api("GET", "/admin/blueprint/bp.system.govern_project/version/bv.system.default", null))
                .getAsJsonObject().getAsJsonObject("blueprintVersion").get("name").getAsString());
        refused(403, DESIGNER_REFUSAL, api("PUT", "/admin/blueprint/bp.system.govern_project/version/bv.system.default/status", "\"ARCHIVED\""));
        refused(403, DESIGNER_REFUSAL, api("POST", "/admin/blueprint/bp.system.govern_project/versions?newIdentifier=v2", null));
        refused(400, "Cannot delete a non-custom blueprint version", api("DELETE", "/admin/blueprint/bp.system.govern_project/version/bv.system.default", null));
    }

    @Test
    void signoffConfigurations() throws Exception {
        String path = "/admin/blueprint/bp.system.govern_model_version/version/bv.system.default/workflow/step/review/signoff";
        JsonArray listed = ok(api("GET", "/admin/blueprint/bp.system.govern_model_version/version/bv.system.default/signoffs", null)).getAsJsonArray();
        JsonObject review = listed.get(0).getAsJsonObject();
        // the provided configuration has the reviewer role as approver
        assertEquals("{\"type\":\"role\",\"roleId\":\"ro.reviewer\"}", review.getAsJsonArray("approvers").get(0).getAsJsonObject().get("usersContainer").toString());
        assertEquals(review, ok(api("GET", path, null)));
        // changing only who signs off is allowed without the licence feature
        review.add("approvers", JsonParser.parseString("[{\"usersContainer\": {\"type\": \"user\", \"login\": \"bob\"}}]"));
        JsonObject saved = ok(api("PUT", path, review.toString())).getAsJsonObject();
        JsonObject approver = saved.getAsJsonArray("approvers").get(0).getAsJsonObject();
        assertEquals("bob", approver.getAsJsonObject("usersContainer").get("login").getAsString());
        assertTrue(approver.get("addedBy").getAsString().startsWith("api:"), approver.toString());
        JsonObject retitled = saved.deepCopy();
        retitled.addProperty("title", "Other");
        refused(403, DESIGNER_REFUSAL, api("PUT", path, retitled.toString()));
        refused(403, DESIGNER_REFUSAL, api("DELETE", path, null));
        refused(403, DESIGNER_REFUSAL, api("POST", "/admin/blueprint/bp.system.govern_project/version/bv.system.default/workflow/step/exploration/signoff",
                "{\"title\": \"T\", \"approvers\": []}"));

        String bv = "{\"blueprintId\": \"bp.system.govern_model_version\", \"versionId\": \"bv.system.default\"}";
        refused(403, DESIGNER_REFUSAL, ui("PUT", "admin/signoff-configurations/save", "blueprintVersionId", bv, "stepId", "review", "signoffConfiguration", retitled.toString()));
        JsonObject back = saved.deepCopy();
        back.add("approvers", JsonParser.parseString("[{\"usersContainer\": {\"type\": \"role\", \"roleId\": \"ro.reviewer\"}}]"));
        assertEquals("ro.reviewer", ok(ui("PUT", "admin/signoff-configurations/save", "blueprintVersionId", bv, "stepId", "review", "signoffConfiguration", back.toString()))
                .getAsJsonObject().getAsJsonArray("approvers").get(0).getAsJsonObject().getAsJsonObject("usersContainer").get("roleId").getAsString());
        back.remove("id");
        refused(403, DESIGNER_REFUSAL, ui("POST", "admin/signoff-configurations/create", "blueprintVersionId", bv, "stepId", "review", "signoffConfiguration", back.toString()));
        refused(403, DESIGNER_REFUSAL, ui("DELETE", "admin/signoff-configurations/delete", "blueprintVersionId", bv, "stepId", "review"));
    }

    @Test
    void rolesAssignmentsPermissionsAndAudit() throws Exception {
        assertEquals("ro.auditor", ok(ui("POST", "admin/roles/create", "role", "{\"label\": \"Auditor\"}", "newIdentifier", "auditor")).getAsJsonObject().get("id").getAsString());
        assertEquals("Auditor", ok(api("GET", "/admin/role/ro.auditor", null)).getAsJsonObject().get("label").getAsString());
        // a provided role can be renamed
        assertEquals("Item owner", ok(api("PUT", "/admin/role/ro.owner", "{\"id\": \"ro.owner\", \"label\": \"Item owner\"}")).getAsJsonObject().get("label").getAsString());
        assertTrue(ids(ok(ui("GET", "admin/roles/list")), "id").contains("ro.owner"));

        String assignments = "{\"blueprintId\": \"bp.system.govern_project\", \"inheritBlueprintIds\": [], \"inheritArtifactFieldIds\": [],"
                + " \"roleAssignmentsRules\": {\"ro.auditor\": [{\"userContainers\": [{\"type\": \"user\", \"login\": \"bob\"}]}]}}";
        ok(api("PUT", "/admin/blueprint-role-assignments/bp.system.govern_project", assignments));
        assertTrue(ok(ui("GET", "admin/blueprint-role-assignments/get", "blueprintId", "bp.system.govern_project")).toString().contains("\"login\":\"bob\""));
        refused(404, "Role not found: ro.ghost", api("PUT", "/admin/blueprint-role-assignments/bp.system.govern_project", assignments.replace("ro.auditor", "ro.ghost")));

        JsonObject permissions = ok(ui("GET", "admin/blueprint-permissions/get", "blueprintId", "bp.system.govern_project")).getAsJsonObject();
        permissions.getAsJsonObject("rolePermissions").add("ro.auditor", JsonParser.parseString("{\"artifactPermissionsItem\": {\"read\": true, \"write\": true}}"));
        ok(api("PUT", "/admin/blueprint-permissions/bp.system.govern_project", permissions.toString()));
        JsonObject defaults = ok(api("GET", "/admin/blueprint-permissions/default", null)).getAsJsonObject();
        defaults.getAsJsonObject("everyonePermissions").getAsJsonObject("artifactPermissionsItem").addProperty("read", false);
        ok(ui("PUT", "admin/blueprint-permissions/default", "blueprintPermissions", defaults.toString()));
        assertEquals(defaults, ok(ui("GET", "admin/blueprint-permissions/default")));

        JsonObject audit = ok(api("POST", "/admin/roles-audit/level-blueprint", "{\"blueprintId\": \"bp.system.govern_project\", \"authIdentifier\": \"bob\"}")).getAsJsonObject();
        assertEquals("ASSIGNED", audit.getAsJsonObject("rolesAssignmentsAudit").getAsJsonObject("roleAssignmentAudits").getAsJsonObject("ro.auditor").get("roleAssignmentStatus").getAsString());
        assertEquals("CONFIGURED", audit.getAsJsonObject("permissionsAudit").get("usedBlueprintPermissionsType").getAsString());
        ok(api("POST", "/admin/roles-audit/level-blueprint-version", "{\"blueprintVersionId\": {\"blueprintId\": \"bp.system.govern_project\", \"versionId\": \"bv.system.default\"}, \"authIdentifier\": \"bob\"}"));
        refused(400, "authIdentifier required", api("POST", "/admin/roles-audit/level-blueprint", "{\"blueprintId\": \"bp.system.govern_project\"}"));

        // deleting the role takes it out of the rules and permissions that name it
        ok(ui("DELETE", "admin/roles/delete", "roleId", "ro.auditor"));
        assertFalse(ok(api("GET", "/admin/blueprint-role-assignments/bp.system.govern_project", null)).toString().contains("ro.auditor"));
        assertFalse(ok(api("GET", "/admin/blueprint-permissions/bp.system.govern_project", null)).toString().contains("ro.auditor"));
    }

    @Test
    void browseAsNonAdmin() throws Exception {
        HttpResponse<String> login = env.post("/dip/api/login", "login", "bob", "password", "secret");
        assertEquals(200, login.statusCode());
        try {
            env.get("/dip/api/get-configuration");
            refused(403, "does not allow you to use Govern", ui("GET", "blueprints/list"));
            refused(403, "does not allow you to use Govern", ui("GET", "blueprint-versions/list", "blueprintId", "bp.system.govern_project"));
            refused(403, "not a govern architect", ui("GET", "admin/blueprints/list"));
            assertTrue(ids(ok(ui("GET", "roles/list")), "id").contains("ro.reviewer"));
        } finally {
            assertEquals(200, env.login("alice", "secret").statusCode());
        }
        // a global API key without admin rights
        String reader = ok(api("POST", "/admin/global-api-keys", "{\"label\": \"reader\", \"globalPermissions\": {\"admin\": false}}")).getAsJsonObject().get("key").getAsString();
        assertTrue(ids(ok(env.publicApi("GET", "/blueprints", reader, null)), "blueprint", "id").contains("bp.system.govern_project"));
        assertEquals("bp.system.govern_project", ok(env.publicApi("GET", "/blueprint/bp.system.govern_project", reader, null)).getAsJsonObject()
                .getAsJsonObject("blueprint").get("id").getAsString());
        assertEquals("bv.system.default", ids(ok(env.publicApi("GET", "/blueprint/bp.system.govern_project/versions", reader, null)), "blueprintVersion", "id", "versionId"));
        JsonObject version = ok(env.publicApi("GET", "/blueprint/bp.system.govern_project/version/bv.system.default", reader, null)).getAsJsonObject();
        assertFalse(version.getAsJsonObject("assignedRolesAndPermissionsCtx").getAsJsonObject("effectivePermissionsItem")
                .getAsJsonObject("artifactPermissionsItem").get("write").getAsBoolean());
        assertEquals("ro.contributor,ro.owner,ro.reviewer", ids(ok(env.publicApi("GET", "/roles", reader, null)), "id"));
        assertEquals("Reviewer", ok(env.publicApi("GET", "/role/ro.reviewer", reader, null)).getAsJsonObject().get("label").getAsString());
        refused(403, "not a govern architect", env.publicApi("GET", "/admin/roles", reader, null));
    }

    @Test
    void customPages() throws Exception {
        String system = "cp.system.governable-items,cp.system.model-registry,cp.system.bundle-registry,cp.system.business-initiatives,cp.system.governed-projects";
        assertEquals(java.util.Arrays.stream(system.split(",")).sorted().collect(Collectors.joining(",")), ids(ok(api("GET", "/admin/custom-pages", null)), "id"));
        assertEquals("Model registry", ok(api("GET", "/admin/custom-page/cp.system.model-registry", null)).getAsJsonObject().get("name").getAsString());
        assertEquals(5, ok(api("GET", "/custom-pages", null)).getAsJsonArray().size());
        assertEquals("standard-page", ok(api("GET", "/custom-page/cp.system.bundle-registry", null)).getAsJsonObject().get("type").getAsString());
        JsonArray exported = ok(ui("POST", "admin/custom-pages/export", "customPageIds", "[\"cp.system.model-registry\"]")).getAsJsonArray();
        assertEquals("cp.system.model-registry", exported.get(0).getAsJsonObject().getAsJsonObject("entity").get("id").getAsString());

        refused(403, DESIGNER_REFUSAL, ui("POST", "admin/custom-pages/create", "customPage", "{\"type\": \"custom-html\", \"name\": \"Hi\"}", "newIdentifier", "hi"));
        refused(403, DESIGNER_REFUSAL, ui("GET", "admin/custom-pages/order"));
        refused(403, DESIGNER_REFUSAL, ui("PUT", "admin/custom-pages/order", "customPageIds", "[\"cp.system.model-registry\"]"));
        refused(403, DESIGNER_REFUSAL, ui("POST", "admin/custom-pages/import", "toImport", exported.toString()));
        refused(403, DESIGNER_REFUSAL, api("POST", "/admin/custom-pages?newIdentifier=hi", "{\"type\": \"custom-html\", \"name\": \"Hi\"}"));
        refused(403, DESIGNER_REFUSAL, api("PUT", "/admin/custom-page/cp.system.model-registry", exported.get(0).getAsJsonObject().get("entity").toString()));
        refused(403, DESIGNER_REFUSAL, api("DELETE", "/admin/custom-page/cp.system.model-registry", null));
        refused(403, "does not allow you to use Govern", ui("GET", "custom-pages/list"));
    }

    @Test
    void migrationPaths() throws Exception {
        String path = "{\"name\": \"to agent\", \"status\": \"DRAFT\", \"script\": \"pass\", \"blueprintVersionIdFrom\": " + String.format(SMV, "default")
                + ", \"blueprintVersionIdTo\": " + String.format(SMV, "agent") + "}";
        JsonObject created = ok(ui("POST", "admin/blueprint-version-migration-paths/create", "blueprintVersionMigrationPath", path, "newIdentifier", "to_agent")).getAsJsonObject();
        assertEquals("mp.to_agent", created.get("id").getAsString());
        created.addProperty("name", "default to agent");
        assertEquals("default to agent", ok(ui("PUT", "admin/blueprint-version-migration-paths/save", "blueprintVersionMigrationPath", created.toString()))
                .getAsJsonObject().get("name").getAsString());
        assertEquals("ACTIVE", ok(ui("PUT", "admin/blueprint-version-migration-paths/update-status", "blueprintVersionMigrationPathId", "mp.to_agent",
                "migrationPathStatus", "ACTIVE")).getAsJsonObject().get("status").getAsString());
        assertEquals("default to agent", ok(ui("GET", "admin/blueprint-version-migration-paths/get", "blueprintVersionMigrationPathId", "mp.to_agent")).getAsJsonObject().get("name").getAsString());
        refused(400, "between different blueprints", ui("POST", "admin/blueprint-version-migration-paths/create", "blueprintVersionMigrationPath",
                path.replace(String.format(SMV, "agent"), "{\"blueprintId\": \"bp.system.govern_project\", \"versionId\": \"bv.system.default\"}"), "newIdentifier", "cross"));
        JsonObject export = ok(ui("POST", "admin/blueprint-version-migration-paths/export", "blueprintVersionMigrationPathId", "mp.to_agent")).getAsJsonObject();
        refused(400, "already exists", ui("POST", "admin/blueprint-version-migration-paths/import", "toImport", export.toString(), "blueprintId", "bp.system.daltetra_saved_model_version"));
        ok(ui("DELETE", "admin/blueprint-version-migration-paths/delete", "blueprintVersionMigrationPathId", "mp.to_agent"));
        assertEquals("[]", ok(ui("GET", "admin/blueprint-version-migration-paths/list")).toString());
        JsonObject imported = ok(ui("POST", "admin/blueprint-version-migration-paths/import", "toImport", export.toString(),
                "blueprintId", "bp.system.daltetra_saved_model_version")).getAsJsonObject();
        assertEquals("DRAFT", imported.get("status").getAsString(), "an imported path starts as a draft");

        // applying a path to an item checks the caller's rights on the item: the UI user's profile has no licence
        String item = ok(api("POST", "/artifacts", "{\"blueprintVersionId\": {\"blueprintId\": \"bp.system.business_initiative\", \"versionId\": \"bv.system.default\"}, \"name\": \"BI\"}"))
                .getAsJsonObject().get("artifactId").getAsString();
        refused(403, "does not allow you to", ui("GET", "blueprint-version-migration-paths/list", "artifactId", item));
        refused(403, "does not allow you to", ui("POST", "blueprint-version-migration-paths/apply", "artifactId", item, "blueprintVersionMigrationPathId", "mp.to_agent"));
    }
}
