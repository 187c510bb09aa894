package com.daltetra.gh.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer.LicenseLimitException;
import com.daltetra.dip.utils.JSON;
import com.daltetra.gh.core.models.artifacts.Artifact;
import com.daltetra.gh.core.models.blueprints.Blueprint;
import com.daltetra.gh.core.models.blueprints.BlueprintExport;
import com.daltetra.gh.core.models.blueprints.BlueprintVersion;
import com.daltetra.gh.core.models.blueprints.BlueprintVersionExport;
import com.daltetra.gh.core.models.blueprints.BlueprintVersionId;
import com.daltetra.gh.core.models.blueprints.BlueprintVersionStatus;
import com.daltetra.gh.core.models.custom_pages.CustomPage;
import com.daltetra.gh.core.models.enriched.EnrichedBlueprint;
import com.daltetra.gh.core.models.enriched.EnrichedBlueprintVersion;
import com.daltetra.gh.core.models.history.ActionType;
import com.daltetra.gh.core.models.migration_paths.BlueprintVersionMigrationPath;
import com.daltetra.gh.core.models.migration_paths.BlueprintVersionMigrationPathStatus;
import com.daltetra.gh.core.models.security.UsersContainersValidationConfig;
import com.daltetra.gh.core.models.signoff.SignoffConfiguration;
import com.daltetra.gh.core.models.signoff.SignoffConfigurationId;
import com.daltetra.gh.core.models.ui.UIBlueprintVersion;
import com.daltetra.gh.core.services.artifacts.IArtifactsDataService;
import com.daltetra.gh.core.services.artifacts.IArtifactsService;
import com.daltetra.gh.core.services.blueprints.IAdminBlueprintsAnalysisService;
import com.daltetra.gh.core.services.blueprints.IAdminBlueprintsService;
import com.daltetra.gh.core.services.blueprints.IBlueprintsDataService;
import com.daltetra.gh.core.services.custom_pages.IAdminCustomPagesService;
import com.daltetra.gh.core.services.custom_pages.ICustomPagesDataService;
import com.daltetra.gh.core.services.import_export.IExportedEntityMigrationService;
import com.daltetra.gh.core.services.migration_paths.IAdminBlueprintVersionMigrationPathsService;
import com.daltetra.gh.core.services.migration_paths.IBlueprintVersionMigrationPathsService;
import com.daltetra.gh.core.services.signoff.IAdminBlueprintVersionSignoffConfigurationsService;
import com.daltetra.gh.core.services.signoff.ISignoffsDataService;
import com.daltetra.gh.core.services.validation.errors.ValidationException;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The governance-model jobs that the "Blueprint Designer" licence feature gates (there is no
 * licence, so the gate refuses): each test shows the refusal of the service's public method, then
 * runs what that method runs after the check — its own private steps, the validation, the data
 * services and DAOs — on the server's Spring services and a database made by init-db.
 */
class GovernanceModelBehindGateTest {
    private static GovernServices s;
    private static AuthCtx alice;
    private static IAdminBlueprintsService admin;

    @BeforeAll
    static void start() throws Exception {
        s = new GovernServices();
        alice = s.user("alice");
        admin = s.bean(IAdminBlueprintsService.class);
    }

    @AfterAll
    static void stop() throws Exception {
        if (s != null) s.close();
    }

