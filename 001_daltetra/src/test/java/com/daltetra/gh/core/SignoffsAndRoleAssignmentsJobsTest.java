package com.daltetra.gh.core;

import static com.daltetra.gh.testsupport.GovernTestEnv.check;
import static com.daltetra.gh.testsupport.GovernTestEnv.ok;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.daltetra.gh.testsupport.GovernTestEnv;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.http.HttpResponse;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Artifact role assignments and sign-offs, on the server started as the README
 * says, through the public API with global API keys; the UI twins answer the licence refusal.
 * The sign-offs are those of the provided govern_model_version blueprint and of "bp.loan"
 * (LoanBlueprint: feedback group "risk" = the first key and bob, approvers = role ro.reviewer).
 */
class SignoffsAndRoleAssignmentsJobsTest {
    /**
     * One server and database are shared by all tests. Each test creates its own artifacts, so
     * none depends on another's state.
     */
    private static GovernTestEnv env;
    private static String key;
    private static String keyId;
    /** A second admin key, in no feedback group and holding no role. */
    private static String other;

    /**
     * Users and keys come first because the sign-off configuration embeds the key id. The database
     * writes happen before the server starts.
     */
    @BeforeAll
    static void start() throws Exception {
        env = new GovernTestEnv();
        check(env.dku("init-db"));
        check(env.dku("add-user", "-password", "secret", "-admin", "alice"));
        check(env.dku("add-user", "-password", "secret", "bob"));
        key = env.addAdminApiKey();
        // Also an admin key, so its refusals show that admin rights alone grant neither group
        // membership nor edit rights on feedback.
        other = env.addAdminApiKey();
        keyId = LoanBlueprint.apiKeyId(env, key);
        LoanBlueprint.insert(env, keyId);
        env.startServer();
    }

    @AfterAll
    static void stop() throws Exception {
        // env stays null when construction fails, and close is skipped then.
        if (env != null) env.close();
    }

    private static HttpResponse<String> api(String method, String path, String body) throws Exception {
        return env.publicApi(method, path, key, body);
    }

    /**
     * Accepts any status from 400 up and returns the "message" of the JSON error body for
     * matching.
     */
    private static String refused(HttpResponse<String> r) {
        assertTrue(r.statusCode() >= 400, r.statusCode() + " " + r.body());
        return JsonParser.parseString(r.body()).getAsJsonObject().get("message").getAsString();
    }

    /**
     * Name and fields are spliced unescaped, so names must not contain double quotes.
     */
    private static String create(String bv, String name, String stepId, String fields) throws Exception {
        return ok(api("POST", "/artifacts", "{\"blueprintVersionId\": " + bv + ", \"name\": \"" + name + "\", \"status\": {\"stepId\": \""
                + stepId + "\"}, \"fields\": " + fields + "}")).getAsJsonObject().get("artifactId").getAsString();
    }

    private static String loan(String name) throws Exception {
        // Created directly in "review", where the sign-off is configured; "title" is required by
        // the blueprint.
        return create(LoanBlueprint.BV, name, "review", "{\"title\": \"t\"}");
    }

    private static String signoff(String artifactId) {
        return "/artifact/" + artifactId + "/workflow/step/review/signoff";
    }

    private static JsonObject status(String artifactId, String target) throws Exception {
        return ok(api("POST", signoff(artifactId) + "/update-status", "{\"targetStatus\": \"" + target + "\"}")).getAsJsonObject();
    }

    /**
     * Grants ro.reviewer to the first key on one artifact. Posting it twice for the same artifact
     * is refused.
     */
    private static String reviewerRule(String id) {
        return "{\"artifactId\": \"" + id + "\", \"roleAssignmentsRules\": {\"ro.reviewer\": [{\"userContainers\": [{\"type\": \"global-api-key\", \"globalAPIKeyId\": \"" + keyId + "\"}]}]}}";
    }

    /**
     * Reads the stored row directly, bypassing the API; returns null when the artifact has no
     * sign-off for "review".
     */
    private static String storedSignoff(String artifactId) throws Exception {
        try (Connection c = DriverManager.getConnection(GovernTestEnv.JDBC_BASE + env.database, GovernTestEnv.DB_USER, GovernTestEnv.DB_PASSWORD);
             Statement st = c.createStatement();
             ResultSet rs = st.executeQuery("SELECT signoff_json FROM signoffs WHERE signoff_artifact_id = '" + artifactId + "' AND signoff_step_id = 'review'")) {
            return rs.next() ? rs.getString(1) : null;
        }
    }

