/*
 * Supplies the JSON migration steps for exported blueprint version records, each keyed by the
 * version that the step brings the record up to, so the generic migration service can run the ones
 * above an import's version in ascending order. The 12200 step turns signoff configuration holders
 * into a signoffsConfigurations array, the 12400 step rewrites reference view components of the
 * nested blueprintVersion, and the 13300 step rewrites its views using a summary of the blueprint
 * versions already stored. Steps change the given JsonObject in place and return that same object.
 * The static steps and getBlueprintInfo are reused by the configuration for whole blueprint
 * exports.
 */
package com.daltetra.gh.core.services.import_export.configs;

import com.daltetra.gh.core.models.blueprints.BlueprintVersionExport;
import com.daltetra.gh.core.models.fields.FieldType;
import com.daltetra.gh.core.models.fields.definitions.types.reference.StoredReferenceFieldDefinition;
import com.daltetra.gh.core.models.fields.definitions.types.reference.backreference.BackreferenceFieldDefinition;
import com.daltetra.gh.core.services.admin.migrations.MigrationV12200;
import com.daltetra.gh.core.services.admin.migrations.MigrationV12400;
import com.daltetra.gh.core.services.admin.migrations.MigrationV13300;
import com.daltetra.gh.core.services.admin.migrations.utils.MigrationJsonUtils;
import com.daltetra.gh.core.services.blueprints.IBlueprintsDataService;
import com.daltetra.gh.core.services.import_export.ExportedEntityMigrationService;
import com.daltetra.gh.core.services.import_export.IExportedEntityMigrationConfigService;
import com.google.common.collect.ImmutableMap;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Configuration for migration steps of Blueprint Version import/export.
 */
@Service
public class BlueprintVersionMigrationConfigurationService implements IExportedEntityMigrationConfigService {

    /**
     * Needed only by the 13300 step, which reads every stored blueprint version through it; as an
     * injected field it stays null until Spring populates the bean.
     */
    @Autowired
    IBlueprintsDataService blueprintDataService;

    @Override
    public Class<?> getTargetClass() {
        // The migration service indexes these steps under this class, so they run only when an
        // import is parsed into BlueprintVersionExport.
        return BlueprintVersionExport.class;
    }

    @Override
    public Map<Long, ExportedEntityMigrationService.EntityMigration> getMigrationSteps() {
        // Keys are the versions each step migrates to; an import at 12200 gets only the 12400 and
        // 13300 steps, since the service applies keys strictly greater than the import version.
        // The 13300 entry is bound to this instance because it needs the data service.
        return ImmutableMap.<Long, ExportedEntityMigrationService.EntityMigration>builder()
                .put(12200L, BlueprintVersionMigrationConfigurationService::migrateBlueprintVersionWithOriginVersionIdAndSignoffConfigurationsToV12200)
                .put(12400L, BlueprintVersionMigrationConfigurationService::migrateBlueprintVersionExportToV12400)
                .put(13300L, this::migrateBlueprintVersionExportToV13300)
                .build();
    }

    protected static JsonObject migrateBlueprintVersionWithOriginVersionIdAndSignoffConfigurationsToV12200(JsonObject blueprintVersionWithOriginVersionIdAndSignoffConfigurations) {
        // A missing blueprintVersion.id is passed on as null and a missing holders array as an
        // empty array, instead of throwing here.
        JsonObject blueprintVersionId = MigrationJsonUtils.getObjectSubpath(blueprintVersionWithOriginVersionIdAndSignoffConfigurations, "blueprintVersion", "id").orElse(null);
        JsonArray signoffConfigurationHolders = MigrationJsonUtils.getArraySubpath(blueprintVersionWithOriginVersionIdAndSignoffConfigurations, "signoffConfigurationHolders").orElse(new JsonArray());
        JsonArray signoffConfigurations = MigrationV12200.migrateSignoffConfigurationHoldersToSignoffConfigurations(blueprintVersionId, signoffConfigurationHolders);
        // The old key is removed and the result added under a different name, so the migrated
        // object carries only signoffsConfigurations.
        blueprintVersionWithOriginVersionIdAndSignoffConfigurations.remove("signoffConfigurationHolders");
        blueprintVersionWithOriginVersionIdAndSignoffConfigurations.add("signoffsConfigurations", signoffConfigurations);
        return blueprintVersionWithOriginVersionIdAndSignoffConfigurations;
    }