    private static final String RICH_VERSION = """
            {"name": "Version 1",
             "iconMode": "ICON", "icon": "dollar", "color": "#112233", "backgroundColor": "#ffffff",
             "instructions": "Fill in the loan",
             "fieldDefinitions": {
               "amount": {"label": "Amount", "fieldType": "NUMBER", "sourceType": "STORE", "min": 0, "max": 1000},
               "notes": {"label": "Notes", "fieldType": "TEXT", "sourceType": "STORE"},
               "contract": {"label": "Contract", "fieldType": "UPLOADED_FILE", "sourceType": "STORE"},
               "project": {"label": "Project", "fieldType": "REFERENCE", "sourceType": "STORE", "allowedBlueprints": ["bp.system.govern_project"]},
               "approved": {"label": "Approved", "fieldType": "BOOLEAN", "sourceType": "STORE"},
               "due": {"label": "Due", "fieldType": "DATE", "sourceType": "STORE"},
               "risk": {"label": "Risk", "fieldType": "CATEGORY", "sourceType": "STORE", "categories": ["low", "high"],
                        "listConfig": {"cardinalityMin": 0, "cardinalityMax": 2}},
               "rate": {"label": "Rate", "fieldType": "TIME_SERIES", "sourceType": "STORE", "xLabel": "day", "yLabel": "%"},
               "extra": {"label": "Extra", "fieldType": "JSON", "sourceType": "STORE"}
             },
             "workflowDefinition": {"stepDefinitions": [{"id": "draft", "name": "Draft"}, {"id": "review", "name": "Review", "displaySignoffAfterView": true}]},
             "logicalHookList": [{"name": "stamp", "phases": ["CREATE", "UPDATE"], "script": "from govern.core.logical_hook_handler import get_logical_hook_handler\\nget_logical_hook_handler().enrichedArtifact.artifact.fields['notes'] = 'stamped'\\n"}],
             "actions": {"recompute": {"name": "Recompute", "script": "print('recomputed')"}},
             "uiDefinition": {
               "artifactPageViewId": "main",
               "views": {
                 "main": {"label": "Main", "viewComponent": {"type": "container", "label": "All", "layout": {"type": "sequential", "viewComponents": [
                   {"type": "number-field", "label": "Amount", "fieldId": "amount"},
                   {"type": "text-field", "label": "Notes", "fieldId": "notes", "keepSourceFormat": true},
                   {"type": "uploaded-file-field", "label": "Contract", "fieldId": "contract"},
                   {"type": "card-reference-field", "label": "Project card", "fieldId": "project"},
                   {"type": "table-reference-field", "label": "Project table", "fieldId": "project"},
                   {"type": "boolean-field", "label": "Approved", "fieldId": "approved",
                    "visibilityCondition": {"type": "field-value", "fieldId": "amount", "conditionType": "IS_EMPTY", "negateCondition": true}},
                   {"type": "date-field", "label": "Due", "fieldId": "due"},
                   {"type": "category-field", "label": "Risk", "fieldId": "risk"},
                   {"type": "time-series-field", "label": "Rate", "fieldId": "rate", "detailed": true},
                   {"type": "action", "label": "Recompute", "actionId": "recompute", "actionLabel": "Recompute now"},
                   {"type": "plugin-action", "label": "Plugin", "pluginId": "some-plugin", "actionId": "run", "actionLabel": "Run"}
                 ]}}},
                 "review_view": {"label": "Review", "viewComponent": {"type": "boolean-field", "label": "Approved", "fieldId": "approved"}}
               },
               "uiStepDefinitions": {"draft": {"viewId": "main"}, "review": {"viewId": "review_view"}}
             }}
            """;

    private static EnrichedBlueprint newBlueprint(String identifier) throws Exception {
        Blueprint b = JSON.parse("{\"name\": \"BP " + identifier + "\", \"icon\": \"x\", \"color\": \"#000000\"}", Blueprint.class);
        return s.step(ActionType.BLUEPRINT_CREATE, alice, admin, "performBlueprintCreation", b, identifier);
    }

    /** Creates a version as createBlueprintVersion does after its licence check. */
    private static BlueprintVersion newVersion(String blueprintId, String identifier, String originVersionId) throws Exception {
        BlueprintVersion v = s.step(ActionType.BLUEPRINT_VERSION_CREATE, alice, admin, "prepareBlueprintVersionForCreation",
                blueprintId, identifier, "Version " + identifier, originVersionId, null);
        s.step(ActionType.BLUEPRINT_VERSION_CREATE, alice, admin, "performBlueprintVersionCreation", v, originVersionId);
        s.step(ActionType.BLUEPRINT_VERSION_CREATE, alice, admin, "performSignoffsConfigurationsCopyFromOrigin", originVersionId, v);
        return v;
    }

    private static BlueprintVersion rich(BlueprintVersionId id) {
        BlueprintVersion v = JSON.parse(RICH_VERSION, BlueprintVersion.class);
        v.id = id;
        return v;
    }

