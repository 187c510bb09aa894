/*
 * Upgrades stored governance data by reading and rewriting blueprint versions, artifacts, field
 * references and blueprint role assignments through a JdbcTemplate and the migration utility
 * helpers. updateProvidedSystemObjects drives the run and first creates one migration action,
 * cached in actionId, which tags every write along with the migration timestamp. It then rewrites
 * compatible custom govern model version blueprints so their govern_model reference no longer
 * accepts govern projects. Next it installs the provided system blueprint versions from JSON files
 * and strips obsolete fields from agent and fine-tuning saved model versions. Finally it splits
 * each augmented saved model version into a new model plus version in both the governance and
 * Daltetra layers, and stops both version blueprints from inheriting roles from their projects.
 */
package com.daltetra.gh.core.services.admin.migrations;

import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.gh.core.services.admin.migrations.utils.MigrationEntitiesUtilsBetweenV13300AndBeyond;
import com.daltetra.gh.core.services.admin.migrations.utils.MigrationJsonUtils;
import com.daltetra.gh.core.storage.admin.IDBMigrationDAO;
import com.google.common.collect.Lists;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Stream;
import java.util.zip.CRC32;

import javax.annotation.Nullable;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Only the updateProvidedSystemObjects hook is overridden; the protected steps it calls read the
 * actionId field directly, so they must run after that field is set.
 */
public class MigrationV14000 extends Migration {

    /**
     * Each pair is (blueprint suffix, version suffix). For example
     * ("daltetra_saved_model_version", "agent") loads
     * providedObjectsFolder/daltetra_saved_model_version/blueprint_version_agent.json and upserts
     * it as bp.system.daltetra_saved_model_version / bv.system.agent.
     */
    private static final List<Pair<String, String>> BLUEPRINT_VERSIONS = Lists.newArrayList(
            ImmutablePair.of("daltetra_project", "default"),
            ImmutablePair.of("daltetra_saved_model_version", "augmented"),
            ImmutablePair.of("daltetra_saved_model_version", "agent"),
            ImmutablePair.of("daltetra_saved_model_version", "fine_tuning"),
            ImmutablePair.of("govern_project", "default"),
            ImmutablePair.of("govern_model_version", "default")
    );

    /**
     * Id of the migration action shared by every write in this run; null until
     * getMigrationActionId first creates it.
     */
    private Long actionId;

    /**
     * Creates the migration action on the first call and returns the cached id afterwards, so
     * repeated calls do not create extra actions.
     */
    private Long getMigrationActionId(IDBMigrationDAO dbMigrationDAO, long migrationTS) throws IOException {
        if(this.actionId == null) {
            this.actionId = MigrationEntitiesUtilsBetweenV13300AndBeyond.createMigrationAction(dbMigrationDAO.getJdbcTemplate(), migrationTS);
        }
        return this.actionId;
    }


    /**
     * The order of steps matters here. The action id must exist before any helper reads the
     * actionId field. The custom govern version ids collected first are needed later by the
     * augmented LLM migration.
     */
    @Override
    protected void updateProvidedSystemObjects(IDBMigrationDAO dbMigrationDAO, @Nullable File providedObjectsFolder) throws IOException {
        JdbcTemplate jdbcTemplate = dbMigrationDAO.getJdbcTemplate();
        long migrationTS = getMigrationTimestamp();

        // Create a new Action
        final long actionId = getMigrationActionId(dbMigrationDAO, migrationTS);

        // Upgrade govern_model_version blueprint version
        List<String> migratedCustomsGovernSmvBpvs = migrateGovernSavedModelVersionBPVs(jdbcTemplate);


        // Install BPV
        for(Pair<String, String> blueprintVersionInfo: BLUEPRINT_VERSIONS) {
            // Upserts each provided system blueprint version under the same action and timestamp.
            // A null providedObjectsFolder is handed to DKUFileUtils.build unchanged.
            MigrationEntitiesUtilsBetweenV13300AndBeyond.upsertBlueprintVersion(jdbcTemplate,
                    DKUFileUtils.build(providedObjectsFolder, blueprintVersionInfo.getLeft(), "blueprint_version_" + blueprintVersionInfo.getRight() + ".json"),
                    "bp.system." + blueprintVersionInfo.getLeft(), "bv.system." + blueprintVersionInfo.getRight(), actionId, migrationTS);
        }

        // The SQL fragment limits the fix to agent and fine-tuning saved model versions whose JSON
        // has a fields.algorithm entry (a PostgreSQL jsonb_path_exists test). removeAlgorithm then
        // edits each matching artifact.
        MigrationEntitiesUtilsBetweenV13300AndBeyond.fixArtifacts(
                dbMigrationDAO,
                "artifact_blueprint_id = 'bp.system.daltetra_saved_model_version' "
                        + "AND ("
                        + "     artifact_version_id = 'bv.system.agent'"
                        + "     OR"
                        + "     artifact_version_id = 'bv.system.fine_tuning'"
                        + " ) "
                        + "AND jsonb_path_exists(artifact_json, '$.fields.algorithm')",
                MigrationV14000::removeAlgorithm, actionId, migrationTS);

        // Same pattern as above, but only agent versions that carry fields.llm_type, with
        // removeLLmType as the transform.
        MigrationEntitiesUtilsBetweenV13300AndBeyond.fixArtifacts(
                dbMigrationDAO,
                "artifact_blueprint_id = 'bp.system.daltetra_saved_model_version' "
                        + "AND artifact_version_id = 'bv.system.agent' "
                        + "AND jsonb_path_exists(artifact_json, '$.fields.llm_type') ",
                MigrationV14000::removeLLmType, actionId, migrationTS);

        // LLM augmented migration
        migrateLLMAugmented(jdbcTemplate, migratedCustomsGovernSmvBpvs);
    }

