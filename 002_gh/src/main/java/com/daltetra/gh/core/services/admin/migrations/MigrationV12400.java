/*
 * Upgrades the Govern database in one pass driven by updateProvidedSystemObjects. It installs the
 * standard custom pages from JSON files in the provided objects folder and writes a page-order
 * configuration. It rewrites the stored JSON of custom pages, blueprint versions and role
 * assignments, both live rows and history rows, and subscribes signoff participants to their
 * artifacts. It then upserts the built-in blueprint versions and reshapes the artifacts of two
 * standard blueprints. Most rewrites are static JsonObject-to-JsonObject functions handed to the
 * shared migration utilities, which apply them to each stored document; the page order must be
 * read before the page migration deletes each page's index.
 */
package com.daltetra.gh.core.services.admin.migrations;

import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.gh.core.services.admin.migrations.utils.MigrationEntitiesUtilsBetweenV12200AndV13099;
import com.daltetra.gh.core.services.admin.migrations.utils.MigrationJsonUtils;
import com.daltetra.gh.core.services.validation.errors.ValidationException;
import com.daltetra.gh.core.storage.admin.IDBMigrationDAO;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Migration of the Govern objects:
 * <ul>
 * <li>Create / migrate standard pages, with a standard order</li>
 * <li>Migrate existing artifact reports of the standard blueprints</li>
 * <li>Auto subscribe all the existing users who gave their opinion at a signoff</li>
 * </ul>
 */

public class MigrationV12400 extends Migration {