    private static EnrichedBlueprintVersion saveVersion(BlueprintVersion v) throws Exception {
        return s.step(ActionType.BLUEPRINT_VERSION_SAVE, alice, admin, "performBlueprintVersionSave", v, false);
    }

    private static void activate(BlueprintVersionId id) throws Exception {
        s.step(ActionType.BLUEPRINT_VERSION_STATUS_UPDATE, alice, admin, "performBlueprintVersionStatusUpdate", id, BlueprintVersionStatus.ACTIVE);
    }

    @Test
    void job11AdminBlueprintsBehindTheGate() throws Exception {
        Blueprint posted = JSON.parse("{\"name\": \"Loan\"}", Blueprint.class);
        LicenseLimitException refused = assertThrows(LicenseLimitException.class,
                () -> s.action(ActionType.BLUEPRINT_CREATE, alice, () -> admin.createBlueprint(alice, posted, "loan")));
        assertTrue(refused.getMessage().contains("Blueprint Designer"), refused.getMessage());

        EnrichedBlueprint created = newBlueprint("loan");
        assertEquals("bp.loan", created.blueprint.id);
        assertThrows(ValidationException.class, () -> newBlueprint("loan"), "the id is taken");
        created.blueprint.name = "Loans";
        s.step(ActionType.BLUEPRINT_SAVE, alice, admin, "performBlueprintSave", created.blueprint);
        assertEquals("Loans", admin.getBlueprint(alice, "bp.loan").blueprint.name);
        assertTrue(admin.listBlueprints(alice).stream().anyMatch(b -> b.blueprint.id.equals("bp.loan")));

        // export with versions, then the import's own steps bring it back under another id
        newVersion("bp.loan", "v1", null);
        IExportedEntityMigrationService wrap = s.bean(IExportedEntityMigrationService.class);
        JsonObject exported = JSON.parse(JSON.json(wrap.wrapToExportedEntity(admin.exportBlueprintWithVersions(alice, "bp.loan"))), JsonObject.class);
        BlueprintExport export = wrap.unwrapAndMigrateExportedEntity(exported, BlueprintExport.class);
        assertEquals(List.of("bv.v1"), export.blueprintVersionsWithOriginVersionId.stream().map(e -> e.blueprintVersion.id.versionId).toList());
        assertThrows(LicenseLimitException.class, () -> s.action(ActionType.BLUEPRINT_IMPORT, alice, () -> admin.importBlueprintWithVersions(alice, export,
                UsersContainersValidationConfig.ValidationBehavior.ALL, BlueprintVersionExport.MigrationPathImportBehavior.IMPORT_WITHOUT_MIGRATIONS)));
        export.blueprint.id = null;
        s.step(ActionType.BLUEPRINT_IMPORT, alice, admin, "performBlueprintCreation", export.blueprint, "loan_copy");
        BlueprintVersion copied = export.blueprintVersionsWithOriginVersionId.get(0).blueprintVersion;
        copied.id.blueprintId = "bp.loan_copy";
        s.step(ActionType.BLUEPRINT_IMPORT, alice, admin, "performBlueprintVersionCreation", copied, null);
        assertEquals("Version v1", s.bean(IBlueprintsDataService.class).getBlueprintVersion(copied.id).blueprintVersion.name);

        // delete (not gated): refused while versions remain, then done
        ValidationException hasVersions = assertThrows(ValidationException.class,
                () -> s.action(ActionType.BLUEPRINT_DELETE, alice, () -> { admin.deleteBlueprint(alice, "bp.loan_copy"); return null; }));
        assertTrue(hasVersions.getMessage().contains("still has versions"), hasVersions.getMessage());
        s.action(ActionType.BLUEPRINT_VERSION_DELETE, alice, () -> { admin.deleteBlueprintVersion(alice, copied.id); return null; });
        s.action(ActionType.BLUEPRINT_DELETE, alice, () -> { admin.deleteBlueprint(alice, "bp.loan_copy"); return null; });
        assertNull(s.bean(IBlueprintsDataService.class).getBlueprintOrNull("bp.loan_copy"));
    }

