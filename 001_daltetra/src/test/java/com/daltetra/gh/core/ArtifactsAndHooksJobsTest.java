package com.daltetra.gh.core;

import static com.daltetra.gh.testsupport.GovernTestEnv.check;
import static com.daltetra.gh.testsupport.GovernTestEnv.okObject;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.daltetra.gh.testsupport.GovernTestEnv;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.http.HttpResponse;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Artifacts and logical hooks, on the server started as the README says, through
 * the public API with a global API key (what the licence gate lets through); the UI twin answers
 * the licence refusal. Artifacts of the provided system blueprints and of "bp.loan" (LoanBlueprint).
 */
class ArtifactsAndHooksJobsTest {
    /**
     * One server and database serve every test. Tests isolate their artifacts by distinct names
     * (the "S-" prefix, "Loan bad"), not by cleanup.
     */
    private static GovernTestEnv env;
    private static String key;

    @BeforeAll
    static void start() throws Exception {
        // The schema must exist before the user, the key and the loan blueprint are added. All of
        // them are in place before the server starts.
        env = new GovernTestEnv();
        check(env.dku("init-db"));
        check(env.dku("add-user", "-password", "secret", "-admin", "alice"));
        key = env.addAdminApiKey();
        LoanBlueprint.insert(env, LoanBlueprint.apiKeyId(env, key));
        env.startServer();
    }

    @AfterAll
    static void stop() throws Exception {
        if (env != null) env.close();
    }

    private static HttpResponse<String> api(String method, String path, String body) throws Exception {
        return env.publicApi(method, path, key, body);
    }

    /** The error message of a refused call (any 4xx/5xx answer). */
    private static String refused(HttpResponse<String> r) {
        // Accepts any error status. The body must be a JSON object with a "message" field, or this
        // throws.
        assertTrue(r.statusCode() >= 400, r.statusCode() + " " + r.body());
        return JsonParser.parseString(r.body()).getAsJsonObject().get("message").getAsString();
    }

    /**
     * bv is spliced in as raw JSON (an object such as BI or PROJECT), not as a string. A null
     * stepId leaves status out, which blueprints without steps require.
     */
    private static String create(String bv, String name, String stepId, String fields) throws Exception {
        return okObject(api("POST", "/artifacts", "{\"blueprintVersionId\": " + bv + ", \"name\": \"" + name + "\","
                + (stepId == null ? "" : " \"status\": {\"stepId\": \"" + stepId + "\"},") + " \"fields\": " + fields + "}")).get("artifactId").getAsString();
    }

    /**
     * Returns the raw response so callers can assert refusals. Every loan starts at "draft".
     */
    private static HttpResponse<String> createLoan(String name, String fields) throws Exception {
        return api("POST", "/artifacts", "{\"blueprintVersionId\": " + LoanBlueprint.BV + ", \"name\": \"" + name
                + "\", \"status\": {\"stepId\": \"draft\"}, \"fields\": " + fields + "}");
    }

    private static JsonObject artifact(String id) throws Exception {
        return okObject(api("GET", "/artifact/" + id, null)).getAsJsonObject("artifact");
    }

    /**
     * PUTs to the body's own id. The server refuses a body whose id differs from the path.
     */
    private static JsonObject save(JsonObject artifact) throws Exception {
        return okObject(api("PUT", "/artifact/" + artifact.get("id").getAsString(), artifact.toString())).getAsJsonObject("artifact");
    }

    private static List<String> search(String query) throws Exception {
        List<String> names = new ArrayList<>();
        for (JsonElement a : okObject(api("POST", "/artifacts/search", query)).getAsJsonArray("uiArtifacts")) {
            names.add(a.getAsJsonObject().getAsJsonObject("artifact").get("name").getAsString());
        }
        return names;
    }