    @Override
    public void updateProvidedSystemObjects(IDBMigrationDAO dbMigrationDAO, @Nullable File providedObjectsFolder) throws IOException {
        // A folder is required because the standard pages and built-in blueprint versions are read
        // from files under it. Without one the migration stops with a validation error before any
        // database call.
        if (providedObjectsFolder == null) {
            throw new ValidationException("Migration " + getClass().getSimpleName() + " is expecting a provided object folder");
        }
        // Standard pages are upserted first, so the page migration below also rewrites them. The
        // order builder skips them by their cp.system. prefix and places them in front instead.
        standardCustomPagesCreation(providedObjectsFolder, dbMigrationDAO);
        long migrationTS = getMigrationTimestamp();
        JdbcTemplate jdbcTemplate = dbMigrationDAO.getJdbcTemplate();
        // This action id and migrationTS are passed to every later write that records an action:
        // the order configuration, the subscriptions and their revisions, the blueprint version
        // upserts and the artifact fixes. The standard pages above use their own fixup action
        // instead.
        Long actionId = MigrationEntitiesUtilsBetweenV12200AndV13099.createMigrationAction(jdbcTemplate, migrationTS);

        // Migrate all the existing govern pages to the new model
        customPagesMigration(migrationTS, actionId, dbMigrationDAO);
        // Move the blueprintIdViewIdPairs settings of pages and reference view components to their new location
        cleanCustomPageModels(dbMigrationDAO);
        // Reference view components live inside blueprint version JSON, so this pass rewrites
        // blueprint_versions and its history table rather than custom pages.
        cleanReferenceViewComponentModels(dbMigrationDAO);
        // Pre-subscribe all the existing users who gave their opinion at a signoff
        presubscribeUsers(jdbcTemplate, actionId, migrationTS);
        // Migrate the role assignments: multiple property to store in inheritance configuration
        migrateBlueprintRoleAssigments(dbMigrationDAO);
        // Update the built-in blueprint version
        MigrationEntitiesUtilsBetweenV12200AndV13099.upsertBlueprintVersion(jdbcTemplate, DKUFileUtils.build(providedObjectsFolder, "api_deployer_infrastructure", "blueprint_version_default.json"), "bp.system.api_deployer_infrastructure", "bv.system.default", actionId, migrationTS);
        // Like the call above, each upsert reads blueprint_version_default.json from a subfolder
        // named after the blueprint and stores it as version bv.system.default of
        // bp.system.<folder>; for example, folder user gives bp.system.user.
        MigrationEntitiesUtilsBetweenV12200AndV13099.upsertBlueprintVersion(jdbcTemplate, DKUFileUtils.build(providedObjectsFolder, "api_deployer_deployment", "blueprint_version_default.json"), "bp.system.api_deployer_deployment", "bv.system.default", actionId, migrationTS);
        MigrationEntitiesUtilsBetweenV12200AndV13099.upsertBlueprintVersion(jdbcTemplate, DKUFileUtils.build(providedObjectsFolder, "project_deployer_infrastructure", "blueprint_version_default.json"), "bp.system.project_deployer_infrastructure", "bv.system.default", actionId, migrationTS);
        MigrationEntitiesUtilsBetweenV12200AndV13099.upsertBlueprintVersion(jdbcTemplate, DKUFileUtils.build(providedObjectsFolder, "project_deployer_deployment", "blueprint_version_default.json"), "bp.system.project_deployer_deployment", "bv.system.default", actionId, migrationTS);
        MigrationEntitiesUtilsBetweenV12200AndV13099.upsertBlueprintVersion(jdbcTemplate, DKUFileUtils.build(providedObjectsFolder, "daltetra_bundle", "blueprint_version_default.json"), "bp.system.daltetra_bundle", "bv.system.default", actionId, migrationTS);
        MigrationEntitiesUtilsBetweenV12200AndV13099.upsertBlueprintVersion(jdbcTemplate, DKUFileUtils.build(providedObjectsFolder, "daltetra_saved_model_version", "blueprint_version_default.json"), "bp.system.daltetra_saved_model_version", "bv.system.default", actionId, migrationTS);
        MigrationEntitiesUtilsBetweenV12200AndV13099.upsertBlueprintVersion(jdbcTemplate, DKUFileUtils.build(providedObjectsFolder, "govern_project", "blueprint_version_default.json"), "bp.system.govern_project", "bv.system.default", actionId, migrationTS);
        MigrationEntitiesUtilsBetweenV12200AndV13099.upsertBlueprintVersion(jdbcTemplate, DKUFileUtils.build(providedObjectsFolder, "business_initiative", "blueprint_version_default.json"), "bp.system.business_initiative", "bv.system.default", actionId, migrationTS);
        MigrationEntitiesUtilsBetweenV12200AndV13099.upsertBlueprintVersion(jdbcTemplate, DKUFileUtils.build(providedObjectsFolder, "user", "blueprint_version_default.json"), "bp.system.user", "bv.system.default", actionId, migrationTS);
        MigrationEntitiesUtilsBetweenV12200AndV13099.upsertBlueprintVersion(jdbcTemplate, DKUFileUtils.build(providedObjectsFolder, "group", "blueprint_version_default.json"), "bp.system.group", "bv.system.default", actionId, migrationTS);
        // Fix the artifact reports
        MigrationEntitiesUtilsBetweenV12200AndV13099.fixArtifacts(dbMigrationDAO, "artifacts.artifact_blueprint_id = 'bp.system.govern_project'  AND artifacts.artifact_version_id = 'bv.system.default'", MigrationV12400::migrateStandardGovernProject, actionId, migrationTS);
        // Both fixes pass a literal SQL condition selecting the default-version artifacts of one
        // standard blueprint, together with the static transform applied to each selected
        // artifact.
        MigrationEntitiesUtilsBetweenV12200AndV13099.fixArtifacts(dbMigrationDAO, "artifacts.artifact_blueprint_id = 'bp.system.business_initiative'  AND artifacts.artifact_version_id = 'bv.system.default'", MigrationV12400::migrateStandardBusinessInitiative, actionId, migrationTS);
    }