    @Test
    void job12BlueprintVersionsBehindTheGate() throws Exception {
        newBlueprint("credit");
        LicenseLimitException refused = assertThrows(LicenseLimitException.class, () -> s.action(ActionType.BLUEPRINT_VERSION_CREATE, alice,
                () -> admin.createBlueprintVersion(alice, "bp.credit", "v1", "Version 1", null, null)));
        assertTrue(refused.getMessage().contains("Blueprint Designer"));

        BlueprintVersion v1 = newVersion("bp.credit", "v1", null);
        EnrichedBlueprintVersion saved = saveVersion(rich(v1.id));
        BlueprintVersion back = saved.blueprintVersion;
        assertEquals(Set.of("NUMBER", "TEXT", "UPLOADED_FILE", "REFERENCE", "BOOLEAN", "DATE", "CATEGORY", "TIME_SERIES", "JSON"),
                back.fieldDefinitions.values().stream().map(f -> f.fieldType.name()).collect(Collectors.toSet()));
        String views = JSON.json(back.uiDefinition);
        for (String type : List.of("container", "number-field", "text-field", "uploaded-file-field", "card-reference-field", "table-reference-field",
                "boolean-field", "date-field", "category-field", "time-series-field", "\"action\"", "plugin-action", "field-value")) {
            assertTrue(views.contains(type), type + " lost in " + views);
        }
        assertEquals(List.of("draft", "review"), back.workflowDefinition.stepDefinitions.stream().map(st -> st.id).toList());
        assertEquals("stamp", back.logicalHookList.get(0).name);
        assertEquals("Recompute", back.actions.get("recompute").name);
        assertEquals(BlueprintVersion.IconMode.ICON, back.iconMode);
        assertEquals("#112233", back.color);
        assertEquals(BlueprintVersionStatus.DRAFT, saved.blueprintVersionTrace.status);

        // status: forward only
        assertThrows(ValidationException.class, () -> s.step(ActionType.BLUEPRINT_VERSION_STATUS_UPDATE, alice, admin,
                "performBlueprintVersionStatusUpdate", v1.id, BlueprintVersionStatus.DRAFT));
        activate(v1.id);
        s.step(ActionType.BLUEPRINT_VERSION_STATUS_UPDATE, alice, admin, "performBlueprintVersionStatusUpdate", v1.id, BlueprintVersionStatus.ARCHIVED);
        UIBlueprintVersion read = s.action(ActionType.UNKNOWN, alice, () -> admin.getBlueprintVersion(alice, v1.id));
        assertEquals(BlueprintVersionStatus.ARCHIVED, read.blueprintVersionTrace.status);

        // a version made from an origin copies it; count, analysis, export; delete
        BlueprintVersion v2 = newVersion("bp.credit", "v2", "bv.v1");
        EnrichedBlueprintVersion v2Read = s.bean(IBlueprintsDataService.class).getBlueprintVersion(v2.id);
        assertEquals(back.fieldDefinitions.keySet(), v2Read.blueprintVersion.fieldDefinitions.keySet());
        assertEquals("bv.v1", v2Read.blueprintVersionTrace.originVersionId);
        assertEquals(0, admin.countBlueprintVersionExistingArtifacts(alice, v2.id));
        assertFalse(s.action(ActionType.UNKNOWN, alice, () -> s.bean(IAdminBlueprintsAnalysisService.class).analysis(alice, v2.id)).error);
        BlueprintVersionExport exported = admin.exportBlueprintVersion(alice, v2.id);
        assertEquals(v2.id, exported.blueprintVersion.id);
        s.action(ActionType.BLUEPRINT_VERSION_DELETE, alice, () -> { admin.deleteBlueprintVersion(alice, v2.id); return null; });
        assertNull(s.bean(IBlueprintsDataService.class).getBlueprintVersionOrNull(v2.id));
        // import: gated; its creation step brings the export back
        assertThrows(LicenseLimitException.class, () -> s.action(ActionType.BLUEPRINT_VERSION_IMPORT, alice, () -> admin.importBlueprintVersion(alice, exported,
                true, UsersContainersValidationConfig.ValidationBehavior.ALL, BlueprintVersionExport.MigrationPathImportBehavior.IMPORT_WITHOUT_MIGRATIONS)));
        s.step(ActionType.BLUEPRINT_VERSION_IMPORT, alice, admin, "performBlueprintVersionCreation", exported.blueprintVersion, "bv.v1");
        assertEquals("bv.v1", s.bean(IBlueprintsDataService.class).getBlueprintVersion(v2.id).blueprintVersionTrace.originVersionId);
        assertThrows(ValidationException.class, () -> s.step(ActionType.BLUEPRINT_VERSION_IMPORT, alice, admin,
                "performBlueprintVersionCreation", exported.blueprintVersion, null), "the id is taken");
    }