    /** An artifact's role assignments created, read, saved and deleted; they decide who approves; bad ones refused. */
    @Test
    void artifactRoleAssignmentsCreatedReadSavedDeleted() throws Exception {
        String id = create("{\"blueprintId\": \"bp.system.govern_model_version\", \"versionId\": \"bv.system.default\"}", "Model v1", "review", "{}");
        // No assignments exist for a new artifact, so the GET answers 404 rather than an empty
        // object.
        assertEquals(404, api("GET", "/artifact-role-assignments/" + id, null).statusCode());

        JsonObject created = ok(api("POST", "/artifact-role-assignments", reviewerRule(id))).getAsJsonObject();
        assertEquals(keyId, created.getAsJsonObject("roleAssignmentsRules").getAsJsonArray("ro.reviewer").get(0).getAsJsonObject()
                .getAsJsonArray("userContainers").get(0).getAsJsonObject().get("globalAPIKeyId").getAsString());
        // A read returns exactly what the creation returned.
        assertEquals(created, ok(api("GET", "/artifact-role-assignments/" + id, null)));
        assertTrue(refused(api("POST", "/artifact-role-assignments", reviewerRule(id))).contains("already exists"));

        // the role makes the key an approver of the provided sign-off "review"
        JsonObject details = ok(api("GET", signoff(id) + "/details", null)).getAsJsonObject();
        assertTrue(details.getAsJsonArray("approvalUsersRelations").toString().contains(keyId), details.toString());
        // An approval is accepted only while the sign-off waits for one.
        status(id, "WAITING_FOR_APPROVAL");
        assertEquals("APPROVED", ok(api("POST", signoff(id) + "/approval", "{\"status\": \"APPROVED\"}")).getAsJsonObject().get("status").getAsString());

        // save: bob instead of the key
        JsonObject saved = ok(api("PUT", "/artifact-role-assignments/" + id, "{\"artifactId\": \"" + id
                + "\", \"roleAssignmentsRules\": {\"ro.owner\": [{\"userContainers\": [{\"type\": \"user\", \"login\": \"bob\"}]}]}}")).getAsJsonObject();
        assertEquals("bob", saved.getAsJsonObject("roleAssignmentsRules").getAsJsonArray("ro.owner").get(0).getAsJsonObject()
                .getAsJsonArray("userContainers").get(0).getAsJsonObject().get("login").getAsString());
        // The PUT replaces the rules as a whole, so the ro.reviewer rule from the POST is gone.
        assertFalse(saved.getAsJsonObject("roleAssignmentsRules").has("ro.reviewer"));

        // refused: unknown role, role id without its prefix, unknown user, ids not matching, unknown artifact
        assertTrue(refused(api("PUT", "/artifact-role-assignments/" + id, "{\"artifactId\": \"" + id
                + "\", \"roleAssignmentsRules\": {\"ro.nope\": [{\"userContainers\": []}]}}")).contains("Role not found: ro.nope"));
        // Role ids are looked up as given; without the "ro." prefix the role is not found.
        assertTrue(refused(api("PUT", "/artifact-role-assignments/" + id, "{\"artifactId\": \"" + id
                + "\", \"roleAssignmentsRules\": {\"reviewer\": [{\"userContainers\": []}]}}")).contains("Role not found: reviewer"));
        assertTrue(refused(api("PUT", "/artifact-role-assignments/" + id, "{\"artifactId\": \"" + id
                + "\", \"roleAssignmentsRules\": {\"ro.owner\": [{\"userContainers\": [{\"type\": \"user\", \"login\": \"nobody\"}]}]}}")).contains("nobody"));
        // The artifact id in the path and the one in the body must be equal.
        assertTrue(refused(api("PUT", "/artifact-role-assignments/" + id, "{\"artifactId\": \"ar.1\", \"roleAssignmentsRules\": {}}")).contains("do not match"));
        // An unknown artifact answers 404, not a validation error.
        assertEquals(404, api("POST", "/artifact-role-assignments", "{\"artifactId\": \"ar.999999\", \"roleAssignmentsRules\": {}}").statusCode());

        assertEquals(200, api("DELETE", "/artifact-role-assignments/" + id, null).statusCode());
        assertEquals(404, api("GET", "/artifact-role-assignments/" + id, null).statusCode());

        // the UI twin refuses a user without a licensed profile
        assertEquals(200, env.login("alice", "secret").statusCode());
        HttpResponse<String> ui = env.get("/dip/api/artifact-role-assignments/get?artifactId=" + id);
        assertEquals(403, ui.statusCode(), ui.body());
    }