    /**
     * Reads five page definitions from the custom_page subfolder and upserts each one under a
     * single fixup action. The timestamp passed is the minimum action timestamp read from the
     * database, and it is queried again for every file.
     */
    protected void standardCustomPagesCreation(File providedObjectsFolder, IDBMigrationDAO dbMigrationDAO) throws IOException {
        Long actionId = MigrationEntitiesUtilsBetweenV12200AndV13099.createFixupMigrationAction(dbMigrationDAO.getJdbcTemplate());
        for (String file : Lists.newArrayList("governable_items.json", "model_registry.json", "bundle_registry.json", "business_initiatives.json", "governed_projects.json")) {
            MigrationEntitiesUtilsBetweenV12200AndV13099.upsertCustomPage(dbMigrationDAO.getJdbcTemplate(), DKUFileUtils.build(providedObjectsFolder, "custom_page", file), actionId, MigrationEntitiesUtilsBetweenV12200AndV13099.getMinActionTimestamp(dbMigrationDAO.getJdbcTemplate()));
        }
    }

    /**
     * The order configuration must be built before migrateObjects runs, because migrateCustomPage
     * deletes the index field that buildCurrentCustomPagesOrder sorts on. The live table, keyed by
     * a custom_page_id taken from each page's id, and the history table get the same rewrite.
     */
    protected void customPagesMigration(long migrationTS, long actionId, IDBMigrationDAO dbMigrationDAO) throws IOException {
        JsonObject customPageOrderConfiguration = buildCustomPageOrderConfiguration(dbMigrationDAO);
        MigrationEntitiesUtilsBetweenV12200AndV13099.upsertGovernConfiguration(dbMigrationDAO.getJdbcTemplate(), customPageOrderConfiguration, actionId, migrationTS);
        MigrationEntitiesUtilsBetweenV12200AndV13099.migrateObjects(dbMigrationDAO.getJdbcTemplate(), "custom_pages", "custom_page_id = (?)", "custom_page_json", cp -> Collections.singletonList(cp.get("id").getAsString()), MigrationV12400::migrateCustomPage);
        MigrationEntitiesUtilsBetweenV12200AndV13099.migrateObjectsHistory(dbMigrationDAO.getJdbcTemplate(), "custom_pages_history", "custom_page_json", MigrationV12400::migrateCustomPage);
    }

    /**
     * Drops the per-page index, whose role is taken over by the global order configuration, and
     * marks the page visible, overwriting any visible value it already had.
     */
    public static JsonObject migrateCustomPage(JsonObject customPage) {
        customPage.remove("index");
        customPage.addProperty("visible", true);
        return customPage;
    }

    /**
     * Example: non-standard pages cp.a with index 2 and cp.b with index 1 give [cp.b, cp.a]. The
     * five standard ids are then inserted at position 0, yielding the five cp.system. ids followed
     * by cp.b and cp.a, stored as customPageIds in an object of type custom-page-order.
     */
    protected JsonObject buildCustomPageOrderConfiguration(IDBMigrationDAO dbMigrationDAO) throws IOException {
        List<String> order = buildCurrentCustomPagesOrder(dbMigrationDAO);
        order.addAll(0, buildStandardPagesOrder());
        JsonObject customPageOrderConfiguration = new JsonObject();
        customPageOrderConfiguration.addProperty("type", "custom-page-order");
        JsonArray customPageConfigurationOrder = new JsonArray();
        order.forEach(customPageConfigurationOrder::add);
        customPageOrderConfiguration.add("customPageIds", customPageConfigurationOrder);
        return customPageOrderConfiguration;
    }

