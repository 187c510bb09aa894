/*
 * Compares a blueprint version with the versions it derives from and reports the differences as
 * messages ranked by severity. The public entry points check the govern-management permission,
 * then collect up to two bases: the default version of a system-provided blueprint, and the origin
 * version recorded in the version's trace. The protected overload compares one base at a time. It
 * walks the base's fields, views and workflow steps, and checks only elements that carry an
 * analysisDefinition. That definition supplies the severity for a "missing" finding or a
 * "definitionMismatch" finding, and a null severity suppresses the message. Results from both
 * bases are merged into a single sorted set.
 */
package com.daltetra.gh.core.services.blueprints;

import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.InfoMessage.InfoMessages;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.com.google.common.annotations.VisibleForTesting;
import com.daltetra.gh.core.models.analysis.AnalysisDefinition;
import com.daltetra.gh.core.models.blueprints.BlueprintVersion;
import com.daltetra.gh.core.models.blueprints.BlueprintVersionId;
import com.daltetra.gh.core.models.blueprints.StepDefinition;
import com.daltetra.gh.core.models.blueprints.ui.View;
import com.daltetra.gh.core.models.fields.definitions.FieldDefinition;
import com.daltetra.gh.core.models.system.SystemProvidedEnrichedBlueprint;
import com.daltetra.gh.core.models.ui.UIBlueprintVersion;
import com.daltetra.gh.core.services.system.SystemProvidedConstants;
import com.daltetra.gh.core.services.utils.GHReadonlyTransaction;
import com.daltetra.gh.core.utils.IdentifiersUtils;
import com.daltetra.gh.core.utils.IdentifiersUtils.ItemSource;
import com.daltetra.gh.security.IPermissionsService;