    /** Feedback, approval, delegation, status updates, schedule-reset and the scheduled reset itself. */
    @Test
    void signoffFeedbackApprovalDelegationStatusAndReset() throws Exception {
        String id = loan("Loan S");
        String s = signoff(id);
        JsonObject created = ok(api("GET", s, null)).getAsJsonObject();
        // Creating the artifact in a step with a sign-off configuration creates its sign-off,
        // starting NOT_STARTED.
        assertEquals("NOT_STARTED", created.get("status").getAsString());
        assertEquals("Loan review", created.getAsJsonObject("configuration").get("title").getAsString());

        // feedback
        status(id, "WAITING_FOR_FEEDBACK");
        JsonObject fb = ok(api("POST", s + "/feedback?groupId=risk", "{\"status\": \"APPROVED\", \"comment\": \"fine\"}")).getAsJsonObject();
        // A response written with an API key is attributed to "api:" plus the key id.
        assertEquals("api:" + keyId, fb.get("user").getAsString());
        String fbId = fb.get("id").getAsString();
        assertEquals("MINOR_ISSUE", ok(api("PUT", s + "/feedback/" + fbId, "{\"status\": \"MINOR_ISSUE\", \"comment\": \"hmm\"}")).getAsJsonObject().get("status").getAsString());
        JsonObject delegated = ok(api("POST", s + "/delegate-feedback?groupId=risk", "{\"login\": \"alice\"}")).getAsJsonObject();
        // Index 2: the configured group holds two users, and delegation appends the new one after
        // them.
        JsonObject alice = delegated.getAsJsonObject("configuration").getAsJsonArray("feedbackUsersGroups").get(0).getAsJsonObject().getAsJsonArray("users").get(2).getAsJsonObject();
        assertEquals("alice", alice.getAsJsonObject("usersContainer").get("login").getAsString());
        assertTrue(alice.get("delegated").getAsBoolean());
        // addedBy records the caller who delegated.
        assertEquals("api:" + keyId, alice.get("addedBy").getAsString());
        assertEquals(200, api("DELETE", s + "/feedback/" + fbId, null).statusCode());
        // The deleted response was the only one, so the list is empty.
        assertEquals(0, ok(api("GET", s, null)).getAsJsonObject().getAsJsonArray("feedbackResponses").size());

        // approval: the key becomes an approver through the role ro.reviewer on this artifact
        status(id, "WAITING_FOR_APPROVAL");
        // Approvers come only from the role ro.reviewer, which the key does not yet hold on this
        // artifact.
        assertTrue(refused(api("POST", s + "/approval", "{\"status\": \"APPROVED\"}")).contains("is not an approver"));
        ok(api("POST", "/artifact-role-assignments", reviewerRule(id)));
        ok(api("POST", s + "/approval", "{\"status\": \"APPROVED\", \"comment\": \"ok\"}"));
        assertEquals("APPROVED", ok(api("GET", s, null)).getAsJsonObject().get("status").getAsString());
        // Editing the approval with PUT also moves the sign-off status to the new answer.
        assertEquals("REJECTED", ok(api("PUT", s + "/approval", "{\"status\": \"REJECTED\", \"comment\": \"no\"}")).getAsJsonObject().get("status").getAsString());
        assertEquals("REJECTED", ok(api("GET", s, null)).getAsJsonObject().get("status").getAsString());
        assertEquals(200, api("DELETE", s + "/approval", null).statusCode());
        // Deleting the approval returns the sign-off to waiting.
        assertEquals("WAITING_FOR_APPROVAL", ok(api("GET", s, null)).getAsJsonObject().get("status").getAsString());
        JsonObject d = ok(api("POST", s + "/delegate-approval", "{\"login\": \"bob\"}")).getAsJsonObject();
        assertTrue(d.getAsJsonObject("configuration").getAsJsonArray("approvers").toString().contains("\"login\":\"bob\""), d.toString());

        // recurrence: activating it needs the Blueprint Designer licence; deactivated it is stored
        assertTrue(refused(api("POST", s + "/schedule-reset", "{\"activated\": true, \"days\": 1}")).contains("does not allow you to use the sign-off recurrence"));
        // A deactivated recurrence is stored even without the licence.
        JsonObject r = ok(api("POST", s + "/schedule-reset", "{\"activated\": false, \"days\": 0, \"weeks\": 2}")).getAsJsonObject();
        assertEquals(2, r.getAsJsonObject("configuration").getAsJsonObject("recurrenceConfiguration").get("weeks").getAsInt());

        // the scheduled reset: an approved sign-off whose recurrence (activated under a licence) is due starts a new cycle
        ok(api("POST", s + "/approval", "{\"status\": \"APPROVED\"}"));
        // (approved two weeks ago, to recur every week)
        LoanBlueprint.sql(env, "UPDATE signoffs SET signoff_json = jsonb_set(jsonb_set(jsonb_set(signoff_json, '{configuration,recurrenceConfiguration,activated}', 'true'),"
                + " '{configuration,recurrenceConfiguration,weeks}', '1'), '{statusDate}', to_jsonb(to_char((now() at time zone 'UTC') - interval '14 days', 'YYYY-MM-DD\"T\"HH24:MI:SS\"Z\"'))) WHERE signoff_artifact_id = '" + id + "'");
        assertEquals(200, env.login("alice", "secret").statusCode());
        // Fires the job at once instead of waiting for its schedule. It needs the admin session
        // opened just before.
        assertEquals(200, env.post("/dip/api/admin/scheduled-tasks/fire", "jobGroup", "signoff", "jobName", "reset-signoff").statusCode());
        JsonObject reset = null;
        // The job runs asynchronously, so the row is polled every 200 ms for up to 30 s. reset
        // keeps the last read for the assertions.
        for (long end = System.currentTimeMillis() + 30_000; System.currentTimeMillis() < end; Thread.sleep(200)) {
            reset = JsonParser.parseString(storedSignoff(id)).getAsJsonObject();
            if (reset.get("cycleIndex").getAsInt() == 1) break;
        }
        // A reset raises cycleIndex from 0 to 1 and clears the approver's answer.
        assertEquals(1, reset.get("cycleIndex").getAsInt(), reset.toString());
        assertEquals("NOT_STARTED", reset.get("status").getAsString());
        assertFalse(reset.has("approverResponse"), reset.toString());

        // the UI twins refuse a user without a licensed profile
        HttpResponse<String> ui = env.get("/dip/api/signoffs/get-steps-configurations?artifactId=" + id);
        assertEquals(403, ui.statusCode(), ui.body());
        assertEquals(403, env.get("/dip/api/signoffs/get-details?artifactId=" + id + "&stepId=review").statusCode());
    }