    /**
     * The methods takes all the custom pages, except the standard ones, and it sorts them using their index
     */
    protected List<String> buildCurrentCustomPagesOrder(IDBMigrationDAO dbMigrationDAO) throws IOException {
        // Reads every custom page without a filter, keeps only those whose id is a string not
        // starting with cp.system., and orders them by index. The try-with-resources closes the
        // stream returned by streamObjects.
        try (Stream<JsonObject> customPages = MigrationEntitiesUtilsBetweenV12200AndV13099.streamObjects(dbMigrationDAO.getJdbcTemplate(), "custom_pages", "custom_page_json", null)) {
            return customPages.filter(jsonObject -> {
                String id = MigrationJsonUtils.getStringSubpath(jsonObject, "id").orElse(null);
                return id != null && !id.startsWith("cp.system.");
            }).sorted(Comparator.comparingInt(o -> {
                // Pages with a missing or non-primitive index sort last. Because sorted is stable
                // on this ordered stream, such pages keep their relative order from the stream.
                if (o.get("index") == null || !o.get("index").isJsonPrimitive()) return Integer.MAX_VALUE;
                try {
                    // Probe parse: a primitive that is not a number, such as the string abc or a
                    // boolean, throws NumberFormatException and sorts last, while the string 3
                    // parses to 3.
                    o.get("index").getAsInt();
                } catch (NumberFormatException nfe) {
                    return Integer.MAX_VALUE;
                }
                return o.get("index").getAsInt();
            })).map(customPage -> customPage.get("id").getAsString()).collect(Collectors.toList());
        }
    }

    protected List<String> buildStandardPagesOrder() {
        // Standard page ids in display order, placed ahead of every user page.
        // buildCurrentCustomPagesOrder drops any cp.system. id, so none of these appear twice in
        // the final order.
        return Lists.newArrayList("cp.system.governable-items", "cp.system.model-registry", "cp.system.bundle-registry", "cp.system.business-initiatives", "cp.system.governed-projects");
    }

    /**
     * Rewrites the fields of a standard project artifact: business_functions is dropped, a single
     * use_case_technical_dimension value becomes a one-element array (x becomes [x]), and
     * qualification_resulting_decision gets an upper-case first letter. An artifact without a
     * fields object is returned unchanged.
     */
    protected static JsonObject migrateStandardGovernProject(JsonObject artifact) {
        Optional<JsonObject> fieldsOpt = MigrationJsonUtils.getObjectSubpath(artifact, "fields");
        if (fieldsOpt.isPresent()) {
            JsonObject fields = fieldsOpt.get();
            fields.remove("business_functions");
            JsonElement useCaseTechnicalDimension = fields.remove("use_case_technical_dimension");
            if (useCaseTechnicalDimension != null) {
                // remove has already returned the old value, so the field is added back only as
                // the new array built from its string form. Conversion errors from getAsString are
                // caught here.
                try {
                    String useCaseStr = useCaseTechnicalDimension.getAsString();
                    JsonArray useCasesTechnicalDimension = new JsonArray();
                    useCasesTechnicalDimension.add(useCaseStr);
                    fields.add("use_case_technical_dimension", useCasesTechnicalDimension);
                } catch (Exception ignored) {}
            }
            JsonElement qualificationResultingDecision = fields.remove("qualification_resulting_decision");
            if (qualificationResultingDecision != null) {
                try {
                    String qualificationResultingDecisionStr = qualificationResultingDecision.getAsString();
                    // capitalize changes only the first character: approved becomes Approved, and
                    // NO stays NO.
                    fields.addProperty("qualification_resulting_decision", StringUtils.capitalize(qualificationResultingDecisionStr));
                } catch (Exception ignored) {}
            }
        }
        return artifact;
    }

    /**
     * Every standard business initiative that has a status object gets its stepId set to ideation,
     * overwriting the current step. Artifacts without a status object are returned untouched.
     */
    protected static JsonObject migrateStandardBusinessInitiative(JsonObject artifact) {
        Optional<JsonObject> statusOpt = MigrationJsonUtils.getObjectSubpath(artifact, "status");
        if (statusOpt.isPresent()) {
            JsonObject status = statusOpt.get();
            status.addProperty("stepId", "ideation");
        }
        return artifact;
    }