    /**
     * Reads the relationships straight from the database, in the order it returns them. Callers
     * compare against lists of at most one id.
     */
    private static List<String> referencesFrom(String artifactId) throws Exception {
        List<String> to = new ArrayList<>();
        try (Connection c = DriverManager.getConnection(GovernTestEnv.JDBC_BASE + env.database, GovernTestEnv.DB_USER, GovernTestEnv.DB_PASSWORD);
             Statement st = c.createStatement();
             ResultSet rs = st.executeQuery("SELECT reference_relationship_artifact_id_to FROM reference_relationships WHERE reference_relationship_artifact_id_from = '" + artifactId + "'")) {
            while (rs.next()) to.add(rs.getString(1));
        }
        return to;
    }

    /**
     * Step id to status. Comparisons with Map.of ignore order.
     */
    private static Map<String, String> stepStatuses(JsonObject artifact) {
        Map<String, String> m = new java.util.TreeMap<>();
        artifact.getAsJsonObject("workflow").getAsJsonObject("steps").entrySet()
                .forEach(e -> m.put(e.getKey(), e.getValue().getAsJsonObject().get("status").getAsString()));
        return m;
    }

    /**
     * Blueprint version ids as JSON objects, spliced unquoted into request bodies.
     */
    private static final String BI = "{\"blueprintId\": \"bp.system.business_initiative\", \"versionId\": \"bv.system.default\"}";
    private static final String PROJECT = "{\"blueprintId\": \"bp.system.govern_project\", \"versionId\": \"bv.system.default\"}";

    /** Create, get, save, search, delete of system blueprint artifacts; references kept as relationships; the UI twin refuses. */
    @Test
    void artifactsCreatedReadSavedSearchedAndDeleted() throws Exception {
        String bi = create(BI, "Initiative A", null, "{\"description\": \"grow\"}");
        // business_initiative references the initiative and is kept as a reference relationship,
        // not only as a field value.
        String project = create(PROJECT, "Project A", "exploration",
                "{\"qualification_resulting_decision\": \"Go\", \"use_case_technical_dimension\": [\"nlp\"], \"business_initiative\": [\"" + bi + "\"]}");

        JsonObject p = artifact(project);
        assertEquals("Project A", p.get("name").getAsString());
        assertEquals("exploration", p.getAsJsonObject("status").get("stepId").getAsString());
        assertEquals("ONGOING", stepStatuses(p).get("exploration"));
        assertEquals(List.of(bi), referencesFrom(project));

        // save: renamed, next step, the reference dropped
        p.addProperty("name", "Project A2");
        // Moving to "qualification" finishes "exploration" and leaves the later steps NOT_STARTED.
        p.getAsJsonObject("status").addProperty("stepId", "qualification");
        p.getAsJsonObject("fields").remove("business_initiative");
        JsonObject saved = save(p);
        assertEquals("Project A2", saved.get("name").getAsString());
        assertEquals(Map.of("exploration", "FINISHED", "qualification", "ONGOING", "progress", "NOT_STARTED", "review", "NOT_STARTED", "deployment", "NOT_STARTED"), stepStatuses(saved));
        assertEquals(List.of(), referencesFrom(project));
        assertEquals("Project A2", artifact(project).get("name").getAsString());

        // search by blueprint and name
        assertEquals(List.of("Project A2"), search("{\"artifactFilters\": [{\"type\": \"blueprints\", \"blueprintIds\": [\"bp.system.govern_project\"]},"
                + " {\"type\": \"name\", \"conditionType\": \"START_WITH\", \"condition\": \"Project A\"}]}"));

        // body id and path id must match
        assertTrue(refused(api("PUT", "/artifact/" + bi, p.toString())).contains("Artifact IDs do not match"));

        // delete
        okObject(api("POST", "/artifacts", "{\"blueprintVersionId\": " + BI + ", \"name\": \"Initiative B\", \"fields\": {}}"));
        assertEquals(200, api("DELETE", "/artifact/" + project, null).statusCode());
        assertEquals(404, api("GET", "/artifact/" + project, null).statusCode());

        // the UI twin: a user without a licensed profile is refused
        assertEquals(200, env.login("alice", "secret").statusCode());
        // Login succeeds, yet the UI call is refused. The refusal comes from the licence gate, not
        // from authentication.
        HttpResponse<String> ui = env.get("/dip/api/artifacts/get?artifactId=" + bi);
        assertEquals(403, ui.statusCode(), ui.body());
        assertTrue(ui.body().contains("does not allow you to use Govern"), ui.body());
    }