    @Test
    void job13SignoffConfigurationsBehindTheGate() throws Exception {
        newBlueprint("review");
        BlueprintVersion v1 = newVersion("bp.review", "v1", null);
        saveVersion(rich(v1.id));
        IAdminBlueprintVersionSignoffConfigurationsService signoffs = s.bean(IAdminBlueprintVersionSignoffConfigurationsService.class);
        SignoffConfiguration conf = JSON.parse("""
                {"id": {"blueprintVersionId": {"blueprintId": "bp.review", "versionId": "bv.v1"}, "stepId": "review"},
                 "title": "Approval", "description": "Sign the loan", "mandatory": true,
                 "feedbackUsersGroups": [{"id": "risk", "title": "Risk team", "users": [{"usersContainer": {"type": "user", "login": "bob"}}]}],
                 "approvers": [{"usersContainer": {"type": "role", "roleId": "ro.reviewer"}}]}
                """, SignoffConfiguration.class);
        LicenseLimitException refused = assertThrows(LicenseLimitException.class,
                () -> s.action(ActionType.SIGNOFF_CONFIGURATIONS_CREATE, alice, () -> signoffs.createSignoffConfiguration(alice, conf)));
        assertTrue(refused.getMessage().contains("Blueprint Designer"));

        // creation after the check: merge with nothing, validate, store
        SignoffConfiguration merged = s.step(ActionType.SIGNOFF_CONFIGURATIONS_CREATE, alice, signoffs, "mergeSignoffConfigurations",
                new SignoffConfiguration(), conf, alice.getIdentifier());
        s.step(ActionType.SIGNOFF_CONFIGURATIONS_CREATE, alice, signoffs, "validateAndStoreBlueprintVersionSignoffConfigurations",
                merged, true, UsersContainersValidationConfig.buildValidateAll());
        List<SignoffConfiguration> listed = signoffs.getBlueprintVersionSignoffsConfigurations(alice, v1.id);
        assertEquals(1, listed.size());
        assertEquals("alice", listed.get(0).approvers.get(0).addedBy);

        // saving that changes only who signs is not gated; a step that does not exist is refused
        SignoffConfiguration onlyPeople = JSON.deepCopy(listed.get(0));
        onlyPeople.approvers = JSON.parse("[{\"usersContainer\": {\"type\": \"user\", \"login\": \"bob\"}}]",
                com.google.gson.reflect.TypeToken.getParameterized(List.class, com.daltetra.gh.core.models.signoff.SignoffUser.class).getType());
        s.action(ActionType.SIGNOFF_CONFIGURATIONS_SAVE, alice, () -> signoffs.saveSignoffConfiguration(alice, onlyPeople));
        assertEquals("{\"type\":\"user\",\"login\":\"bob\"}", JSON.json(signoffs.getSignoffConfiguration(alice, conf.id).approvers.get(0).usersContainer));
        SignoffConfiguration retitled = JSON.deepCopy(onlyPeople);
        retitled.title = "Other";
        assertThrows(LicenseLimitException.class, () -> s.action(ActionType.SIGNOFF_CONFIGURATIONS_SAVE, alice, () -> signoffs.saveSignoffConfiguration(alice, retitled)));
        SignoffConfiguration noStep = JSON.deepCopy(conf);
        noStep.id = JSON.parse("{\"blueprintVersionId\": {\"blueprintId\": \"bp.review\", \"versionId\": \"bv.v1\"}, \"stepId\": \"nope\"}", SignoffConfigurationId.class);
        assertThrows(ValidationException.class, () -> s.action(ActionType.SIGNOFF_CONFIGURATIONS_SAVE, alice, () -> signoffs.saveSignoffConfiguration(alice, noStep)));

        // delete: gated, then the data service deletes it
        assertThrows(LicenseLimitException.class, () -> s.action(ActionType.SIGNOFF_CONFIGURATIONS_DELETE, alice,
                () -> { signoffs.deleteSignoffConfiguration(alice, conf.id); return null; }));
        s.tx(ActionType.SIGNOFF_CONFIGURATIONS_DELETE, alice, () -> { s.bean(ISignoffsDataService.class).deleteSignoffConfiguration(conf.id); return null; });
        assertTrue(signoffs.getBlueprintVersionSignoffsConfigurations(alice, v1.id).isEmpty());
    }