    /**
     * Same live-plus-history pattern as customPagesMigration, applying cleanCustomPageModel to
     * every stored page.
     */
    private void cleanCustomPageModels(IDBMigrationDAO dbMigrationDAO) throws IOException {
        MigrationEntitiesUtilsBetweenV12200AndV13099.migrateObjects(dbMigrationDAO.getJdbcTemplate(), "custom_pages", "custom_page_id = (?)", "custom_page_json", cp -> Collections.singletonList(cp.get("id").getAsString()), MigrationV12400::cleanCustomPageModel);
        MigrationEntitiesUtilsBetweenV12200AndV13099.migrateObjectsHistory(dbMigrationDAO.getJdbcTemplate(), "custom_pages_history", "custom_page_json", MigrationV12400::cleanCustomPageModel);
    }

    /**
     * Moves or deletes blueprintIdViewIdPairs in the search settings, depending on the page type.
     * Pages without a string type, and types other than the three handled cases, come back
     * unchanged.
     */
    protected static JsonObject cleanCustomPageModel(JsonObject customPage) {
        String type = MigrationJsonUtils.getStringSubpath(customPage, "type").orElse(null);
        if (type == null) return customPage;
        switch (type) {
            case "artifact-table": {
                JsonObject artifactSearchSettings = MigrationJsonUtils.getObjectSubpath(customPage, "artifactSearchSettings").orElse(null);
                if (artifactSearchSettings != null) {
                    JsonElement blueprintIdViewIdPairs = artifactSearchSettings.remove("blueprintIdViewIdPairs");
                    if (blueprintIdViewIdPairs != null) {
                        // Reuses an existing artifactTableSettings object when there is one, so
                        // its other settings survive. Otherwise a new object is created and
                        // attached to the page.
                        JsonObject artifactTableSettings = MigrationJsonUtils.getObjectSubpath(customPage, "artifactTableSettings").orElse(new JsonObject());
                        artifactTableSettings.add("blueprintIdViewIdPairs", blueprintIdViewIdPairs);
                        customPage.add("artifactTableSettings", artifactTableSettings);
                    }
                }
                break;
            }
            case "artifact-matrix": {
                // For matrix pages the search settings are nested under artifactMatrixSettings.
                // They are lifted to the top level, replacing any top-level
                // artifactSearchSettings, and the pairs are then moved the same way as for tables.
                JsonObject artifactSearchSettings = MigrationJsonUtils.getObjectSubpath(customPage, "artifactMatrixSettings", "artifactSearchSettings").orElse(null);
                if (artifactSearchSettings != null) {
                    customPage.getAsJsonObject("artifactMatrixSettings").remove("artifactSearchSettings");
                    customPage.add("artifactSearchSettings", artifactSearchSettings);
                    JsonElement blueprintIdViewIdPairs = artifactSearchSettings.remove("blueprintIdViewIdPairs");
                    if (blueprintIdViewIdPairs != null) {
                        JsonObject artifactTableSettings = MigrationJsonUtils.getObjectSubpath(customPage, "artifactTableSettings").orElse(new JsonObject());
                        artifactTableSettings.add("blueprintIdViewIdPairs", blueprintIdViewIdPairs);
                        customPage.add("artifactTableSettings", artifactTableSettings);
                    }
                }
                break;
            }
            case "artifact-kanban-view": {
                // For kanban pages the pairs are deleted rather than moved into table settings.
                MigrationJsonUtils.getObjectSubpath(customPage, "artifactSearchSettings").ifPresent(artifactSearchSettings -> {
                    artifactSearchSettings.remove("blueprintIdViewIdPairs");
                });
                break;
            }
            default:
                break;
        }
        return customPage;
    }