    /** The blueprint version's hook changes a field on create and on save, and can refuse a save or a deletion. */
    @Test
    void logicalHookChangesAFieldOnSaveAndGuardsDeletion() throws Exception {
        String id = okObject(createLoan("Loan H", "{\"title\": \"car\", \"amount\": 100}")).get("artifactId").getAsString();
        JsonObject loan = artifact(id);
        assertEquals("CREATE Loan H", loan.getAsJsonObject("fields").get("notes").getAsString());

        loan.addProperty("name", "Loan H2");
        // A user's value for notes does not survive a save: the hook overwrites it.
        loan.getAsJsonObject("fields").addProperty("notes", "typed by a user");
        assertEquals("UPDATE Loan H2", save(loan).getAsJsonObject("fields").get("notes").getAsString());
        assertEquals("UPDATE Loan H2", artifact(id).getAsJsonObject("fields").get("notes").getAsString());

        // the hook's refusal stops the save and names the hook and the field
        loan = artifact(id);
        // 700 lies within the field's bounds (max 1000) but above the hook's limit. The refused
        // save must leave the stored amount at 100.
        loan.getAsJsonObject("fields").addProperty("amount", 700);
        String msg = refused(api("PUT", "/artifact/" + id, loan.toString()));
        assertTrue(msg.contains("stamp") && msg.contains("amount over the hook limit") && msg.contains("amount: too high"), msg);
        assertEquals(100.0, artifact(id).getAsJsonObject("fields").get("amount").getAsDouble());

        // DELETE phase: an approved loan is kept
        loan = artifact(id);
        loan.getAsJsonObject("fields").addProperty("approved", true);
        save(loan);
        // While approved is true the hook refuses deletion. Clearing it below lets the delete
        // through.
        assertTrue(refused(api("DELETE", "/artifact/" + id, null)).contains("an approved loan cannot be deleted"));
        assertEquals(200, api("GET", "/artifact/" + id, null).statusCode());
        loan = artifact(id);
        loan.getAsJsonObject("fields").addProperty("approved", false);
        save(loan);
        assertEquals(200, api("DELETE", "/artifact/" + id, null).statusCode());
        assertEquals(404, api("GET", "/artifact/" + id, null).statusCode());
    }