    /**
     * Returns the versionIds of custom govern_model_version blueprint versions that were rewritten
     * and upserted. Versions that are filtered out, or that end up unchanged, are left out of the
     * list.
     */
    protected List<String> migrateGovernSavedModelVersionBPVs(JdbcTemplate jdbcTemplate) throws IOException {
        List<JsonObject> governSmvBpvs;
        // The stream is drained into a list inside try-with-resources so the underlying query is
        // closed before any upserts run.
        try (Stream<JsonObject> stream = MigrationEntitiesUtilsBetweenV13300AndBeyond.streamObjects(jdbcTemplate, "blueprint_versions", "blueprint_version_json",
                "blueprint_version_blueprint_id='bp.system.govern_model_version'")) {
            governSmvBpvs = stream.toList();
        }
        // A version is kept only if it is not bv.system.default and its govern_model field is a
        // REFERENCE with STORE source. Its required value must read as the string "false", it must
        // have no listConfig, and its allowedBlueprints must list both bp.system.govern_model and
        // bp.system.govern_project. A missing allowedBlueprints array counts as empty and fails
        // the test.
        List<JsonObject> compatibleCustoms = governSmvBpvs.stream()
                .filter(bpv -> {
                    // Missing subpaths become an empty array, so contains() can be called without
                    // a null check.
                    JsonArray allowedBlueprints = MigrationJsonUtils.getArraySubpath(bpv, "fieldDefinitions", "govern_model", "allowedBlueprints").orElse(new JsonArray());
                    return !isSystemDefaultBPV(bpv)
                            && Objects.equals("REFERENCE", MigrationJsonUtils.getStringSubpath(bpv, "fieldDefinitions", "govern_model", "fieldType").orElse(null))
                            && Objects.equals("STORE", MigrationJsonUtils.getStringSubpath(bpv, "fieldDefinitions", "govern_model", "sourceType").orElse(null))
                            && Objects.equals("false", MigrationJsonUtils.getStringSubpath(bpv, "fieldDefinitions", "govern_model", "required").orElse(null))
                            && Objects.equals(null, MigrationJsonUtils.getObjectSubpath(bpv, "fieldDefinitions", "govern_model", "listConfig").orElse(null))
                            && allowedBlueprints.contains(new JsonPrimitive("bp.system.govern_model"))
                            && allowedBlueprints.contains(new JsonPrimitive("bp.system.govern_project"));
                })
                .toList();

        List<String> migratedCompatibleCustoms = new ArrayList<>();

        for(JsonObject bpv : compatibleCustoms) {
            // Both id parts are needed for the upsert; a version missing either one is skipped
            // silently.
            String blueprintId = MigrationJsonUtils.getStringSubpath(bpv, "id", "blueprintId").orElse(null);
            String versionId = MigrationJsonUtils.getStringSubpath(bpv, "id", "versionId").orElse(null);
            if(blueprintId != null && versionId != null) {
                // The rewrite mutates its argument, so it is given a deep copy; the untouched
                // original is then compared with the result to detect whether anything changed.
                JsonObject newBpv = migrateGovernModelVersionBPVsReferenceToParentToRemoveGovernProject(JSON.deepCopy(bpv));
                // Only changed versions are written back and reported. For example, a version
                // whose allowedBlueprints already lacks govern_project and whose labels are
                // already "Governed model" compares equal and is skipped.
                if(!Objects.equals(bpv, newBpv)) {
                    MigrationEntitiesUtilsBetweenV13300AndBeyond.upsertBlueprintVersion(
                            jdbcTemplate,
                            newBpv,
                            blueprintId,
                            versionId,
                            actionId,
                            getMigrationTimestamp());
                    migratedCompatibleCustoms.add(versionId);
                }
            }
        }

        return migratedCompatibleCustoms;
    }