    @Test
    void job16CustomPagesBehindTheGate() throws Exception {
        IAdminCustomPagesService pages = s.bean(IAdminCustomPagesService.class);
        CustomPage page = JSON.parse("{\"type\": \"custom-html\", \"name\": \"Welcome\", \"icon\": \"home\", \"visible\": true, \"htmlContent\": \"<b>hi</b>\"}", CustomPage.class);
        assertThrows(LicenseLimitException.class, () -> s.action(ActionType.CUSTOM_PAGE_CREATE, alice, () -> pages.createCustomPage(alice, page, "welcome")));
        assertThrows(LicenseLimitException.class, () -> pages.getOrder(alice));

        CustomPage created = s.step(ActionType.CUSTOM_PAGE_CREATE, alice, pages, "performCustomPageCreationWithNewId", page, "welcome");
        assertEquals("cp.welcome", created.id);
        created.name = "Welcome!";
        s.step(ActionType.CUSTOM_PAGE_SAVE, alice, pages, "performCustomPageSave", created);
        assertEquals("Welcome!", pages.getCustomPage(alice, "cp.welcome").name);
        // a provided system page accepts only a visibility change
        CustomPage system = pages.getCustomPage(alice, "cp.system.model-registry");
        system.name = "Renamed";
        assertThrows(ValidationException.class, () -> s.step(ActionType.CUSTOM_PAGE_SAVE, alice, pages, "performCustomPageSave", system));

        // order, export/import (import keeps the exported id), delete
        List<String> order = pages.listCustomPages(alice).stream().map(p -> p.id).collect(Collectors.toList());
        order.remove("cp.welcome");
        order.add(0, "cp.welcome");
        s.tx(ActionType.CUSTOM_PAGE_ORDER_SAVE, alice, () -> s.bean(ICustomPagesDataService.class).saveOrder(order));
        assertEquals("cp.welcome", s.bean(ICustomPagesDataService.class).getOrder().customPageIds.get(0));
        IExportedEntityMigrationService wrap = s.bean(IExportedEntityMigrationService.class);
        JsonObject exported = JSON.parse(JSON.json(wrap.wrapToExportedEntity(pages.getCustomPage(alice, "cp.welcome"))), JsonObject.class);
        s.step(ActionType.CUSTOM_PAGE_DELETE, alice, pages, "performCustomPageDeletion", "cp.welcome");
        assertThrows(NotFoundException.class, () -> pages.getCustomPage(alice, "cp.welcome"));
        assertThrows(ValidationException.class, () -> s.step(ActionType.CUSTOM_PAGE_DELETE, alice, pages, "performCustomPageDeletion", "cp.system.model-registry"));
        CustomPage toImport = wrap.unwrapAndMigrateExportedEntity(exported, CustomPage.class);
        s.step(ActionType.CUSTOM_PAGE_IMPORT, alice, pages, "performCustomPageCreation", toImport);
        assertEquals("Welcome!", pages.getCustomPage(alice, "cp.welcome").name);
    }