    /** The value of each field type is checked against its definition; the bounds themselves pass. */
    @Test
    void fieldValuesOfEveryTypeAreValidated() throws Exception {
        String project = create(PROJECT, "Project V", "exploration", "{}");
        String bi = create(BI, "Initiative V", null, "{}");
        // Every field type at a valid value: amount at its lower bound 0, and risk at its maximum
        // size of two.
        String id = okObject(createLoan("Loan V", "{\"title\": \"t\", \"amount\": 0, \"approved\": false, \"due\": \"2024-05-01\","
                + " \"risk\": [\"low\", \"high\"], \"project\": \"" + project + "\", \"rate\": \"ts.7\", \"extra\": {\"value\": \"{ \\\"a\\\" : 1 }\"}}"))
                .get("artifactId").getAsString();
        JsonObject fields = artifact(id).getAsJsonObject("fields");
        assertEquals("{\"a\":1}", fields.getAsJsonObject("extra").get("value").getAsString(), "JSON values are stored normalized");
        assertEquals(List.of(project), referencesFrom(id));
        // the upper bound passes validation: the hook, which runs after it, is what refuses 1000
        assertTrue(refused(createLoan("Loan max", "{\"title\": \"t\", \"amount\": 1000}")).contains("amount over the hook limit"));

        // Pairs of fields and the fragment the refusal must contain. A whitespace-only title
        // counts as missing. A number in the text field is reported as double. A repeated category
        // still counts toward the size limit: three entries against a max of 2.
        String[][] cases = {
                {"{\"title\": \"t\", \"amount\": 1000.5}", "is above max `1000.0`"},
                {"{\"title\": \"t\", \"amount\": -0.5}", "is below min `0.0`"},
                {"{\"title\": \"t\", \"amount\": \"ten\"}", "Invalid type for field value: string"},
                {"{\"title\": 3}", "Invalid type for field value: double"},
                {"{\"title\": \"  \"}", "Field with ID 'title' is required"},
                {"{\"amount\": 1}", "Field `title` value is required"},
                {"{\"title\": \"t\", \"approved\": \"yes\"}", "Invalid type for field value: string"},
                {"{\"title\": \"t\", \"due\": \"2024-13-45\"}", "has incorrect ISO date format `2024-13-45`"},
                {"{\"title\": \"t\", \"risk\": \"low\"}", "Field `risk` is a list"},
                {"{\"title\": \"t\", \"amount\": [1]}", "Field `amount` is not a list"},
                {"{\"title\": \"t\", \"risk\": [\"mid\"]}", "'mid' for field ID 'risk' is not a valid category"},
                {"{\"title\": \"t\", \"risk\": [\"low\", \"high\", \"low\"]}", "size is greater than the maximum allowed: 2"},
                {"{\"title\": \"t\", \"project\": \"" + bi + "\"}", "is of type bp.system.business_initiative, but allowedBlueprints are [bp.system.govern_project]"},
                {"{\"title\": \"t\", \"project\": \"ar.999999\"}", "Referenced artifact not found: ar.999999"},
                {"{\"title\": \"t\", \"colour\": \"red\"}", "Field `colour` not found"},
        };
        for (String[] c : cases) {
            String msg = refused(createLoan("Loan bad", c[0]));
            assertTrue(msg.contains(c[1]), c[0] + " -> " + msg);
        }
        // a JSON field whose text is not JSON
        assertNotEquals(200, createLoan("Loan bad", "{\"title\": \"t\", \"extra\": {\"value\": \"{broken\"}}").statusCode());
        // nothing of the refused ones was stored
        assertEquals(List.of(), search("{\"artifactFilters\": [{\"type\": \"name\", \"conditionType\": \"EQUALS\", \"condition\": \"Loan bad\"}]}"));
    }