    private void cleanReferenceViewComponentModels(IDBMigrationDAO dbMigrationDAO) throws IOException {
        // Blueprint versions are keyed by two placeholders, filled from id.blueprintId and
        // id.versionId of each document. A missing part becomes null in the parameter list.
        MigrationEntitiesUtilsBetweenV12200AndV13099.migrateObjects(dbMigrationDAO.getJdbcTemplate(), "blueprint_versions", "blueprint_version_blueprint_id=? AND blueprint_version_version_id=?", "blueprint_version_json", (JsonObject bpv) -> Arrays.asList(MigrationJsonUtils.getStringSubpath(bpv, "id", "blueprintId").orElse(null), MigrationJsonUtils.getStringSubpath(bpv, "id", "versionId").orElse(null)), MigrationV12400::migrateReferenceViewComponentsFromBPV);
        MigrationEntitiesUtilsBetweenV12200AndV13099.migrateObjectsHistory(dbMigrationDAO.getJdbcTemplate(), "blueprint_versions_history", "blueprint_version_json", MigrationV12400::migrateReferenceViewComponentsFromBPV);
    }

    /**
     * We parse a blueprint version with all the reference view component to migrate them.
     * First, we have to collect all the reference view component.
     * Then, we set the right property for the bigCard / table view model.
     */
    public static JsonObject migrateReferenceViewComponentsFromBPV(JsonObject bpv) {
        // Works in two passes: first it gathers every reference field reachable from card and row
        // views, then it rewrites each gathered component before returning bpv. A blueprint
        // version without uiDefinition.views is returned as is.
        JsonObject views = MigrationJsonUtils.getObjectSubpath(bpv, "uiDefinition", "views").orElse(null);
        if (views == null) return bpv;

        ArrayList<JsonObject> refViewComponents = new ArrayList<>();
        for (String key : views.keySet()) {
            JsonObject view = MigrationJsonUtils.getObjectSubpath(views, key).orElse(null);
            if (view == null) continue;
            String viewType = MigrationJsonUtils.getStringSubpath(view, "type").orElse(null);
            // A card view holds one root viewComponent and a row view holds an array of
            // viewComponents; views of any other type are not searched.
            if (StringUtils.equals("card", viewType)) {
                MigrationJsonUtils.getObjectSubpath(view, "viewComponent").ifPresent(vc -> {
                    collectRefViewComponents(vc, refViewComponents);
                });
            } else if (StringUtils.equals("row", viewType)) {
                collectRefViewComponents(MigrationJsonUtils.getArraySubpath(view, "viewComponents").orElse(new JsonArray()), refViewComponents);
            }
        }

        for (JsonObject refViewComponent : refViewComponents) {
            String type = MigrationJsonUtils.getStringSubpath(refViewComponent, "type").orElse(null);
            // Card reference fields rename blueprintIdViewIdPairs to bigCardViews and keep the
            // value unchanged. Table reference fields move the value into artifactTableSettings,
            // reusing an existing settings object.
            if (StringUtils.equals("card-reference-field", type)) {
                JsonElement bvip = refViewComponent.remove("blueprintIdViewIdPairs");
                if (bvip != null) {
                    refViewComponent.add("bigCardViews", bvip);
                }
            } else if (StringUtils.equals("table-reference-field", type)) {
                JsonElement bvip = refViewComponent.remove("blueprintIdViewIdPairs");
                if (bvip != null) {
                    JsonObject artifactTableSettings = MigrationJsonUtils.getObjectSubpath(refViewComponent, "artifactTableSettings").orElse(new JsonObject());
                    artifactTableSettings.add("blueprintIdViewIdPairs", bvip);
                    refViewComponent.add("artifactTableSettings", artifactTableSettings);
                }
            }
        }

        return bpv;
    }