    /** Status rules: allowed moves only, abandon and its cancel, reset to a new cycle; actions only on the current step. */
    @Test
    void signoffStatusRules() throws Exception {
        String id = loan("Loan R");
        String s = signoff(id);
        // Setting the current status again is refused, as is jumping from NOT_STARTED straight to
        // APPROVED.
        assertTrue(refused(api("POST", s + "/update-status", "{\"targetStatus\": \"NOT_STARTED\"}")).contains("is already NOT_STARTED"));
        assertTrue(refused(api("POST", s + "/update-status", "{\"targetStatus\": \"APPROVED\"}")).contains("Unable to set the status to 'APPROVED'"));
        assertTrue(refused(api("POST", s + "/feedback?groupId=risk", "{\"status\": \"APPROVED\"}")).contains("must be waiting for feedback"));
        status(id, "WAITING_FOR_FEEDBACK");
        assertTrue(refused(api("POST", s + "/approval", "{\"status\": \"APPROVED\"}")).contains("must be waiting for an approval"));
        assertTrue(refused(api("POST", s + "/feedback?groupId=nope", "{\"status\": \"APPROVED\"}")).contains("Cannot find group 'nope'"));
        // the second key is in no group and holds no role
        HttpResponse<String> outsider = env.publicApi("POST", s + "/feedback?groupId=risk", other, "{\"status\": \"APPROVED\"}");
        // An admin key outside the group still cannot give feedback in it.
        assertTrue(refused(outsider).contains("is not part of the group 'risk'"));
        String fbId = ok(api("POST", s + "/feedback?groupId=risk", "{\"status\": \"APPROVED\"}")).getAsJsonObject().get("id").getAsString();
        // Only the author of a response may edit it.
        assertTrue(refused(env.publicApi("PUT", s + "/feedback/" + fbId, other, "{\"status\": \"MAJOR_ISSUE\"}")).contains("cannot edit this feedback"));

        status(id, "WAITING_FOR_APPROVAL");
        // feedback is closed once approval is asked; going back reopens it
        assertTrue(refused(api("POST", s + "/feedback?groupId=risk", "{\"status\": \"APPROVED\"}")).contains("must be waiting for feedback"));
        status(id, "WAITING_FOR_FEEDBACK");
        // Back to feedback and forward again, to show the moves are allowed both ways.
        status(id, "WAITING_FOR_APPROVAL");
        ok(api("POST", "/artifact-role-assignments", reviewerRule(id)));
        // REJECTED is the status before the abandon, so cancelling the abandon must return to it.
        ok(api("POST", s + "/approval", "{\"status\": \"REJECTED\"}"));

        // abandon, then cancel only back to the status before
        status(id, "ABANDONED");
        assertTrue(refused(api("POST", s + "/update-status", "{\"targetStatus\": \"APPROVED\"}")).contains("different status than it was before the abandon"));
        assertTrue(refused(api("PUT", s + "/approval", "{\"status\": \"APPROVED\"}")).contains("cannot be edited when the sign-off"));
        // Leaving ABANDONED is allowed only to the status held just before it.
        assertEquals("REJECTED", status(id, "REJECTED").get("status").getAsString());

        // reset to a new cycle: needs reloadConfForReset, drops the responses
        status(id, "ABANDONED");
        // Going from ABANDONED to NOT_STARTED starts a new cycle and needs reloadConfForReset.
        assertTrue(refused(api("POST", s + "/update-status", "{\"targetStatus\": \"NOT_STARTED\"}")).contains("'reloadConfForReset' is mandatory"));
        JsonObject next = ok(api("POST", s + "/update-status", "{\"targetStatus\": \"NOT_STARTED\", \"reloadConfForReset\": true}")).getAsJsonObject();
        // The new cycle has index 1, with feedback and approval cleared.
        assertEquals(1, next.get("cycleIndex").getAsInt());
        assertEquals(0, next.getAsJsonArray("feedbackResponses").size());
        assertFalse(next.has("approverResponse"));

        // the mandatory sign-off of "review" blocks finishing the step until it is approved
        JsonObject a = ok(api("GET", "/artifact/" + id, null)).getAsJsonObject().getAsJsonObject("artifact");
        // The artifact is sent back whole with only the step changed, so the PUT carries every
        // required field.
        a.getAsJsonObject("status").addProperty("stepId", "done");
        assertTrue(refused(api("PUT", "/artifact/" + id, a.toString())).contains("Unvalidated Step Ids : [review]"));
        status(id, "WAITING_FOR_APPROVAL");
        ok(api("POST", s + "/approval", "{\"status\": \"APPROVED\"}"));
        // The same body succeeds once the mandatory sign-off is approved.
        JsonObject moved = ok(api("PUT", "/artifact/" + id, a.toString())).getAsJsonObject().getAsJsonObject("artifact");
        assertEquals("done", moved.getAsJsonObject("status").get("stepId").getAsString());

        // once the artifact left "review", its sign-off is frozen; a sign-off exists only once per step
        assertTrue(refused(api("POST", s + "/update-status", "{\"targetStatus\": \"ABANDONED\"}")).contains("on a not active step"));
        assertTrue(refused(api("POST", s + "/create", null)).contains("A sign-off already exists"));
        String fresh = create(LoanBlueprint.BV, "Loan R2", "draft", "{\"title\": \"t\"}");
        // "draft" has no sign-off configuration, so nothing can be created there.
        assertTrue(refused(api("POST", "/artifact/" + fresh + "/workflow/step/draft/signoff/create", null)).contains("No sign-off configuration exists"));
    }
}
