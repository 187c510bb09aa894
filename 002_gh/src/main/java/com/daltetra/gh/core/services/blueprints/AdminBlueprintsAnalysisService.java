/*
 * Compares a blueprint version with the versions it derives from and reports the differences as
 * info messages. The public entry checks that the caller is a govern architect. It then compares
 * the version with the single default version when the blueprint is system-sourced, and with the
 * origin version recorded in its trace, merging both results. Each comparison walks the base
 * version's fields, views and workflow steps. Only items that carry an analysisDefinition are
 * checked, and that definition's severities decide which differences produce a message.
 */
package com.daltetra.gh.core.services.blueprints;

import static com.daltetra.gh.core.services.system.SystemProvidedConstants.SYSTEM_BLUEPRINT_BY_ID;
import static com.daltetra.gh.core.utils.IdentifiersUtils.getSourceFromBlueprintId;
import static com.daltetra.gh.core.utils.IdentifiersUtils.getSourceFromBlueprintVersionId;
import static java.util.Comparator.comparing;

import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.InfoMessage.InfoMessages;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.JSON;
import com.google.common.annotations.VisibleForTesting;
import com.daltetra.gh.core.models.analysis.AnalysisDefinition;
import com.daltetra.gh.core.models.blueprints.BlueprintVersion;
import com.daltetra.gh.core.models.blueprints.BlueprintVersionId;
import com.daltetra.gh.core.models.blueprints.StepDefinition;
import com.daltetra.gh.core.models.blueprints.ui.View;
import com.daltetra.gh.core.models.fields.definitions.FieldDefinition;
import com.daltetra.gh.core.models.system.SystemProvidedEnrichedBlueprint;
import com.daltetra.gh.core.models.system.SystemProvidedEnrichedBlueprint.SingleSystemProvidedEnrichedBlueprint;
import com.daltetra.gh.core.models.ui.UIBlueprintVersion;
import com.daltetra.gh.core.services.utils.GHReadonlyTransaction;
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

    @Override
    @GHReadonlyTransaction
    public InfoMessages analysis(AuthCtx authCtx, BlueprintVersionId blueprintVersionId) throws DKUSecurityException, IOException {
        // Checked before the version is loaded. The overload called below checks again.
        permissionsService.checkIsGovernArchitect(authCtx);
        
        UIBlueprintVersion blueprintVersion = blueprintsService.getBlueprintVersion(authCtx, blueprintVersionId);
        return analysis(authCtx, blueprintVersion.blueprintVersion);
    }

    @Override
    @GHReadonlyTransaction
    public InfoMessages analysis(AuthCtx authCtx, BlueprintVersion blueprintVersion) throws DKUSecurityException, IOException {
        permissionsService.checkIsGovernArchitect(authCtx);
        
        InfoMessages infoMessages = new InfoMessages();
        // The messages go into a TreeSet ordered by comparingInfoMessages. Messages that rank
        // equal under that comparator are kept only once.
        infoMessages.messages = new TreeSet<InfoMessage>(comparingInfoMessages);

        // Only blueprints whose id is classified as system-sourced are compared with a provided
        // default version.
        if (getSourceFromBlueprintId(blueprintVersion.id.blueprintId).equals(ItemSource.SYSTEM)) {
            SystemProvidedEnrichedBlueprint systemProvidedEnrichedBlueprint = SYSTEM_BLUEPRINT_BY_ID.get(blueprintVersion.id.blueprintId);
            // A failed map lookup yields null, and instanceof is false for null, so unknown ids
            // skip this step. Only the single-default kind exposes one version id to compare
            // against.
            if (systemProvidedEnrichedBlueprint instanceof SingleSystemProvidedEnrichedBlueprint) {
                UIBlueprintVersion defaultBlueprintVersion = blueprintsService.getBlueprintVersion(authCtx, ((SingleSystemProvidedEnrichedBlueprint) systemProvidedEnrichedBlueprint).getSingleDefaultBlueprintVersionId());
                infoMessages.mergeFrom(analysis(blueprintVersion, defaultBlueprintVersion.blueprintVersion));
            }
        }

        // The version is reloaded by id because its trace, which names the origin, comes from the
        // UI model.
        UIBlueprintVersion uiBlueprintVersion = blueprintsService.getBlueprintVersion(authCtx, blueprintVersion.id);
        // A blank originVersionId means there is no origin, so that comparison is skipped.
        if (StringUtils.isNotBlank(uiBlueprintVersion.blueprintVersionTrace.originVersionId)) {
            UIBlueprintVersion originBlueprintVersion = blueprintsService.getBlueprintVersion(authCtx, BlueprintVersionId.build(blueprintVersion.id.blueprintId, uiBlueprintVersion.blueprintVersionTrace.originVersionId));
            if (originBlueprintVersion != null) {
                infoMessages.mergeFrom(analysis(blueprintVersion, originBlueprintVersion.blueprintVersion));
            }
        }
        return infoMessages;
    }

    @VisibleForTesting
    protected InfoMessages analysis(BlueprintVersion forkedBlueprintVersion, BlueprintVersion baseBlueprintVersion) {
        InfoMessages infoMessages = new InfoMessages();
        if (baseBlueprintVersion == null) {
            return infoMessages;
        }

        // Builds the label used in every message. For example, name "Project" with versionId "v2"
        // gives "Project (v2)". A blank name with a system-sourced id X gives "Standard(X)". Any
        // other blank name gives just the id.
        String baseBPVDisplayName = baseBlueprintVersion.name;
        if (StringUtils.isBlank(baseBPVDisplayName)) {
            if (getSourceFromBlueprintVersionId(baseBlueprintVersion.id.versionId) == ItemSource.SYSTEM) {
                baseBPVDisplayName = "Standard(" + baseBlueprintVersion.id.versionId + ")";
            } else {
                baseBPVDisplayName = baseBlueprintVersion.id.versionId;
            }
        } else {
            baseBPVDisplayName += " (" + baseBlueprintVersion.id.versionId + ")";
        }
        
        for (Entry<String, FieldDefinition> fieldDefinitionEntry : baseBlueprintVersion.fieldDefinitions.entrySet()) {
            String fieldId = fieldDefinitionEntry.getKey();
            FieldDefinition standardFieldDefinition = fieldDefinitionEntry.getValue();

            AnalysisDefinition analysisDefinition = standardFieldDefinition.analysisDefinition;
            // Fields without an analysisDefinition are never reported, even when they are missing
            // or changed.
            if (analysisDefinition == null) {
                continue;
            }

            FieldDefinition customFieldDefinition = forkedBlueprintVersion.fieldDefinitions.get(fieldId);
            if (customFieldDefinition == null) {
                // A null severity for missing means an absent field is accepted silently.
                if (analysisDefinition.missing != null) {
                    infoMessages.addMessage(new InfoMessage(analysisDefinition.missing, standardFieldDefinition.label + " field (" + fieldId + ") from " + baseBPVDisplayName + " not found on custom blueprint version", analysisDefinition.hint));
                }
            } else {
                // Only the first kind of mismatch found is reported
                if (customFieldDefinition.fieldType != standardFieldDefinition.fieldType) {
                    if (analysisDefinition.definitionMismatch != null) {
                        infoMessages.addMessage(new InfoMessage(analysisDefinition.definitionMismatch, standardFieldDefinition.label + " field (" + fieldId + ") from " + baseBPVDisplayName + " has a different type on custom blueprint version", analysisDefinition.hint));
                    }
                } else if (customFieldDefinition.sourceType != standardFieldDefinition.sourceType) {
                    if (analysisDefinition.definitionMismatch != null) {
                        infoMessages.addMessage(new InfoMessage(analysisDefinition.definitionMismatch, standardFieldDefinition.label + " field (" + fieldId + ") from " + baseBPVDisplayName + " has different source type on custom blueprint version", analysisDefinition.hint));
                    }
                } else if (!Objects.equals(customFieldDefinition.listConfig, standardFieldDefinition.listConfig)) {
                    if (analysisDefinition.definitionMismatch != null) {
                        infoMessages.addMessage(new InfoMessage(analysisDefinition.definitionMismatch, standardFieldDefinition.label + " field (" + fieldId + ") from " + baseBPVDisplayName + " has different list configuration on custom blueprint version", analysisDefinition.hint));
                    }
                } else if (!equals(standardFieldDefinition, customFieldDefinition)) {
                    if (analysisDefinition.definitionMismatch != null) {
                        infoMessages.addMessage(new InfoMessage(analysisDefinition.definitionMismatch, standardFieldDefinition.label + " field (" + fieldId + ") from " + baseBPVDisplayName + " has different definition on custom blueprint version", analysisDefinition.hint));
                    }
                }
            }
        }

        // Views are only checked for presence by id. Their content is never compared.
        for (Entry<String, View> viewEntry : baseBlueprintVersion.uiDefinition.views.entrySet()) {
            String viewId = viewEntry.getKey();
            View view = viewEntry.getValue();

            AnalysisDefinition analysisDefinition = view.analysisDefinition;
            if (analysisDefinition == null) {
                continue;
            }

            View customView = forkedBlueprintVersion.uiDefinition.views.get(viewId);
            if (customView == null) {
                if (analysisDefinition.missing != null) {
                    infoMessages.addMessage(new InfoMessage(analysisDefinition.missing, view.label + " view (" + viewId + ") from " + baseBPVDisplayName + " not found on custom blueprint version", analysisDefinition.hint));
                }
            }
        }

        // A base without a workflow definition has no steps to check.
        if (baseBlueprintVersion.workflowDefinition == null) {
            return infoMessages;
        }
        // Only steps of the base version are walked. Steps that exist only on the forked version
        // are never reported.
        for (StepDefinition standardStepDefinition : baseBlueprintVersion.workflowDefinition.stepDefinitions) {
            AnalysisDefinition analysisDefinition = standardStepDefinition.analysisDefinition;
            if (analysisDefinition == null) {
                continue;
            }

            if (analysisDefinition.missing != null) {
                // Steps are matched by id alone. A forked version with no workflow definition
                // reports every annotated step as missing.
                if (forkedBlueprintVersion.workflowDefinition == null || forkedBlueprintVersion.workflowDefinition.stepDefinitions.stream().noneMatch(sd -> sd.id.equals(standardStepDefinition.id))) {
                    infoMessages.addMessage(new InfoMessage(analysisDefinition.missing, standardStepDefinition.name + " workflow step (" + standardStepDefinition.id + ") from " + baseBPVDisplayName + " not found on custom blueprint version", analysisDefinition.hint));
                }
            }
        }

        return infoMessages;
    }
    
    /**
     * Compares the two definitions as JSON, using copies made by JSON.deepCopyExcept with
     * analysisDefinition, label and description named as excluded. The definitions passed in are
     * never modified.
     */
    private boolean equals(FieldDefinition field1, FieldDefinition field2) {
        field1 = JSON.deepCopyExcept(field1, "analysisDefinition", "label", "description");
        field2 = JSON.deepCopyExcept(field2, "analysisDefinition", "label", "description");
        
        return JSON.jsonEquals(field1, field2);
    }

    @Autowired
    private IPermissionsService permissionsService;

    @Autowired
    private IBlueprintsService blueprintsService;

    /**
     * reversed() applies only to the severity key, because it is called before thenComparing.
     * Messages are ordered by descending severity, then by title, then by message, with a null
     * message first.
     */
    private static final Comparator<InfoMessage> comparingInfoMessages = comparing((InfoMessage im) -> im.severity).reversed()
            .thenComparing(im -> im.title)
            .thenComparing(im -> im.message, Comparator.nullsFirst(Comparator.naturalOrder()));
}
