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
import com.daltetra.gh.core.models.analysis.AnalysisDefinition;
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
import com.daltetra.gh.core.models.blueprints.ui.view_components.ViewComponent;
import com.daltetra.gh.core.models.fields.definitions.types.category.StoredCategoryFieldDefinition;
import com.daltetra.gh.core.models.fields.definitions.types.number.StoredNumberFieldDefinition;
import com.daltetra.gh.core.models.roles.Role;
import com.daltetra.gh.core.models.roles.assignments.BlueprintRoleAssignments;
import com.daltetra.gh.core.models.roles.permissions.ArtifactPermissionsItem;
import com.daltetra.gh.core.models.roles.permissions.BlueprintPermissions;
import com.daltetra.gh.core.models.roles.permissions.EffectivePermissionsItem;
import com.daltetra.gh.core.models.roles.permissions.FieldPermissionsItem;
import com.daltetra.gh.core.services.roles_and_permissions.IRolesAndPermissionsService;
import com.daltetra.gh.core.services.roles_and_permissions.assignments.IAdminBlueprintRoleAssignmentsService;
import com.daltetra.gh.core.services.roles_and_permissions.permissions.IAdminBlueprintPermissionsService;
import com.daltetra.gh.core.services.roles_and_permissions.roles.IAdminRolesService;
import com.daltetra.gh.core.services.validation.IBlueprintVersionValidationService;
import com.daltetra.gh.core.services.validation.ICustomPageValidationService;
import com.daltetra.gh.core.services.validation.IRoleAssignmentsValidationService;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The governance-model jobs that the "Blueprint Designer" licence feature gates (there is no
 * licence, so the gate refuses): each job test shows the refusal of the service's public method,
 * then runs what that method runs after the check — its own private steps, the validation, the data
 * services and DAOs — on the server's Spring services and a database made by init-db. Then the
 * rules these jobs rest on: blueprint version validation, role assignment rules and the
 * computation of permissions.
 */
class GovernanceModelServicesTest {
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

    private static Artifact item(String id) throws Exception {
        return s.tx(ActionType.UNKNOWN, alice, () -> s.bean(IArtifactsDataService.class).getArtifact(id).artifact);
    }