    /** Search: filters on blueprint, field values (with negation and emptiness), workflow step and archive; sort; keyset pages. */
    @Test
    void searchFiltersSortAndPages() throws Exception {
        // Names sort alpha, beta, gamma. S-gamma has no amount and no risk, so it is the IS_NULL
        // match and lacks the "high" element.
        create(LoanBlueprint.BV, "S-alpha", "draft", "{\"title\": \"Fleet car\", \"amount\": 10, \"risk\": [\"low\"]}");
        create(LoanBlueprint.BV, "S-beta", "review", "{\"title\": \"House\", \"amount\": 300, \"risk\": [\"high\"]}");
        create(LoanBlueprint.BV, "S-gamma", "draft", "{\"title\": \"Car repair\"}");
        String loans = "{\"type\": \"blueprints\", \"blueprintIds\": [\"bp.loan\"]}, {\"type\": \"name\", \"conditionType\": \"START_WITH\", \"condition\": \"S-\"}";
        String byName = ", \"artifactSearchSort\": {\"column\": {\"type\": \"name\"}, \"direction\": \"ASC\"}";

        assertEquals(List.of("S-alpha", "S-beta", "S-gamma"), search("{\"artifactFilters\": [" + loans + "]" + byName + "}"));
        assertEquals(List.of("S-gamma", "S-beta", "S-alpha"), search("{\"artifactFilters\": [" + loans + "], \"artifactSearchSort\": {\"column\": {\"type\": \"name\"}, \"direction\": \"DESC\"}}"));
        // text value, case-insensitive by default
        assertEquals(List.of("S-alpha", "S-gamma"), search("{\"artifactFilters\": [" + loans
                + ", {\"type\": \"field\", \"fieldId\": \"title\", \"conditionType\": \"CONTAINS\", \"condition\": \"car\"}]" + byName + "}"));
        assertEquals(List.of("S-gamma"), search("{\"artifactFilters\": [" + loans
                + ", {\"type\": \"field\", \"fieldId\": \"title\", \"conditionType\": \"CONTAINS\", \"condition\": \"Car\", \"caseSensitive\": true}]" + byName + "}"));
        // Negation keeps only "House". S-gamma is excluded because its title contains "Car".
        assertEquals(List.of("S-beta"), search("{\"artifactFilters\": [" + loans
                + ", {\"type\": \"field\", \"fieldId\": \"title\", \"conditionType\": \"CONTAINS\", \"condition\": \"car\", \"negateCondition\": true}]" + byName + "}"));
        // missing value
        assertEquals(List.of("S-gamma"), search("{\"artifactFilters\": [" + loans
                + ", {\"type\": \"field\", \"fieldId\": \"amount\", \"conditionType\": \"IS_NULL\"}]" + byName + "}"));
        // list value: CONTAINS matches an element equal to the condition, EQUALS no list
        assertEquals(List.of("S-beta"), search("{\"artifactFilters\": [" + loans
                + ", {\"type\": \"field\", \"fieldId\": \"risk\", \"conditionType\": \"CONTAINS\", \"condition\": \"high\"}]" + byName + "}"));
        assertEquals(List.of(), search("{\"artifactFilters\": [" + loans
                + ", {\"type\": \"field\", \"fieldId\": \"risk\", \"conditionType\": \"CONTAINS\", \"condition\": \"hig\"}]" + byName + "}"));
        // current workflow step
        assertEquals(List.of("S-beta"), search("{\"artifactFilters\": [" + loans
                + ", {\"type\": \"workflow-step\", \"stepId\": \"review\", \"status\": \"ONGOING\"}]" + byName + "}"));
        // or
        assertEquals(List.of("S-alpha", "S-gamma"), search("{\"artifactFilters\": [" + loans + ", {\"type\": \"or\", \"artifactFilters\": ["
                + "{\"type\": \"name\", \"conditionType\": \"EQUALS\", \"condition\": \"S-alpha\"}, {\"type\": \"name\", \"conditionType\": \"END_WITH\", \"condition\": \"gamma\"}]}]" + byName + "}"));

        // pages of 2, the next page starts after the last id of the previous one
        JsonObject page1 = okObject(api("POST", "/artifacts/search", "{\"artifactFilters\": [" + loans + "], \"artifactSearchPagination\": {\"pageSize\": 2}" + byName + "}"));
        // Three matches with a page size of 2 give a full first page and a next page.
        assertTrue(page1.get("hasNextPage").getAsBoolean());
        JsonArray items = page1.getAsJsonArray("uiArtifacts");
        assertEquals(2, items.size());
        String last = items.get(1).getAsJsonObject().getAsJsonObject("artifact").get("id").getAsString();
        // Keyset paging: the second page starts after lastArtifactId under the same filters and
        // sort.
        JsonObject page2 = okObject(api("POST", "/artifacts/search", "{\"artifactFilters\": [" + loans + "], \"artifactSearchPagination\": {\"pageSize\": 2, \"lastArtifactId\": \"" + last + "\"}" + byName + "}"));
        assertFalse(page2.get("hasNextPage").getAsBoolean());
        assertEquals("S-gamma", page2.getAsJsonArray("uiArtifacts").get(0).getAsJsonObject().getAsJsonObject("artifact").get("name").getAsString());

        // an invalid query is refused before the search
        assertNotEquals(200, api("POST", "/artifacts/search", "{\"artifactFilters\": [{\"type\": \"field\", \"fieldId\": \"title\", \"condition\": \"x\"}]}").statusCode());
    }