    @Test
    void job17MigrationPathAppliedToAnItemRunsItsScript() throws Exception {
        newBlueprint("lease");
        BlueprintVersion v1 = newVersion("bp.lease", "v1", null);
        saveVersion(rich(v1.id));
        activate(v1.id);
        BlueprintVersion v2 = newVersion("bp.lease", "v2", "bv.v1");
        BlueprintVersion v2Content = rich(v2.id);
        v2Content.fieldDefinitions.put("principal", v2Content.fieldDefinitions.remove("amount"));
        v2Content.uiDefinition.views.remove("main");
        v2Content.uiDefinition.artifactPageViewId = null;
        v2Content.uiDefinition.uiStepDefinitions.remove("draft");
        v2Content.workflowDefinition.stepDefinitions.remove(0);
        saveVersion(v2Content);
        activate(v2.id);

        AuthCtx key = s.adminKeyCtx();
        Artifact item = JSON.parse("{\"blueprintVersionId\": {\"blueprintId\": \"bp.lease\", \"versionId\": \"bv.v1\"}, \"name\": \"Lease 1\", \"fields\": {\"amount\": 250}}", Artifact.class);
        String itemId = s.action(ActionType.ARTIFACT_CREATE, key, () -> s.bean(IArtifactsService.class).createArtifact(key, item)).artifactId;
        assertEquals("stamped", s.bean(IArtifactsDataService.class).getArtifact(itemId).artifact.fields.get("notes"), "the version's logical hook ran");

        IAdminBlueprintVersionMigrationPathsService paths = s.bean(IAdminBlueprintVersionMigrationPathsService.class);
        BlueprintVersionMigrationPath path = JSON.parse("""
                {"name": "v1 to v2", "status": "DRAFT", "blueprintVersionIdFrom": {"blueprintId": "bp.lease", "versionId": "bv.v1"},
                 "blueprintVersionIdTo": {"blueprintId": "bp.lease", "versionId": "bv.v2"},
                 "script": "from govern.core.migration_path_handler import get_migration_path_handler\\nh = get_migration_path_handler()\\nh.artifact.fields['principal'] = h.artifact.fields.pop('amount') * 2\\n"}
                """, BlueprintVersionMigrationPath.class);
        BlueprintVersionMigrationPath created = s.action(ActionType.BLUEPRINT_VERSION_MIGRATION_PATH_CREATE, alice, () -> paths.createBlueprintVersionMigrationPath(alice, path, "lease_v2"));
        assertEquals("mp.lease_v2", created.id);
        IBlueprintVersionMigrationPathsService apply = s.bean(IBlueprintVersionMigrationPathsService.class);
        assertTrue(apply.listBlueprintVersionMigrationPaths(key, itemId).isEmpty(), "a draft path is not offered");
        ValidationException draft = assertThrows(ValidationException.class, () -> s.action(ActionType.ARTIFACT_TEMPLATE_UPDATE, key,
                () -> { apply.applyBlueprintVersionMigrationPath(key, itemId, created.id); return null; }));
        assertTrue(draft.getMessage().contains("non-active"), draft.getMessage());
        s.action(ActionType.BLUEPRINT_VERSION_MIGRATION_PATH_UPDATE_STATUS, alice,
                () -> paths.updateBlueprintVersionMigrationPathStatus(alice, created.id, BlueprintVersionMigrationPathStatus.ACTIVE));
        assertEquals(List.of("mp.lease_v2"), apply.listBlueprintVersionMigrationPaths(key, itemId).stream().map(p -> p.id).toList());

        s.action(ActionType.ARTIFACT_TEMPLATE_UPDATE, key, () -> { apply.applyBlueprintVersionMigrationPath(key, itemId, created.id); return null; });
        Artifact migrated = s.bean(IArtifactsDataService.class).getArtifact(itemId).artifact;
        assertEquals("bv.v2", migrated.blueprintVersionId.versionId);
        assertEquals(500.0, ((Number) migrated.fields.get("principal")).doubleValue());
        assertFalse(migrated.fields.containsKey("amount"));
        // a path from v1 no longer applies to the migrated item; a path in use keeps its versions
        assertThrows(ValidationException.class, () -> s.action(ActionType.ARTIFACT_TEMPLATE_UPDATE, key,
                () -> { apply.applyBlueprintVersionMigrationPath(key, itemId, created.id); return null; }));
        assertThrows(ValidationException.class, () -> s.action(ActionType.BLUEPRINT_VERSION_DELETE, alice,
                () -> { admin.deleteBlueprintVersion(alice, v2.id); return null; }));
    }
}