    /**
     * Mutates bpv in place and returns the same object. Anything that is not a
     * bp.system.govern_model_version with both id parts is returned untouched. Otherwise it
     * renames the field label, drops govern_project from the allowed blueprints and renames
     * matching view components.
     */
    public static JsonObject migrateGovernModelVersionBPVsReferenceToParentToRemoveGovernProject(JsonObject bpv) {
        String blueprintId = MigrationJsonUtils.getStringSubpath(bpv, "id", "blueprintId").orElse(null);
        String versionId = MigrationJsonUtils.getStringSubpath(bpv, "id", "versionId").orElse(null);

        // blueprint_version_json['fieldDefinitions']['govern_model']['allowedBlueprints'].remove('bp.system.govern_project')
        // blueprint_version_json['uiDefinition']['views'][xxxxx]['viewComponent']['layout']['viewComponents'][xxxxx]['label'] == 'Governed parent item' to 'Governed model'
        if(blueprintId == null || versionId == null || !StringUtils.equals(blueprintId, "bp.system.govern_model_version")) {
            // Leaving other blueprints untouched lets callers pass any version and compare the
            // result with a copy to see if it changed.
            return bpv;
        }

        String label = MigrationJsonUtils.getStringSubpath(bpv, "fieldDefinitions", "govern_model", "label").orElse(null);
        // The label is replaced only when it still equals the exact old text, so a user-customised
        // label is kept.
        if(StringUtils.equals(label, "Governed parent item")) {
            bpv.getAsJsonObject("fieldDefinitions").getAsJsonObject("govern_model").addProperty("label", "Governed model");
        }
        Optional<JsonArray> allowedBPs = MigrationJsonUtils.getArraySubpath(bpv, "fieldDefinitions", "govern_model", "allowedBlueprints");
        // JsonArray.remove(JsonElement) removes the first equal element, and JSON primitives
        // compare by value, so a new JsonPrimitive matches the stored string.
        if (allowedBPs.isPresent() && allowedBPs.get().contains(new JsonPrimitive("bp.system.govern_project"))) {
            allowedBPs.get().remove(new JsonPrimitive("bp.system.govern_project"));
        }

        Optional<JsonObject> views = MigrationJsonUtils.getObjectSubpath(bpv, "uiDefinition", "views");
        // A version without uiDefinition.views needs no UI relabelling.
        views.ifPresent(MigrationV14000::browseGovernModelFieldVCsFromViews);

        return bpv;
    }

    /**
     * Each entry of views is a named view; only its root viewComponent is examined, and views
     * without one are skipped.
     */
    private static void browseGovernModelFieldVCsFromViews(JsonObject views) {
        for(String key : views.keySet()) {
            MigrationJsonUtils.getObjectSubpath(views, key, "viewComponent")
                    .ifPresent(MigrationV14000::browseGovernModelFields);
        }
    }

    /**
     * Walks a view component tree recursively. A govern_model card or table reference field still
     * labelled "Governed parent item" is renamed to "Governed model". A container is descended
     * into through layout.viewComponents, and other component types are ignored.
     */
    private static void browseGovernModelFields(JsonObject viewComponent) {
        String type = MigrationJsonUtils.getStringSubpath(viewComponent, "type").orElse(null);
        String fieldId = MigrationJsonUtils.getStringSubpath(viewComponent, "fieldId").orElse(null);
        String label = MigrationJsonUtils.getStringSubpath(viewComponent, "label").orElse(null);

        // All three tests must hold. For example, a table-reference-field for govern_model with
        // the label "Governed model" is left as it is and is not walked further.
        if(StringUtils.equals("govern_model", fieldId)
                && (StringUtils.equals("card-reference-field", type) || StringUtils.equals("table-reference-field", type))
                && StringUtils.equals("Governed parent item", label)) {
            viewComponent.addProperty("label", "Governed model");
        } else if (StringUtils.equals("container", type)) {
            MigrationJsonUtils.getArraySubpath(viewComponent, "layout", "viewComponents")
                    .ifPresent(vcs -> {
                        vcs.forEach(vc -> {
                            // Non-object entries in the layout array are skipped instead of
                            // failing the cast.
                            if(vc.isJsonObject()) {
                                browseGovernModelFields(vc.getAsJsonObject());
                            }
                        });
                    });
        }
    }