    /** Workflow: a step set by stepId or by the step statuses; unknown steps and changes of blueprint version are refused. */
    @Test
    void workflowFollowsTheStepAndRefusesUnknownSteps() throws Exception {
        String id = create(LoanBlueprint.BV, "Loan W", "draft", "{\"title\": \"t\"}");
        // A new artifact has its given step ONGOING and every other step NOT_STARTED.
        assertEquals(Map.of("draft", "ONGOING", "review", "NOT_STARTED", "done", "NOT_STARTED"), stepStatuses(artifact(id)));

        // by stepId: the steps before are finished
        JsonObject a = artifact(id);
        a.getAsJsonObject("status").addProperty("stepId", "review");
        JsonObject saved = save(a);
        assertEquals(Map.of("draft", "FINISHED", "review", "ONGOING", "done", "NOT_STARTED"), stepStatuses(saved));

        // by the step statuses, the stepId left as it was: the workflow wins and gives the stepId
        a = artifact(id);
        JsonObject steps = a.getAsJsonObject("workflow").getAsJsonObject("steps");
        // status.stepId still says "review" here, yet the step statuses decide and the stepId is
        // rewritten to "draft".
        steps.getAsJsonObject("draft").addProperty("status", "ONGOING");
        steps.getAsJsonObject("review").addProperty("status", "NOT_STARTED");
        saved = save(a);
        assertEquals(Map.of("draft", "ONGOING", "review", "NOT_STARTED", "done", "NOT_STARTED"), stepStatuses(saved));
        assertEquals("draft", saved.getAsJsonObject("status").get("stepId").getAsString());
        assertEquals("draft", artifact(id).getAsJsonObject("status").get("stepId").getAsString());

        // an unknown step: the steps before it would all be finished, so the mandatory sign-off of "review" refuses it first
        a = artifact(id);
        a.getAsJsonObject("status").addProperty("stepId", "nowhere");
        assertTrue(refused(api("PUT", "/artifact/" + id, a.toString())).contains("Unvalidated Step Ids : [review]"));
        String project = create(PROJECT, "Project W", "exploration", "{}");
        a = artifact(project);
        a.getAsJsonObject("status").addProperty("stepId", "nowhere");
        // The project blueprint reaches the step check itself, which names the invalid stepId.
        assertTrue(refused(api("PUT", "/artifact/" + project, a.toString())).contains("stepId is not a valid step"));
        // A blueprint with steps refuses an artifact created without a status.
        assertTrue(refused(api("POST", "/artifacts", "{\"blueprintVersionId\": " + PROJECT + ", \"name\": \"No step\", \"fields\": {}}"))
                .contains("stepId is not a valid step"));
        // A blueprint without steps refuses any status.
        assertTrue(refused(api("POST", "/artifacts", "{\"blueprintVersionId\": " + BI + ", \"name\": \"Step\", \"status\": {\"stepId\": \"draft\"}, \"fields\": {}}"))
                .contains("there is no steps in the blueprintVersion"));
        a = artifact(id);
        // A save cannot move an artifact to another blueprint version.
        a.add("blueprintVersionId", JsonParser.parseString(BI));
        assertTrue(refused(api("PUT", "/artifact/" + id, a.toString())).contains("Invalid blueprint version ID"));
        // The id is assigned by the server and cannot be given on creation.
        assertTrue(refused(api("POST", "/artifacts", "{\"id\": \"ar.77\", \"blueprintVersionId\": " + BI + ", \"name\": \"X\", \"fields\": {}}"))
                .contains("cannot be set in creation"));
    }
}
