package com.daltetra.gh.core;

import com.daltetra.gh.testsupport.GovernTestEnv;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;

/**
 * A blueprint "bp.loan" (version "bv.v1", active) written into the test database as a migration
 * writes provided blueprints: one field of every type, a three-step workflow whose first two steps
 * show one field each (views "v.draft" and "v.review"), a logical hook on
 * CREATE, UPDATE and DELETE, and a mandatory sign-off on the step "review" (feedback group "risk"
 * = the given API key and bob, approvers = role ro.reviewer). Blueprint versions with hooks are
 * made by the Blueprint Designer, which the licence gate refuses; the artifacts, hooks and
 * sign-offs of the jobs under test then run on it through the program's own code.
 */
final class LoanBlueprint {
    /**
     * Spliced verbatim into request bodies and into the trace row. It must name the same version
     * as the id in VERSION and the blueprintVersionId in SIGNOFF.
     */
    static final String BV = "{\"blueprintId\": \"bp.loan\", \"versionId\": \"bv.v1\"}";

    /** The hook: stamps "notes" with the phase and name, refuses amounts over 500 and the deletion of approved loans. */
    static final String HOOK = """
            from govern.core.logical_hook_handler import get_logical_hook_handler
            h = get_logical_hook_handler()
            if h.hookPhase == "DELETE":
                if h.existingEnrichedArtifact.artifact.fields.get("approved"):
                    h.status = "ERROR"
                    h.message = "an approved loan cannot be deleted"
            else:
                a = h.enrichedArtifact.artifact
                a.fields["notes"] = h.hookPhase + " " + a.name
                if (a.fields.get("amount") or 0) > 500:
                    h.status = "ERROR"
                    h.message = "amount over the hook limit"
                    h.fieldMessages["amount"] = "too high"
            """;

    /**
     * The hook "script" stays empty here. insert fills it with HOOK through Gson, so the Python
     * text is JSON-escaped by the library rather than by hand. "amount" allows up to 1000 while
     * the hook refuses anything over 500, so a value such as 600 passes field validation and is
     * refused only by the hook.
     */
    private static final String VERSION = """
            {"id": {"blueprintId": "bp.loan", "versionId": "bv.v1"}, "name": "Loan v1",
             "fieldDefinitions": {
               "amount": {"label": "Amount", "fieldType": "NUMBER", "sourceType": "STORE", "required": false, "min": 0, "max": 1000},
               "title": {"label": "Title", "fieldType": "TEXT", "sourceType": "STORE", "required": true},
               "notes": {"label": "Notes", "fieldType": "TEXT", "sourceType": "STORE", "required": false},
               "contract": {"label": "Contract", "fieldType": "UPLOADED_FILE", "sourceType": "STORE", "required": false},
               "project": {"label": "Project", "fieldType": "REFERENCE", "sourceType": "STORE", "required": false, "allowedBlueprints": ["bp.system.govern_project"]},
               "approved": {"label": "Approved", "fieldType": "BOOLEAN", "sourceType": "STORE", "required": false},
               "due": {"label": "Due", "fieldType": "DATE", "sourceType": "STORE", "required": false},
               "risk": {"label": "Risk", "fieldType": "CATEGORY", "sourceType": "STORE", "required": false, "categories": ["low", "high"],
                        "listConfig": {"cardinalityMin": 0, "cardinalityMax": 2}},
               "rate": {"label": "Rate", "fieldType": "TIME_SERIES", "sourceType": "STORE", "required": false, "xLabel": "day", "yLabel": "%"},
               "extra": {"label": "Extra", "fieldType": "JSON", "sourceType": "STORE", "required": false}},
             "workflowDefinition": {"stepDefinitions": [{"id": "draft", "name": "Draft"}, {"id": "review", "name": "Review"}, {"id": "done", "name": "Done"}]},
             "logicalHookList": [{"name": "stamp", "phases": ["CREATE", "UPDATE", "DELETE"], "script": ""}],
             "actions": {},
             "uiDefinition": {"views": {"v.draft": {"label": "Draft", "viewComponent": {"type": "text-field", "fieldId": "title", "label": "Loan title"}},
                                        "v.review": {"label": "Review", "viewComponent": {"type": "number-field", "fieldId": "amount", "label": "Loan amount"}}},
                              "uiStepDefinitions": {"draft": {"viewId": "v.draft"}, "review": {"viewId": "v.review"}, "done": {}}, "artifactPageViewId": null},
             "instructions": "", "iconMode": "INHERIT"}
            """;