    /**
     * Migrates every augmented Daltetra saved model version artifact. Afterwards it edits the role
     * assignments of both version blueprints so they no longer inherit from their project
     * blueprints, which matches the relinking done per artifact.
     */
    protected void migrateLLMAugmented(JdbcTemplate jdbcTemplate, List<String> migratedCustomsGovernSmvBpvs ) throws IOException {
        try (Stream<JsonObject> dkuAugmentedLLMsStream = MigrationEntitiesUtilsBetweenV13300AndBeyond.streamObjects(jdbcTemplate, "artifacts", "artifact_json",
                "artifact_blueprint_id='bp.system.daltetra_saved_model_version' AND artifact_version_id='bv.system.augmented'")) {


            // Each augmented model version is migrated in two layers; the governance layer runs
            // first because its new govern model id, or null, is needed to link the Daltetra layer.
            dkuAugmentedLLMsStream.forEach(dkuAugmentedLLM -> {

                // Create a Govern Model and link the governance and the blueprint layers
                String newGovernModelArtifactId = migrateLLMAugmentedGovernanceLayer(jdbcTemplate, dkuAugmentedLLM, migratedCustomsGovernSmvBpvs);

                // Create Daltetra saved model
                // Correct links to daltetra project to daltetra model
                // Linking the blueprint layers
                migrateLLMAugmentedDaltetraLayer(jdbcTemplate, dkuAugmentedLLM, newGovernModelArtifactId);
            });

        } catch (UncheckedIOException ue) {
            // Rethrows the wrapped IOException so callers see the declared checked exception.
            throw ue.getCause();
        }

        // Govern model version BRA
        JsonObject governModelVersionBRA = jdbcTemplate.queryForStream(
                String.format("SELECT %s FROM %s WHERE %s FOR UPDATE",
                        "blueprint_role_assignments_json",
                        "blueprint_role_assignments",
                        "blueprint_role_assignments_blueprint_id = 'bp.system.govern_model_version'"
                )
                , (rs, rowNum) -> JSON.parse(rs.getString("blueprint_role_assignments_json"), JsonObject.class)
        ).findAny().orElse(new JSON.JsonBuilder().kv("blueprintId", "bp.system.govern_model_version").get());

        // Govern model version BRA: stop inheriting from the govern project
        JsonArray governModelVersionInheritBPIds = MigrationJsonUtils.getArraySubpath(governModelVersionBRA, "inheritBlueprintIds")
                .orElse(new JsonArray());
        // Removing an absent element is a no-op, so running this on already migrated data keeps
        // the array unchanged.
        governModelVersionInheritBPIds.remove(new JsonPrimitive("bp.system.govern_project"));
        // Writing the array back is needed when it was newly created by orElse above, since that
        // instance is not yet attached to the JSON.
        governModelVersionBRA.add("inheritBlueprintIds", governModelVersionInheritBPIds);

        MigrationEntitiesUtilsBetweenV13300AndBeyond.upsertBlueprintRoleAssignments(jdbcTemplate, governModelVersionBRA, "bp.system.govern_model_version", actionId, getMigrationTimestamp());

        // Daltetra model version BRA
        JsonObject dkuModelVersionBRA = jdbcTemplate.queryForStream(
                        String.format("SELECT %s FROM %s WHERE %s FOR UPDATE",
                                "blueprint_role_assignments_json",
                                "blueprint_role_assignments",
                                "blueprint_role_assignments_blueprint_id = 'bp.system.daltetra_saved_model_version'"
                        )
                        , (rs, rowNum) -> JSON.parse(rs.getString("blueprint_role_assignments_json"), JsonObject.class)
                ).findAny().orElse(new JSON.JsonBuilder().kv("blueprintId", "bp.system.daltetra_saved_model_version").get());

        // Daltetra model version BRA: stop inheriting from the daltetra project
        JsonArray dkuModelVersionInheritBPIds = MigrationJsonUtils.getArraySubpath(dkuModelVersionBRA, "inheritBlueprintIds")
                .orElse(new JsonArray());
        // Same rework for the Daltetra version blueprint, this time dropping the inherited
        // daltetra_project blueprint.
        dkuModelVersionInheritBPIds.remove(new JsonPrimitive("bp.system.daltetra_project"));
        dkuModelVersionBRA.add("inheritBlueprintIds", dkuModelVersionInheritBPIds);

        JsonArray dkuModelVersionInheritFieldIds = MigrationJsonUtils.getArraySubpath(dkuModelVersionBRA, "inheritArtifactFieldIds")
                .orElse(new JsonArray());
        // Both the inherited blueprint and the inherited field are dropped, since the version no
        // longer has its own daltetra_project reference after the Daltetra layer migration.
        dkuModelVersionInheritFieldIds.remove(new JsonPrimitive("daltetra_project"));
        // Both edited arrays are now attached, so the upsert below stores both changes together.
        dkuModelVersionBRA.add("inheritArtifactFieldIds", dkuModelVersionInheritFieldIds);
        MigrationEntitiesUtilsBetweenV13300AndBeyond.upsertBlueprintRoleAssignments(jdbcTemplate, dkuModelVersionBRA, "bp.system.daltetra_saved_model_version", actionId, getMigrationTimestamp());
    }