    protected static JsonObject migrateBlueprintVersionExportToV12400(JsonObject ancestor) {

        // An export without a blueprintVersion object is returned untouched; otherwise the nested
        // object is changed in place, so returning the ancestor carries the change.
        MigrationJsonUtils.getObjectSubpath(ancestor, "blueprintVersion").ifPresent(
                (JsonObject toMigrate) -> {
                    MigrationV12400.migrateReferenceViewComponentsFromBPV(toMigrate);
                });
        return ancestor;
    }

    private JsonObject migrateBlueprintVersionExportToV13300(JsonObject ancestor) throws IOException {
        // The blueprint summary is rebuilt from stored data on every run of this step, so it
        // reflects what is stored at import time.
        Map<String, MigrationV13300.BlueprintInfo> bpMapping = getBlueprintInfo();
        return migrateBlueprintVersionExportToV13300(ancestor, bpMapping);
    }

    /**
     * Kept separate from the instance method so one mapping can be computed once and reused for
     * many blueprint versions, as the whole-blueprint step does.
     */
    protected static JsonObject migrateBlueprintVersionExportToV13300(JsonObject ancestor, Map<String, MigrationV13300.BlueprintInfo> bpMapping) {
        MigrationJsonUtils.getObjectSubpath(ancestor, "blueprintVersion").ifPresent(
                (JsonObject bpv) -> {
                    MigrationV13300.migrateBpvViews(bpv, bpMapping);
                });
        return ancestor;
    }

    /**
     * Builds, per blueprint id and merged over all its stored versions, whether any version has
     * workflow steps, a view id to label map, and for each reference field the set of blueprint
     * ids it can point to. Example: if one version of b1 has store field f allowing b2 and another
     * lets f allow b3, b1's entry maps f to {b2, b3}.
     */
    protected Map<String, MigrationV13300.BlueprintInfo> getBlueprintInfo() throws IOException {
        Map<String, MigrationV13300.BlueprintInfo> blueprintInfoMap = new HashMap<>();

        blueprintDataService.listBlueprintVersions().forEach(ebpv -> {

            // putIfAbsent then get makes every version of the same blueprint share one
            // BlueprintInfo, so results accumulate rather than overwrite; displayWorkflow, once
            // true, is never reset.
            blueprintInfoMap.putIfAbsent(ebpv.blueprint.id, new MigrationV13300.BlueprintInfo());
            MigrationV13300.BlueprintInfo bpInfo = blueprintInfoMap.get(ebpv.blueprint.id);

            if (CollectionUtils.isNotEmpty(ebpv.blueprintVersion.workflowDefinition.stepDefinitions)) {
                bpInfo.displayWorkflow = true;
            }

            // A later listed version overwrites the label of a view id already seen, so the last
            // one wins.
            ebpv.blueprintVersion.uiDefinition.views.forEach((id, view) -> bpInfo.viewLabels.put(id, view.label));

            // Only reference fields are examined; their source type decides which subclass the
            // definition is cast to.
            ebpv.blueprintVersion.fieldDefinitions.entrySet().stream().filter(
                    entry -> entry.getValue().fieldType.equals(FieldType.REFERENCE)
            ).forEach(entry -> {

                switch (entry.getValue().sourceType) {

                    case STORE:
                        // STORE reference definitions contribute their allowed blueprints
                        // directly.
                        StoredReferenceFieldDefinition storeFieldDef = (StoredReferenceFieldDefinition) entry.getValue();
                        bpInfo.referencedBlueprints.putIfAbsent(entry.getKey(), new HashSet<>());
                        bpInfo.referencedBlueprints.get(entry.getKey()).addAll(storeFieldDef.allowedBlueprints);
                        break;

                    case COMPUTE:
                        // COMPUTE definitions contribute the blueprint of each field reference
                        // they list, duplicates collapsing in the set.
                        BackreferenceFieldDefinition computeFieldDef = (BackreferenceFieldDefinition) entry.getValue();
                        bpInfo.referencedBlueprints.putIfAbsent(entry.getKey(), new HashSet<>());
                        List<String> referencedBlueprints = computeFieldDef.references.stream().map(fieldRef -> fieldRef.blueprintId).collect(
                                Collectors.toList());
                        bpInfo.referencedBlueprints.get(entry.getKey()).addAll(referencedBlueprints);
                        break;

                    // Other source types get no entry in referencedBlueprints.
                    default:
                        break;
                }
            });
        });

        return blueprintInfoMap;
    }
}