    @Test
    void adminBlueprintsBehindTheGate() throws Exception {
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
    void blueprintVersionsBehindTheGate() throws Exception {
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
        // analysing a version without a workflow definition reports the origin's steps it must keep; a hint is optional
        BlueprintVersion v3 = rich(newVersion("bp.credit", "v3", null).id);
        v3.workflowDefinition.stepDefinitions.get(0).analysisDefinition = JSON.parse("{\"missing\": \"ERROR\", \"hint\": \"Keep it\"}", AnalysisDefinition.class);
        v3.fieldDefinitions.get("notes").analysisDefinition = JSON.parse("{\"missing\": \"WARNING\"}", AnalysisDefinition.class);
        saveVersion(v3);
        BlueprintVersion v4 = newVersion("bp.credit", "v4", "bv.v3");
        v4.fieldDefinitions.remove("notes");
        v4.workflowDefinition = null;
        assertTrue(s.action(ActionType.UNKNOWN, alice, () -> s.bean(IAdminBlueprintsAnalysisService.class).analysis(alice, v4)).error);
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
    void signoffConfigurationsBehindTheGate() throws Exception {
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
    void customPagesBehindTheGate() throws Exception {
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

        // a stored matrix page with chart settings reads back equal to itself
        CustomPage matrix = JSON.parse("{\"type\": \"artifact-matrix\", \"name\": \"Risks\", \"icon\": \"grid\", \"artifactMatrixSettings\": {\"artifactMatrixChartSettings\": {\"xAxisName\": \"x\", \"yAxisName\": \"y\"}}}", CustomPage.class);
        s.step(ActionType.CUSTOM_PAGE_CREATE, alice, pages, "performCustomPageCreationWithNewId", matrix, "risks");
        CustomPage risks = pages.getCustomPage(alice, "cp.risks");
        assertEquals(risks, pages.getCustomPage(alice, "cp.risks"));
        assertEquals(risks.hashCode(), pages.getCustomPage(alice, "cp.risks").hashCode());
        // a kanban page's search filters are validated like a table page's
        String badFilter = ", \"id\": \"cp.k\", \"name\": \"K\", \"icon\": \"k\", \"artifactSearchSettings\": {\"artifactFilters\": [{\"type\": \"blueprints\", \"blueprintIds\": [\"nope\"]}]}}";
        for (String type : List.of("artifact-table", "artifact-kanban-view")) {
            CustomPage bad = JSON.parse("{\"type\": \"" + type + "\"" + badFilter, CustomPage.class);
            ValidationException e = assertThrows(ValidationException.class, () -> s.tx(ActionType.CUSTOM_PAGE_SAVE, alice,
                    () -> { s.bean(ICustomPageValidationService.class).validateCustomPage(bad); return null; }), type);
            assertTrue(e.getMessage().contains("Invalid blueprintId: nope"), e.getMessage());
        }
    }

    @Test
    void migrationPathAppliedToAnItemRunsItsScript() throws Exception {
        newBlueprint("lease");
        BlueprintVersion v1 = newVersion("bp.lease", "v1", null);
        saveVersion(rich(v1.id));
        activate(v1.id);
        BlueprintVersion v2 = newVersion("bp.lease", "v2", "bv.v1");
        // v2 calls the amount "principal"
        BlueprintVersion v2Content = JSON.parse(RICH_VERSION.replace("\"amount\"", "\"principal\""), BlueprintVersion.class);
        v2Content.id = v2.id;
        saveVersion(v2Content);
        activate(v2.id);

        AuthCtx key = s.adminKeyCtx();
        Artifact item = JSON.parse("{\"blueprintVersionId\": {\"blueprintId\": \"bp.lease\", \"versionId\": \"bv.v1\"}, \"name\": \"Lease 1\", \"status\": {\"stepId\": \"draft\"}, \"fields\": {\"amount\": 250}}", Artifact.class);
        String itemId = s.action(ActionType.ARTIFACT_CREATE, key, () -> s.bean(IArtifactsService.class).createArtifact(key, item)).artifactId;
        assertEquals("stamped", item(itemId).fields.get("notes"), "the version's logical hook ran");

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
        Artifact migrated = item(itemId);
        assertEquals("bv.v2", migrated.blueprintVersionId.versionId);
        assertEquals(500.0, ((Number) migrated.fields.get("principal")).doubleValue());
        assertFalse(migrated.fields.containsKey("amount"));
        // a path from v1 no longer applies to the migrated item; a path in use keeps its versions
        assertThrows(ValidationException.class, () -> s.action(ActionType.ARTIFACT_TEMPLATE_UPDATE, key,
                () -> { apply.applyBlueprintVersionMigrationPath(key, itemId, created.id); return null; }));
        assertThrows(ValidationException.class, () -> s.action(ActionType.BLUEPRINT_VERSION_DELETE, alice,
                () -> { admin.deleteBlueprintVersion(alice, v2.id); return null; }));
    }

    /** A rich version with one change, validated as saving and creating validate it. */
    private static void validate(java.util.function.Consumer<BlueprintVersion> change) throws Exception {
        BlueprintVersion v = rich(BlueprintVersionId.build("bp.rules", "bv.v1"));
        change.accept(v);
        s.bean(IBlueprintVersionValidationService.class).validateBlueprintVersion(v);
    }

    private static void refused(String expected, java.util.function.Consumer<BlueprintVersion> change) {
        ValidationException e = assertThrows(ValidationException.class, () -> validate(change), expected);
        assertTrue(e.getMessage().contains(expected), expected + " / " + e.getMessage());
    }

    @Test
    void blueprintVersionValidationRules() throws Exception {
        validate(v -> { });
        // number bounds: either may be left open; set both, max may not be below min
        validate(v -> ((StoredNumberFieldDefinition) v.fieldDefinitions.get("amount")).min = null);
        validate(v -> ((StoredNumberFieldDefinition) v.fieldDefinitions.get("amount")).max = null);
        refused("max cannot be inferior to min", v -> ((StoredNumberFieldDefinition) v.fieldDefinitions.get("amount")).max = -1.0);
        // workflow steps and UI steps name the same steps, once each
        refused("do not exactly match", v -> v.uiDefinition.uiStepDefinitions.remove("review"));
        refused("Duplicate stepValue ID", v -> v.workflowDefinition.stepDefinitions.add(JSON.deepCopy(v.workflowDefinition.stepDefinitions.get(0))));
        refused("View Id `nowhere` does not exist", v -> v.uiDefinition.uiStepDefinitions.get("draft").viewId = "nowhere");
        refused("View Id `gone` does not exist", v -> v.uiDefinition.artifactPageViewId = "gone");
        // a field component shows a field of its own type that exists; an action component an action of the version
        refused("can't be bound to fieldDefinition of type 'TEXT'", v -> v.uiDefinition.views.get("review_view").viewComponent =
                JSON.parse("{\"type\": \"number-field\", \"label\": \"N\", \"fieldId\": \"notes\"}", ViewComponent.class));
        refused("Field id 'ghost' does not exist", v -> v.uiDefinition.views.get("review_view").viewComponent =
                JSON.parse("{\"type\": \"boolean-field\", \"label\": \"G\", \"fieldId\": \"ghost\"}", ViewComponent.class));
        refused("action id 'missing' does not exist", v -> v.uiDefinition.views.get("review_view").viewComponent =
                JSON.parse("{\"type\": \"action\", \"label\": \"A\", \"actionId\": \"missing\", \"actionLabel\": \"Go\"}", ViewComponent.class));
        // field definitions
        refused("must contain at least one category", v -> ((StoredCategoryFieldDefinition) v.fieldDefinitions.get("risk")).categories = Set.of());
        refused("can not be inferior than minimum cardinality", v -> v.fieldDefinitions.get("risk").listConfig.cardinalityMin = 3);
        refused("label is mandatory", v -> v.fieldDefinitions.get("due").label = " ");
        refused("hierarchical parent", v -> v.hierarchicalParentFieldId = "nope");
        refused("Logical hook name is required", v -> v.logicalHookList.get(0).name = "");
    }

    @Test
    void roleAssignmentRules() throws Exception {
        newBlueprint("assigned");
        IRoleAssignmentsValidationService rules = s.bean(IRoleAssignmentsValidationService.class);
        s.action(ActionType.ROLE_CREATE, alice, () -> s.bean(IAdminRolesService.class).createRole(alice, JSON.parse("{\"label\": \"Checker\"}", Role.class), "checker"));
        String valid = """
                {"blueprintId": "bp.assigned", "inheritBlueprintIds": ["bp.system.govern_project"], "inheritArtifactFieldIds": [],
                 "roleAssignmentsRules": {"ro.checker": [{"userContainers": [{"type": "user", "login": "bob"}, {"type": "group", "groupName": "administrators"}],
                   "criteria": [{"type": "artifact-existing-field-value", "fieldId": "risk", "operator": "IN", "value": ["high"]}]}]}}
                """;
        rules.validateBlueprintRoleAssignments(JSON.parse(valid, BlueprintRoleAssignments.class));

        java.util.Map<String, String> broken = new java.util.LinkedHashMap<>();
        broken.put("Role not found: ro.ghost", valid.replace("ro.checker", "ro.ghost"));
        broken.put("Inherited blueprint ID not found: bp.nope", valid.replace("bp.system.govern_project", "bp.nope"));
        broken.put("Blueprint not found: bp.unknown", valid.replace("\"bp.assigned\"", "\"bp.unknown\""));
        broken.put("User(s) not found: [nobody]", valid.replace("\"bob\"", "\"nobody\""));
        broken.put("Group(s) not found: [ghosts]", valid.replace("administrators", "ghosts"));
        broken.put("User login cannot be empty", valid.replace("\"bob\"", "\"\""));
        broken.put("RoleUsersContainer is currently not possible", valid.replace("{\"type\": \"user\", \"login\": \"bob\"}", "{\"type\": \"role\", \"roleId\": \"ro.checker\"}"));
        broken.put("must be a non-empty list", valid.replace("[\"high\"]", "\"high\""));
        broken.put("must not be set", valid.replace("\"IN\"", "\"IS_EMPTY\""));
        for (java.util.Map.Entry<String, String> b : broken.entrySet()) {
            Exception e = assertThrows(Exception.class, () -> rules.validateBlueprintRoleAssignments(JSON.parse(b.getValue(), BlueprintRoleAssignments.class)), b.getKey());
            assertTrue(e.getMessage().contains(b.getKey()), b.getKey() + " / " + e.getMessage());
        }
    }

    @Test
    void permissionsComputedFromEveryoneRolesAndDefaults() throws Exception {
        newBlueprint("perm");
        BlueprintVersion v1 = newVersion("bp.perm", "v1", null);
        saveVersion(rich(v1.id));
        s.action(ActionType.ROLE_CREATE, alice, () -> s.bean(IAdminRolesService.class).createRole(alice, JSON.parse("{\"label\": \"Editor\"}", Role.class), "editor"));
        s.action(ActionType.ROLE_CREATE, alice, () -> s.bean(IAdminRolesService.class).createRole(alice, JSON.parse("{\"label\": \"Creator\"}", Role.class), "creator"));
        IAdminBlueprintPermissionsService permissions = s.bean(IAdminBlueprintPermissionsService.class);
        IAdminBlueprintRoleAssignmentsService assignments = s.bean(IAdminBlueprintRoleAssignmentsService.class);
        s.action(ActionType.BLUEPRINT_PERMISSIONS_CREATE, alice, () -> permissions.createBlueprintPermissions(alice, JSON.parse("""
                {"blueprintId": "bp.perm",
                 "everyonePermissions": {"artifactPermissionsItem": {"read": true}, "fieldsDefaultRead": true, "fieldsDefaultWrite": false,
                                         "fieldPermissionsItems": {"notes": {"read": false, "write": false}}},
                 "rolePermissions": {
                   "ro.editor": {"artifactPermissionsItem": {"read": true, "write": true}, "fieldsDefaultRead": false, "fieldsDefaultWrite": true,
                                 "fieldPermissionsItems": {"amount": {"read": true, "write": false}}},
                   "ro.creator": {"artifactPermissionsItem": {"create": true}}}}
                """, BlueprintPermissions.class)));
        AuthCtx bob = s.user("bob");

        EffectivePermissionsItem plain = permissionsOf(bob, v1.id);
        assertEquals("read", rights(plain.artifactPermissionsItem));
        assertEquals("", rights(plain.fieldPermissionsItems.get("notes")), "the field's own everyone entry replaces the default");
        assertEquals("read", rights(plain.fieldPermissionsItems.get("due")));

        s.action(ActionType.BLUEPRINT_ROLE_ASSIGNMENTS_CREATE, alice, () -> assignments.createBlueprintRoleAssignments(alice, JSON.parse("""
                {"blueprintId": "bp.perm", "roleAssignmentsRules": {"ro.editor": [{"userContainers": [{"type": "user", "login": "bob"}]}]}}
                """, BlueprintRoleAssignments.class)));
        EffectivePermissionsItem editor = permissionsOf(bob, v1.id);
        assertEquals("read write", rights(editor.artifactPermissionsItem));
        assertEquals("read write", rights(editor.fieldPermissionsItems.get("notes")), "the role's default write (which implies read) adds to everyone's entry");
        assertEquals("read", rights(editor.fieldPermissionsItems.get("amount")), "the role's own entry for the field replaces its default");
        assertEquals("read write", rights(editor.fieldPermissionsItems.get("due")));

        // create grants read at blueprint level
        s.action(ActionType.BLUEPRINT_PERMISSIONS_SAVE, alice, () -> permissions.saveBlueprintPermissions(alice, JSON.parse("""
                {"blueprintId": "bp.perm", "rolePermissions": {"ro.creator": {"artifactPermissionsItem": {"create": true}}}}
                """, BlueprintPermissions.class)));
        s.action(ActionType.BLUEPRINT_ROLE_ASSIGNMENTS_SAVE, alice, () -> assignments.saveBlueprintRoleAssignments(alice, JSON.parse("""
                {"blueprintId": "bp.perm", "roleAssignmentsRules": {"ro.creator": [{"userContainers": [{"type": "user", "login": "bob"}]}]}}
                """, BlueprintRoleAssignments.class)));
        assertEquals("read create", rights(permissionsOf(bob, v1.id).artifactPermissionsItem));

        // without permissions of its own, the blueprint uses the default ones; an architect has every right
        s.action(ActionType.BLUEPRINT_PERMISSIONS_DELETE, alice, () -> { permissions.deleteBlueprintPermissions(alice, "bp.perm"); return null; });
        BlueprintPermissions defaults = permissions.getDefaultBlueprintPermissions(alice);
        assertEquals(rights(defaults.everyonePermissions.artifactPermissionsItem), rights(permissionsOf(bob, v1.id).artifactPermissionsItem));
        EffectivePermissionsItem architect = permissionsOf(alice, v1.id);
        assertEquals("read write delete create admin", rights(architect.artifactPermissionsItem));
        assertEquals("read write", rights(architect.fieldPermissionsItems.get("notes")));
        // a system-locked blueprint keeps its items read-only for others
        EffectivePermissionsItem locked = s.tx(ActionType.UNKNOWN, alice, () -> s.bean(IRolesAndPermissionsService.class)
                .computeAssignedRolesAndPermissionsCtxAtBlueprintLevel(bob, s.bean(IBlueprintsDataService.class).getBlueprint("bp.system.daltetra_project")).effectivePermissionsItem);
        assertTrue(locked.systemLocked);
        assertFalse(locked.artifactPermissionsItem.write || locked.artifactPermissionsItem.create || locked.artifactPermissionsItem.delete);
    }

    private static EffectivePermissionsItem permissionsOf(AuthCtx who, BlueprintVersionId id) throws Exception {
        return s.tx(ActionType.UNKNOWN, alice, () -> s.bean(IRolesAndPermissionsService.class).computeAssignedRolesAndPermissionsCtxAtBlueprintVersionLevel(
                who, s.bean(IBlueprintsDataService.class).getBlueprintVersion(id)).effectivePermissionsItem);
    }

    private static String rights(ArtifactPermissionsItem p) {
        return String.join(" ", java.util.stream.Stream.of(p.read ? "read" : null, p.write ? "write" : null, p.delete ? "delete" : null,
                p.create ? "create" : null, p.admin ? "admin" : null).filter(java.util.Objects::nonNull).toList());
    }

    private static String rights(FieldPermissionsItem p) {
        return String.join(" ", java.util.stream.Stream.of(p.read ? "read" : null, p.write ? "write" : null).filter(java.util.Objects::nonNull).toList());
    }
}