    //Returns the new governModelArtifactId
    @Nullable
    protected String migrateLLMAugmentedGovernanceLayer(JdbcTemplate jdbcTemplate, JsonObject daltetraSMV, List<String> validCustomsGovernSmvBpvs ) throws UncheckedIOException {
        // Returns null without writing anything when the version has no id or no first governed_by
        // reference. It also returns null when the referenced artifact is missing or is not a
        // govern_model_version using bv.system.default or one of the migrated custom versions.
        // Only the first governed_by reference is used.
        try {
            String daltetraSMVArtifactId = MigrationJsonUtils.getStringSubpath(daltetraSMV, "id").orElse(null);
            if(daltetraSMVArtifactId == null) {
                return null;
            }
            List<JsonObject> references = MigrationEntitiesUtilsBetweenV13300AndBeyond.getArtifactReferencesForField(jdbcTemplate, daltetraSMVArtifactId, "governed_by");

            // getArtifactReferencesForField may return null entries, so the first element is
            // checked before it is read.
            if(references.isEmpty() || references.get(0) == null) {
                return null;
            }
            String governSavedModelVersionArtifactId = MigrationJsonUtils.getStringSubpath(references.get(0), "artifactIdTo").orElse(null);
            if(governSavedModelVersionArtifactId == null) {
                return null;
            }
            JsonObject governSMV = MigrationEntitiesUtilsBetweenV13300AndBeyond.getArtifact(jdbcTemplate, governSavedModelVersionArtifactId);
            if(governSMV == null) {
                return null;
            }

            String blueprintId = MigrationJsonUtils.getStringSubpath(governSMV, "blueprintVersionId", "blueprintId").orElse(null);
            String versionId = MigrationJsonUtils.getStringSubpath(governSMV, "blueprintVersionId", "versionId").orElse(null);
            // For example, a govern version on a custom version that was not rewritten earlier
            // still points at a govern project, so it is skipped and the Daltetra layer gets no
            // governed_by link.
            if(!StringUtils.equals(blueprintId, "bp.system.govern_model_version") || (!StringUtils.equals(versionId, "bv.system.default") && !validCustomsGovernSmvBpvs.contains(versionId)) ) {
                return null;
            }

            // Set name to old daltetra SavedModelVersion
            // If a custom blueprint is used, the name may not exist, so we add a default name "v1" that is compatible with govern retrieval knowledge banks
            governSMV.addProperty(
                    "name",
                    MigrationJsonUtils.getStringSubpath(daltetraSMV, "name")
                            .map(oldName -> oldName.replace("-", "_"))
                            .orElse("v1")
            );

            // The renamed version is saved before the new govern model is created; both writes
            // share the action id and timestamp.
            MigrationEntitiesUtilsBetweenV13300AndBeyond.upsertArtifact(jdbcTemplate, governSMV, actionId, getMigrationTimestamp());

            // Creates a new govern model artifact with a fresh id. Continuing the example, its
            // name is "Retrieval of knowledge bank: kb_v_2", or the bare prefix when the old
            // version has no name.
            JsonObject governSavedModel = MigrationEntitiesUtilsBetweenV13300AndBeyond.buildNewArtifact(jdbcTemplate,
                    "bp.system.govern_model",
                    "bv.system.default",
                    MigrationJsonUtils.getStringSubpath(daltetraSMV, "name")
                            .map(oldName -> "Retrieval of knowledge bank: " + oldName.replace("-", "_"))
                            .orElse("Retrieval of knowledge bank"));

            String governSavedModelArtifactId = governSavedModel.get("id").getAsString();
            MigrationEntitiesUtilsBetweenV13300AndBeyond.upsertArtifact(jdbcTemplate, governSavedModel, actionId, getMigrationTimestamp());

            //Without a single parent reference there is nothing more to relink, we can stop now
            List<JsonObject> governSMVParentReferences = MigrationEntitiesUtilsBetweenV13300AndBeyond.getArtifactReferencesForField(jdbcTemplate, governSavedModelVersionArtifactId, "govern_model");
            // With zero, several or null govern_model references, the new model is returned but
            // neither linked to a project nor linked from the version.
            if(CollectionUtils.isEmpty(governSMVParentReferences) || governSMVParentReferences.size() != 1 || governSMVParentReferences.get(0) == null) {
                return governSavedModelArtifactId;
            }

            //Parent reference found: relink through the Govern project
            String governProjectArtifactId = MigrationJsonUtils.getStringSubpath(governSMVParentReferences.get(0), "artifactIdTo").orElse(null);
            // The model is linked to the old parent only when that parent exists and is a
            // govern_project. In every case that reaches here, the version is still relinked to
            // the new model below.
            if(governProjectArtifactId != null) {
                JsonObject governProjectArtifact = MigrationEntitiesUtilsBetweenV13300AndBeyond.getArtifact(jdbcTemplate, governProjectArtifactId);
                if(governProjectArtifact != null) {
                    String governProjectBPId = MigrationJsonUtils.getStringSubpath(governProjectArtifact, "blueprintVersionId", "blueprintId").orElse(null);
                    if(StringUtils.equals(governProjectBPId, "bp.system.govern_project")) {
                        //Relink Govern model to Govern project
                        JsonObject referenceModelToProject = MigrationEntitiesUtilsBetweenV13300AndBeyond.buildNewPlainFieldReference(governSavedModelArtifactId, governProjectArtifactId, "govern_project");
                        MigrationEntitiesUtilsBetweenV13300AndBeyond.upsertPlainFieldReference(jdbcTemplate, referenceModelToProject, actionId, getMigrationTimestamp());
                    }
                }
            }
            //Relink version to Govern model
            JsonObject referenceModelVersionToModel = MigrationEntitiesUtilsBetweenV13300AndBeyond.buildNewPlainFieldReference(governSavedModelVersionArtifactId, governSavedModelArtifactId, "govern_model");
            MigrationEntitiesUtilsBetweenV13300AndBeyond.upsertPlainFieldReference(jdbcTemplate, referenceModelVersionToModel, actionId, getMigrationTimestamp());

            // The caller uses this id to link the new Daltetra saved model to the new govern model
            // through governed_by.
            return governSavedModelArtifactId;

        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Turns an old augmented version into a new saved model plus a version that keeps the old
     * artifact id. It links the model to the governing model and to the old project, then links
     * the version to the model. newGovernModelArtifactId may be null, in which case no governed_by
     * link is made.
     */
    protected void migrateLLMAugmentedDaltetraLayer(JdbcTemplate jdbcTemplate, JsonObject oldDaltetraSavedModelVersion, @Nullable String newGovernModelArtifactId ) throws UncheckedIOException {
        try {
            // Requires the old artifact to carry a string id; the rest of the method keys its
            // references off this id.
            String daltetraSavedModelVersionArtifactId = oldDaltetraSavedModelVersion.get("id").getAsString();

            // Initializing a new daltetraSavedModel
            JsonObject newDaltetraSavedModel = MigrationEntitiesUtilsBetweenV13300AndBeyond.buildNewArtifact(jdbcTemplate,
                    "bp.system.daltetra_saved_model",
                    "bv.system.default",
                    MigrationJsonUtils.getStringSubpath(oldDaltetraSavedModelVersion, "name")
                            .map(oldName -> "Retrieval of knowledge bank: " + oldName.replace("-", "_"))
                            .orElse("Retrieval of knowledge bank"));
            String newDaltetraSavedModelArtifactId = newDaltetraSavedModel.get("id").getAsString();

            // Creating a new daltetraSavedModelVersion from the old oldDaltetraSavedModelVersion
            JsonObject newDaltetraSavedModelVersion = MigrationEntitiesUtilsBetweenV13300AndBeyond.buildNewArtifact(daltetraSavedModelVersionArtifactId,
                    "bp.system.daltetra_saved_model_version",
                    "bv.system.augmented",
                    // If a custom blueprint is used, the name may not exist, so we add a default name "v1" that is compatible with retrieval knowledge banks
                    MigrationJsonUtils.getStringSubpath(oldDaltetraSavedModelVersion, "name")
                            .map(oldName -> oldName.replace("-", "_"))
                            .orElse("v1"));

            // Must run before the upserts because it fills the fields of both new objects in
            // memory.
            mapOldSMVToNewSMAndSMV(oldDaltetraSavedModelVersion, newDaltetraSavedModelVersion, newDaltetraSavedModel);

            MigrationEntitiesUtilsBetweenV13300AndBeyond.upsertArtifact(jdbcTemplate, newDaltetraSavedModel, actionId, getMigrationTimestamp());
            MigrationEntitiesUtilsBetweenV13300AndBeyond.upsertArtifact(jdbcTemplate, newDaltetraSavedModelVersion, actionId, getMigrationTimestamp());

            //Add reference to governModel if defined
            if(newGovernModelArtifactId != null) {
                JsonObject referenceDaltetraModelToGovernModel = MigrationEntitiesUtilsBetweenV13300AndBeyond.buildNewPlainFieldReference(newDaltetraSavedModelArtifactId, newGovernModelArtifactId, "governed_by");
                MigrationEntitiesUtilsBetweenV13300AndBeyond.upsertPlainFieldReference(jdbcTemplate, referenceDaltetraModelToGovernModel, actionId, getMigrationTimestamp());
            }

            //Add reference to daltetraProject
            List<JsonObject> references = MigrationEntitiesUtilsBetweenV13300AndBeyond.getArtifactReferencesForField(jdbcTemplate, daltetraSavedModelVersionArtifactId, "daltetra_project");
            if(CollectionUtils.isNotEmpty(references) || references.size() == 1) {
                String daltetraProjectArtifactId = MigrationJsonUtils.getStringSubpath(references.get(0), "artifactIdTo").orElse(null);
                if(daltetraProjectArtifactId != null) {
                    JsonObject referenceDaltetraModelToDaltetraProject = MigrationEntitiesUtilsBetweenV13300AndBeyond.buildNewPlainFieldReference(newDaltetraSavedModelArtifactId, daltetraProjectArtifactId, "daltetra_project");
                    MigrationEntitiesUtilsBetweenV13300AndBeyond.upsertPlainFieldReference(jdbcTemplate, referenceDaltetraModelToDaltetraProject, actionId, getMigrationTimestamp());
                }
            }

            // Delete old reference to daltetraProject
            MigrationEntitiesUtilsBetweenV13300AndBeyond.deletePlainFieldReference(jdbcTemplate,
                    actionId,
                    daltetraSavedModelVersionArtifactId,
                    "daltetra_project",
                    getMigrationTimestamp());

            //Link DaltetraModelVersion to DaltetraModel
            JsonObject referenceDaltetraModelVersionToDaltetraModel = MigrationEntitiesUtilsBetweenV13300AndBeyond.buildNewPlainFieldReference(daltetraSavedModelVersionArtifactId, newDaltetraSavedModelArtifactId, "daltetra_saved_model");
            MigrationEntitiesUtilsBetweenV13300AndBeyond.upsertPlainFieldReference(jdbcTemplate, referenceDaltetraModelVersionToDaltetraModel, actionId, getMigrationTimestamp());


        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Fills the fields of the new model and version from the old version's fields. savedModelId is
     * the CRC32 short hash of "retrievable_knowledge_id:rag_model_id", and fullModelVersionId is
     * "S-<project_key>-<savedModelId>-<rag_model_id with underscores>". For example, project_key
     * PRJ, hash h and rag_model_id "rag-1" give "S-PRJ-h-rag_1".
     */
    protected void mapOldSMVToNewSMAndSMV( JsonObject oldDaltetraSavedModelVersion, JsonObject newDaltetraSavedModelVersion, JsonObject newDaltetraSavedModel) {
        // Absent old fields become an empty object, so each copied value below reads as null and
        // missing keys default to "".
        JsonObject oldDaltetraSavedModelVersionFields = MigrationJsonUtils.getObjectSubpath(oldDaltetraSavedModelVersion,"fields").orElse(new JsonObject());
        // Assumes buildNewArtifact gives both new artifacts a fields object; getAsJsonObject
        // returns null otherwise.
        JsonObject newDaltetraSavedModelVersionFields = newDaltetraSavedModelVersion.getAsJsonObject("fields");
        JsonObject newDaltetraSavedModelFields = newDaltetraSavedModel.getAsJsonObject("fields");

        String projectKey = MigrationJsonUtils.getStringSubpath(oldDaltetraSavedModelVersionFields,  "project_key").orElse("");
        String ragModelId = MigrationJsonUtils.getStringSubpath(oldDaltetraSavedModelVersionFields,  "rag_model_id").orElse("");
        // The ":" separator keeps different id pairs apart, such as "a" + "bc" and "ab" + "c";
        // with both ids missing the hash input is just ":".
        String savedModelId = crc32HashShort( MigrationJsonUtils.getStringSubpath(oldDaltetraSavedModelVersionFields, "retrievable_knowledge_id").orElse("") + ":" + ragModelId);

        String fullModelVersionId = String.format("S-%s-%s-%s", projectKey, savedModelId, ragModelId.replace("-", "_"));

        // Replace everything in new DSM
        newDaltetraSavedModelFields.add("tags", new JsonArray());
        // Gson stores a null value as JsonNull, so fields missing from the old version become
        // explicit JSON nulls in the new artifacts.
        newDaltetraSavedModelFields.add("node_id", oldDaltetraSavedModelVersionFields.get("node_id"));
        newDaltetraSavedModelFields.addProperty("createdBy", "admin");
        // createdOn and lastModifiedOn hold the numeric timestamp, while creation_date holds the
        // same timestamp as a string.
        newDaltetraSavedModelFields.addProperty("createdOn", getMigrationTimestamp());

        newDaltetraSavedModelFields.add("description", null);
        newDaltetraSavedModelFields.add("short_description", null);
        newDaltetraSavedModelFields.add("project_key", oldDaltetraSavedModelVersionFields.get("project_key"));

        // The model's activeVersion equals the new version's full_model_version_id set below,
        // which points the model at the version that replaces the old one.
        newDaltetraSavedModelFields.addProperty("activeVersion", fullModelVersionId);
        newDaltetraSavedModelFields.addProperty("creation_date", String.valueOf(getMigrationTimestamp()));
        newDaltetraSavedModelFields.addProperty("lastModifiedBy", "admin");
        newDaltetraSavedModelFields.addProperty("lastModifiedOn", getMigrationTimestamp());
        newDaltetraSavedModelFields.addProperty("saved_model_id", savedModelId);
        newDaltetraSavedModelFields.add("automation_node", oldDaltetraSavedModelVersionFields.get("automation_node"));
        newDaltetraSavedModelFields.add("hidden_in_governable_items_table", oldDaltetraSavedModelVersionFields.get("hidden_in_governable_items_table"));
        newDaltetraSavedModelFields.addProperty("model_type", "LLM_GENERIC_RAW");
        newDaltetraSavedModelFields.addProperty("saved_model_type", "RETRIEVAL_AUGMENTED_LLM");
        newDaltetraSavedModelFields.addProperty("saved_model_handling_type", "RETRIEVAL_AUGMENTED_LLM");
        newDaltetraSavedModelFields.add("custom_fields", null);

        // Replace everything in the new version
        newDaltetraSavedModelVersionFields.addProperty("active", true);
        newDaltetraSavedModelVersionFields.add("node_id", oldDaltetraSavedModelVersionFields.get("node_id"));
        newDaltetraSavedModelVersionFields.add("project_key", oldDaltetraSavedModelVersionFields.get("project_key"));
        newDaltetraSavedModelVersionFields.addProperty("creation_date", String.valueOf(getMigrationTimestamp()));
        newDaltetraSavedModelVersionFields.addProperty("saved_model_id", savedModelId);

        newDaltetraSavedModelVersionFields.add("automation_node", oldDaltetraSavedModelVersionFields.get("automation_node"));
        newDaltetraSavedModelVersionFields.addProperty("full_model_version_id", fullModelVersionId);
        newDaltetraSavedModelVersionFields.add("hidden_in_governable_items_table", oldDaltetraSavedModelVersionFields.get("hidden_in_governable_items_table"));
        newDaltetraSavedModelVersionFields.addProperty("model_type", "LLM_GENERIC_RAW");
        newDaltetraSavedModelVersionFields.addProperty("saved_model_type", "RETRIEVAL_AUGMENTED_LLM");
        newDaltetraSavedModelVersionFields.addProperty("saved_model_handling_type", "RETRIEVAL_AUGMENTED_LLM");
    }

    /**
     * Transform for fixArtifacts: edits the artifact in place and returns it; artifacts without a
     * fields object pass through unchanged.
     */
    private static JsonObject removeAlgorithm(JsonObject input) {
        Optional<JsonObject> fields = MigrationJsonUtils.getObjectSubpath(input, "fields");
        fields.ifPresent(fieldsJsonObject -> fieldsJsonObject.remove("algorithm"));
        return input;
    }

    /**
     * Same in-place pattern as removeAlgorithm, removing llm_type instead.
     */
    private static JsonObject removeLLmType(JsonObject input) {
        Optional<JsonObject> fields = MigrationJsonUtils.getObjectSubpath(input, "fields");
        fields.ifPresent(fieldsJsonObject -> fieldsJsonObject.remove("llm_type"));
        return input;
    }

    /**
     * Only the version id is checked, so another bp.system blueprint's default version would also
     * count as system default.
     */
    private static boolean isSystemDefaultBPV(JsonObject bpv) {
        return StringUtils.equals(MigrationJsonUtils.getStringSubpath(bpv, "id", "versionId").orElse(null), "bv.system.default");
    }

    /**
     * Hashes the UTF-8 bytes with CRC32 and formats the unsigned 32-bit value as zero-padded
     * lowercase hex. The result is always eight characters, for example a checksum of 0xab gives
     * "000000ab".
     */
    private static String crc32HashShort(String input) {
        CRC32 crc = new CRC32();
        crc.update(input.getBytes(StandardCharsets.UTF_8));
        return String.format("%08x", crc.getValue()).substring(0, 8);
    }

}