import java.io.IOException;
import java.util.Comparator;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.TreeSet;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class AdminBlueprintsAnalysisService implements IAdminBlueprintsAnalysisService {
    
    @Autowired
    private IPermissionsService permissionsService;
    
    @Autowired
    private IBlueprintsService blueprintsService;

    /**
     * The permission check runs before the load, so a caller without the right fails before
     * anything is read. The overload it delegates to repeats the same check.
     */
    @Override
    @GHReadonlyTransaction
    public InfoMessages analysis(AuthCtx authCtx, BlueprintVersionId blueprintVersionId)
            throws DKUSecurityException, IOException {
        
        permissionsService.checkMayManageGovern(authCtx);
        
        UIBlueprintVersion blueprintVersion = blueprintsService.getBlueprintVersion(authCtx, blueprintVersionId);
        
        return analysis(authCtx, blueprintVersion.blueprintVersion);
    }

    @Override
    @GHReadonlyTransaction
    public InfoMessages analysis(AuthCtx authCtx, BlueprintVersion blueprintVersion)
            throws DKUSecurityException, IOException {
        
        permissionsService.checkMayManageGovern(authCtx);
        
        InfoMessages infoMessages = new InfoMessages();
        // Sorts messages by severity (reversed natural order), then by title, then by message text
        // with null text first. Because this is a TreeSet, two entries that compare equal on all
        // three keys are stored once.
        infoMessages.messages = new TreeSet<>(Comparator
            .comparing((InfoMessage im) -> im.severity).reversed()
            .thenComparing(im -> im.title)
            .thenComparing(im -> im.message, Comparator.nullsFirst(Comparator.naturalOrder()))
        );
        
        // A default-version comparison happens only when the blueprint id resolves to the SYSTEM
        // source and also has an entry in SYSTEM_BLUEPRINT_BY_ID. Otherwise this step is skipped.
        if (IdentifiersUtils.getSourceFromBlueprintId(blueprintVersion.id.blueprintId).equals(ItemSource.SYSTEM)) {
            SystemProvidedEnrichedBlueprint systemProvidedEnrichedBlueprint = 
                SystemProvidedConstants.SYSTEM_BLUEPRINT_BY_ID.get(blueprintVersion.id.blueprintId);
            
            if (systemProvidedEnrichedBlueprint != null) {
                UIBlueprintVersion defaultBlueprintVersion = 
                    blueprintsService.getBlueprintVersion(authCtx, systemProvidedEnrichedBlueprint.defaultBlueprintVersionId);
                
                infoMessages.mergeFrom(analysis(blueprintVersion, defaultBlueprintVersion.blueprintVersion));
            }
        }
        
        // The version is loaded again by its own id because the origin is read from the
        // blueprintVersionTrace of the UI wrapper.
        UIBlueprintVersion uiBlueprintVersion = blueprintsService.getBlueprintVersion(authCtx, blueprintVersion.id);
        
        if (StringUtils.isNotBlank(uiBlueprintVersion.blueprintVersionTrace.originVersionId)) {
            // The origin id is built from this version's blueprintId plus originVersionId, so the
            // origin is always looked up inside the same blueprint.
            UIBlueprintVersion originBlueprintVersion = blueprintsService.getBlueprintVersion(authCtx, 
                BlueprintVersionId.build(blueprintVersion.id.blueprintId, uiBlueprintVersion.blueprintVersionTrace.originVersionId));
            
            if (originBlueprintVersion != null) {
                infoMessages.mergeFrom(analysis(blueprintVersion, originBlueprintVersion.blueprintVersion));
            }
        }
        
        return infoMessages;
    }
    
    @VisibleForTesting
    protected InfoMessages analysis(BlueprintVersion forkedBlueprintVersion, BlueprintVersion baseBlueprintVersion) {
        InfoMessages infoMessages = new InfoMessages();
        
        // A null base yields an empty result, so callers can pass a lookup that returned nothing.
        if (baseBlueprintVersion == null) {
            return infoMessages;
        }
        
        String baseBPVDisplayName = baseBlueprintVersion.name;
        
        // Builds the base's display name. With name "Risk" and versionId "v2" it becomes "Risk
        // (v2)". With a blank name and a SYSTEM version id it becomes "Standard(v2)", and
        // otherwise it is just "v2".
        if (StringUtils.isBlank(baseBPVDisplayName)) {
            if (IdentifiersUtils.getSourceFromBlueprintVersionId(baseBlueprintVersion.id.versionId) == ItemSource.SYSTEM) {
                baseBPVDisplayName = "Standard(" + baseBlueprintVersion.id.versionId + ")";
            } else {
                baseBPVDisplayName = baseBlueprintVersion.id.versionId;
            }
        } else {
            baseBPVDisplayName = baseBPVDisplayName + " (" + baseBlueprintVersion.id.versionId + ")";
        }
        
        
        // Check fields
        for (Entry<String, FieldDefinition> fieldDefinitionEntry : baseBlueprintVersion.fieldDefinitions.entrySet()) {
            String fieldId =  fieldDefinitionEntry.getKey();
            FieldDefinition standardFieldDefinition = fieldDefinitionEntry.getValue();
            
            // Fields without an analysisDefinition are never compared, whatever the forked version
            // holds for them.
            AnalysisDefinition analysisDefinition = standardFieldDefinition.analysisDefinition;
            if (analysisDefinition == null) {
                continue;
            }
            
            FieldDefinition customFieldDefinition = forkedBlueprintVersion.fieldDefinitions.get(fieldId); 
                        
            // A field that is absent from the forked version produces at most one "missing"
            // message, and the loop moves on.
            if (customFieldDefinition == null) {
                if (analysisDefinition.missing != null) {
                    infoMessages.addMessage(new InfoMessage(
                        analysisDefinition.missing, 
                        standardFieldDefinition.label + " field (" + fieldId + ") from " + 
                            baseBPVDisplayName + " not found on custom blueprint version", 
                        analysisDefinition.hint));
                }
                
                continue;
            }
            
            // The checks run in a fixed order and each one ends with continue, so a field reports
            // only its first mismatch. For example, a field whose type and list configuration both
            // differ yields only the type message. The type and source type are compared with !=.
            if (customFieldDefinition.fieldType != standardFieldDefinition.fieldType) {
                if (analysisDefinition.definitionMismatch != null) {
                    infoMessages.addMessage(new InfoMessage(
                        analysisDefinition.definitionMismatch, 
                        standardFieldDefinition.label + " field (" + fieldId + ") from " + 
                            baseBPVDisplayName + " has a different type on custom blueprint version", 
                        analysisDefinition.hint));
                }
                
                continue;
            }
            
            if (customFieldDefinition.sourceType != standardFieldDefinition.sourceType) {
                if (analysisDefinition.definitionMismatch != null) {
                    infoMessages.addMessage(new InfoMessage(
                        analysisDefinition.definitionMismatch, 
                        standardFieldDefinition.label + " field (" + fieldId + ") from " + 
                            baseBPVDisplayName + " has different source type on custom blueprint version", 
                        analysisDefinition.hint));
                }
                
                continue;
            }

            // Objects.equals treats two null list configurations as equal, and a null on only one
            // side as a mismatch.
            if (!Objects.equals(customFieldDefinition.listConfig, standardFieldDefinition.listConfig)) {
                if (analysisDefinition.definitionMismatch != null) {
                    infoMessages.addMessage(new InfoMessage(
                        analysisDefinition.definitionMismatch, 
                        standardFieldDefinition.label + " field (" + fieldId + ") from " + 
                            baseBPVDisplayName + " has different list configuration on custom blueprint version", 
                        analysisDefinition.hint));
                }
                
                continue;
            }

            // Reject any other definition change; label, description and analysis definition are ignored
            if (!equals(standardFieldDefinition, customFieldDefinition)) {
                // This comparison also sees every property the earlier checks covered, but it is
                // reached only after those checks have passed.
                if (analysisDefinition.definitionMismatch != null) {
                    infoMessages.addMessage(new InfoMessage(
                        analysisDefinition.definitionMismatch, 
                        standardFieldDefinition.label + " field (" + fieldId + ") from " + 
                            baseBPVDisplayName + " has different definition on custom blueprint version", 
                        analysisDefinition.hint));
                }
                
                continue;
            }
        }
        
        // Check views
        for (Entry<String, View> viewEntry : baseBlueprintVersion.uiDefinition.views.entrySet()) {
            // Views are checked only for presence by id. A view that exists in both versions is
            // not compared further.
            String viewId = viewEntry.getKey();
            View view = viewEntry.getValue();
            
            AnalysisDefinition analysisDefinition = view.analysisDefinition;
            if (analysisDefinition == null) {
                continue;
            }
            
            View customView = forkedBlueprintVersion.uiDefinition.views.get(viewId);
            
            if (customView == null) {
                if (analysisDefinition.missing != null) {
                    infoMessages.addMessage(new InfoMessage(
                        analysisDefinition.missing, 
                        view.label + " view (" + viewId + ") from " + 
                            baseBPVDisplayName + " not found on custom blueprint version", 
                        analysisDefinition.hint));
                }
                
                continue;
            }
        }
        
        // Check workflow steps; a base without a workflow definition has none to check
        if (baseBlueprintVersion.workflowDefinition == null) {
            return infoMessages;
        }
        // Steps are matched by id against the forked version's step list. If the forked version
        // has no workflowDefinition, every base step with a "missing" severity is reported.
        for (StepDefinition standardStepDefinition : baseBlueprintVersion.workflowDefinition.stepDefinitions) {
            AnalysisDefinition analysisDefinition = standardStepDefinition.analysisDefinition;
            if (analysisDefinition == null) {
                continue;
            }
            
            // Steps are only checked for presence. Their content is never compared, and
            // definitionMismatch is unused here.
            if (analysisDefinition.missing != null) {
                boolean customStepMissing = forkedBlueprintVersion.workflowDefinition == null || forkedBlueprintVersion.workflowDefinition.stepDefinitions
                    .stream()
                    .noneMatch(sd -> sd.id.equals(standardStepDefinition.id));
                
                if (customStepMissing) {
                    infoMessages.addMessage(new InfoMessage(
                        analysisDefinition.missing, 
                        standardStepDefinition.name + " workflow step (" + standardStepDefinition.id + ") from " + 
                            baseBPVDisplayName + " not found on custom blueprint version", 
                        analysisDefinition.hint));
                }
            }
        }
        
        return infoMessages;
    }
    
    /**
     * Turns both definitions into JSON copies that omit the three named properties, then compares
     * those copies. Any other property that differs makes the two fields unequal.
     */
    private boolean equals(FieldDefinition field1, FieldDefinition field2) {
        return JSON.jsonEquals(
            JSON.deepCopyExcept(field1, "analysisDefinition", "label", "description"),
            JSON.deepCopyExcept(field2, "analysisDefinition", "label", "description")
        );
    }

}