    /**
     * KEYID is a placeholder, replaced in insert by the id of a key created at setup. The group
     * lists the key first and bob second, so a delegated user is appended at index 2.
     */
    private static final String SIGNOFF = """
            {"id": {"blueprintVersionId": {"blueprintId": "bp.loan", "versionId": "bv.v1"}, "stepId": "review"},
             "title": "Loan review", "description": "Check the loan", "mandatory": true,
             "feedbackUsersGroups": [{"id": "risk", "title": "Risk team", "users": [
               {"addedBy": "admin", "addedOn": "2024-01-01T00:00:00Z", "usersContainer": {"type": "global-api-key", "globalAPIKeyId": "KEYID"}},
               {"addedBy": "admin", "addedOn": "2024-01-01T00:00:00Z", "usersContainer": {"type": "user", "login": "bob"}}]}],
             "approvers": [{"addedBy": "admin", "addedOn": "2024-01-01T00:00:00Z", "usersContainer": {"type": "role", "roleId": "ro.reviewer"}}],
             "recurrenceConfiguration": {"activated": false, "days": 0, "weeks": 0, "months": 0, "years": 0, "reloadConf": false}}
            """;

    private LoanBlueprint() {
    }

    /** The id of a global API key, read from config/public-apikeys.json. */
    static String apiKeyId(GovernTestEnv env, String key) throws Exception {
        // Scans every entry of the key file and compares its "key" with the secret given.
        for (JsonElement k : JsonParser.parseString(Files.readString(env.home.resolve("config/public-apikeys.json"))).getAsJsonArray()) {
            if (key.equals(k.getAsJsonObject().get("key").getAsString())) return k.getAsJsonObject().get("id").getAsString();
        }
        // Fails the test setup when the key is not in the file.
        throw new AssertionError("no key " + key);
    }

    /** Writes the blueprint into the test database (before the server starts). */
    static void insert(GovernTestEnv env, String feedbackApiKeyId) throws Exception {
        JsonObject v = JsonParser.parseString(VERSION).getAsJsonObject();
        // Setting the script as a Gson property escapes its newlines and quotes inside the JSON.
        v.getAsJsonArray("logicalHookList").get(0).getAsJsonObject().addProperty("script", HOOK);
        sql(env, "INSERT INTO blueprints (blueprint_json) VALUES ('{\"id\": \"bp.loan\", \"name\": \"Loan\", \"icon\": \"dollar\", \"color\": \"#112233\", \"backgroundColor\": \"#ffffff\"}')");
        // Copies the permissions of bp.system.business_initiative and changes only blueprintId. If
        // that blueprint has no permissions row, the SELECT yields nothing and no row is inserted.
        sql(env, "INSERT INTO blueprint_permissions (blueprint_permissions_json) SELECT jsonb_set(blueprint_permissions_json, '{blueprintId}', '\"bp.loan\"')"
                + " FROM blueprint_permissions WHERE blueprint_permissions_blueprint_id = 'bp.system.business_initiative'");
        sql(env, "INSERT INTO blueprint_role_assignments (blueprint_role_assignments_json) VALUES"
                + " ('{\"blueprintId\": \"bp.loan\", \"inheritBlueprintIds\": [], \"roleAssignmentsRules\": {}, \"inheritArtifactFieldIds\": []}')");
        // The hook text contains quotes, so the JSON goes through quote before entering the SQL
        // literal.
        sql(env, "INSERT INTO blueprint_versions (blueprint_version_json) VALUES (" + quote(v.toString()) + ")");
        // The ACTIVE trace marks bv.v1 as the active version of bp.loan.
        sql(env, "INSERT INTO blueprint_version_traces (blueprint_version_trace_json) VALUES ('{\"blueprintVersionId\": " + BV + ", \"status\": \"ACTIVE\"}')");
        // The key id is only known after the key exists, so it is substituted here.
        sql(env, "INSERT INTO signoff_configurations (signoff_configuration_json) VALUES (" + quote(SIGNOFF.replace("KEYID", feedbackApiKeyId)) + ")");
    }

    /**
     * Also used by the tests to edit stored rows directly.
     */
    static void sql(GovernTestEnv env, String statement) throws Exception {
        GovernTestEnv.sql(env.database, statement);
    }

    private static String quote(String json) {
        // Doubles each single quote, the SQL escape inside a literal: it's becomes 'it''s'.
        return "'" + json.replace("'", "''") + "'";
    }
}