    /**
     * Collects card and table reference fields, and recurses into a container's
     * layout.viewComponents, so references nested in containers at any depth are found. The
     * children of a reference field are not searched, and any other component type is ignored.
     */
    private static void collectRefViewComponents(JsonObject viewComponent, ArrayList<JsonObject> collector) {
        String type = MigrationJsonUtils.getStringSubpath(viewComponent, "type").orElse(null);
        if (StringUtils.equals("card-reference-field", type)) {
            collector.add(viewComponent);
        } else if (StringUtils.equals("table-reference-field", type)) {
            collector.add(viewComponent);
        } else if (StringUtils.equals("container", type)) {
            MigrationJsonUtils.getArraySubpath(viewComponent, "layout", "viewComponents").ifPresent(vcs -> {
                collectRefViewComponents(vcs, collector);
            });
        }
    }

    private static void collectRefViewComponents(JsonArray viewComponents, ArrayList<JsonObject> collector) {
        // Non-object entries of the array, such as strings or nulls, are skipped.
        viewComponents.forEach(vc -> {
            if (vc.isJsonObject()) {
                collectRefViewComponents((JsonObject) vc, collector);
            }
        });
    }

    /**
     * Creates a YES subscription for each distinct pair of signoff artifact and user who either
     * left feedback on the signoff or answered it as approver.
     */
    private static void presubscribeUsers(JdbcTemplate querydslJdbcTemplate, Long actionId, Long migrationTS) throws IOException {
        // jsonb_array_elements turns feedbackResponses into one row per response, and UNION
        // removes duplicate pairs. Logins starting with api: are excluded, and null logins are
        // excluded too, because starts_with on null yields null and NOT null does not pass the
        // filter.
        String sqlSelectAllSubscribers =
                """
                SELECT signoff_artifact_id, user_login
                FROM (
                    (
                        SELECT
                            signoff_artifact_id,
                            jsonb_array_elements(signoff_json->'feedbackResponses')->>'user' AS user_login
                        FROM signoffs
                    )
                    UNION
                    (
                        SELECT
                            signoff_artifact_id,
                            signoff_json->'approverResponse'->>'user' AS user_login
                        FROM signoffs
                    )
                ) signoff_users_unfiltered
                WHERE NOT starts_with(user_login, 'api:')""";
        // Each subscription is written twice: once to the live table and once to the history table
        // together with its revision JSON. Both inserts cast the text parameter to jsonb.
        String sqlInsert = "INSERT INTO artifact_subscriptions (artifact_subscription_json) VALUES (?::jsonb)";
        String sqlInsertHistory = "INSERT INTO artifact_subscriptions_history (_revision_json, artifact_subscription_json) VALUES (?::jsonb, ?::jsonb)";

        // Each result row becomes a SubscriptionWithHistory as it is read, and building it also
        // builds the row's revision object through the JDBC template.
        try (Stream<SubscriptionWithHistory> subscriptionStream = querydslJdbcTemplate.queryForStream(sqlSelectAllSubscribers,
                (rs, rowNum) -> new SubscriptionWithHistory(querydslJdbcTemplate,
                        rs.getString("signoff_artifact_id"),
                        rs.getString("user_login"),
                        actionId,
                        migrationTS))) {
            // Subscriptions are streamed and inserted in chunks of BATCH_SIZE, so the whole result set is
            // never held in memory; each chunk writes the entities and then their history rows
            // with the same data.
            Iterators.partition(subscriptionStream.iterator(), MigrationEntitiesUtilsBetweenV12200AndV13099.BATCH_SIZE).forEachRemaining(listToInsert -> {
                querydslJdbcTemplate.batchUpdate(sqlInsert, listToInsert, MigrationEntitiesUtilsBetweenV12200AndV13099.BATCH_SIZE, (ps, toInsert) -> {
                    ps.setString(1, JSON.json(toInsert.entity));
                });
                querydslJdbcTemplate.batchUpdate(sqlInsertHistory, listToInsert, MigrationEntitiesUtilsBetweenV12200AndV13099.BATCH_SIZE, (ps, toInsert) -> {
                    ps.setString(1, toInsert.revision);
                    ps.setString(2, JSON.json(toInsert.entity));
                });
            });
        } catch (DataAccessException e) {
            // Database access failures are rethrown as the IOException that the method declares,
            // keeping the original exception as the cause.
            throw new IOException("Cannot reach Govern Database, verify the connection settings", e);
        }
    }


    /**
     * Pairs a subscription entity with its history revision, so that both batch inserts can bind
     * their parameters from the same object. Example entity:
     * {subscriptionId:{artifactId:A,userLogin:u},subscriptionLevel:YES}.
     */
    private static class SubscriptionWithHistory {
        JsonObject entity;
        String revision;

        SubscriptionWithHistory(JdbcTemplate jdbcTemplate, String artifactId, String userLogin, long actionId, long migrationTS) {
            JsonObject subscriptionId = new JsonObject();
            subscriptionId.addProperty("artifactId", artifactId);
            subscriptionId.addProperty("userLogin", userLogin);
            entity = new JsonObject();
            entity.add("subscriptionId", subscriptionId);
            entity.addProperty("subscriptionLevel", "YES");

            // The revision records an ADD of a SUBSCRIPTION under the shared action id and the
            // migration timestamp.
            revision = MigrationEntitiesUtilsBetweenV12200AndV13099.buildRevisionObject(jdbcTemplate, actionId, "ADD", "SUBSCRIPTION", migrationTS);
        }
    }

    private void migrateBlueprintRoleAssigments(IDBMigrationDAO dbMigrationDAO) throws IOException {
        // Role assignments are keyed by blueprintId alone; as in the other passes, both the live
        // table and the history table are rewritten.
        MigrationEntitiesUtilsBetweenV12200AndV13099.migrateObjects(dbMigrationDAO.getJdbcTemplate(), "blueprint_role_assignments", "blueprint_role_assignments_blueprint_id = (?)", "blueprint_role_assignments_json", bpra -> Collections.singletonList(bpra.get("blueprintId").getAsString()), MigrationV12400::migrateBlueprintRoleAssignments);
        MigrationEntitiesUtilsBetweenV12200AndV13099.migrateObjectsHistory(dbMigrationDAO.getJdbcTemplate(), "blueprint_role_assignments_history", "blueprint_role_assignments_json", MigrationV12400::migrateBlueprintRoleAssignments);
    }

    /**
     * Turns the single inheritance settings into arrays: inheritBlueprintId bp.x becomes
     * inheritBlueprintIds [bp.x], and inheritArtifactFieldId is handled the same way. A missing,
     * non-primitive or blank value yields an empty array, and the old key is removed in every
     * case.
     */
    public static JsonObject migrateBlueprintRoleAssignments(JsonObject blueprintRoleAssignments) {
        JsonArray inheritBlueprintIds = new JsonArray();
        JsonElement inheritBlueprintId = blueprintRoleAssignments.remove("inheritBlueprintId");
        if (inheritBlueprintId != null && inheritBlueprintId.isJsonPrimitive() && StringUtils.isNotBlank(inheritBlueprintId.getAsString())) {
            inheritBlueprintIds.add(inheritBlueprintId);
        }
        // The array is added even when it is empty, so every document that goes through this
        // method ends up with both list fields.
        blueprintRoleAssignments.add("inheritBlueprintIds", inheritBlueprintIds);

        JsonArray inheritArtifactFieldIds = new JsonArray();
        JsonElement inheritArtifactFieldId = blueprintRoleAssignments.remove("inheritArtifactFieldId");
        if (inheritArtifactFieldId != null && inheritArtifactFieldId.isJsonPrimitive() && StringUtils.isNotBlank(inheritArtifactFieldId.getAsString())) {
            inheritArtifactFieldIds.add(inheritArtifactFieldId);
        }
        blueprintRoleAssignments.add("inheritArtifactFieldIds", inheritArtifactFieldIds);

        return blueprintRoleAssignments;
    }
}
