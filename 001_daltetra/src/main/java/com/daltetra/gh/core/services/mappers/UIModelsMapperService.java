/*
 * Maps enriched blueprint, blueprint version and artifact models to UI models that hold only what
 * the caller may read, and builds whole artifacts from user input for creation or save while
 * enforcing field write permissions. Each read mapping first checks read permission with the
 * caller's context. It then derives a UI-scoped permissions context from the blueprint version's
 * field definitions, and that context filters field definitions, views and artifact field values.
 * Artifact mapping reuses the blueprint version mapping by wrapping the artifact's blueprint data
 * in a fresh EnrichedBlueprintVersion. The write paths merge input fields with previously stored
 * values through a lookup function, which yields null for every field on creation.
 */
package com.daltetra.gh.core.services.mappers;

import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.gh.core.models.artifacts.Artifact;
import com.daltetra.gh.core.models.blueprints.BlueprintVersion;
import com.daltetra.gh.core.models.blueprints.ui.UIDefinition;
import com.daltetra.gh.core.models.blueprints.ui.UIStepDefinition;
import com.daltetra.gh.core.models.blueprints.ui.View;
import com.daltetra.gh.core.models.enriched.EnrichedArtifact;
import com.daltetra.gh.core.models.enriched.EnrichedArtifactDetails;
import com.daltetra.gh.core.models.enriched.EnrichedArtifactWithoutPermissions;
import com.daltetra.gh.core.models.enriched.EnrichedBlueprint;
import com.daltetra.gh.core.models.enriched.EnrichedBlueprintVersion;
import com.daltetra.gh.core.models.fields.SourceType;
import com.daltetra.gh.core.models.fields.definitions.FieldDefinition;
import com.daltetra.gh.core.models.roles.AssignedRolesAndPermissionsCtx;
import com.daltetra.gh.core.models.roles.permissions.EffectivePermissionsItem;
import com.daltetra.gh.core.models.roles.permissions.FieldPermissionsItem;
import com.daltetra.gh.core.models.subscriptions.Subscription;
import com.daltetra.gh.core.models.ui.UIArtifact;
import com.daltetra.gh.core.models.ui.UIBlueprint;
import com.daltetra.gh.core.models.ui.UIBlueprintVersion;
import com.daltetra.gh.core.services.dss.status.IDSSIntegrationStatusService;
import com.daltetra.gh.core.services.roles_and_permissions.ICheckPermissionsService;
import com.daltetra.gh.core.services.roles_and_permissions.helpers.ViewFilter;
import com.daltetra.gh.core.services.security.mappings.IUsersMappingsService;
import com.daltetra.gh.core.services.signoff.SignoffUtils;
import com.daltetra.gh.core.services.validation.errors.ValidationException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Stateless apart from the three injected services, so one instance can serve concurrent requests.
 */
@Service
public class UIModelsMapperService implements IUIModelsMapperService {

    @Autowired
    private ICheckPermissionsService checkPermissionsService;

    @Autowired
    private IUsersMappingsService usersMappingsService;

    @Autowired
    private IDSSIntegrationStatusService dssIntegrationStatusService;

    /**
     * The read check runs before mapping, so a denied caller gets a DKUSecurityException and no
     * model is built. The blueprint is built with the caller's original context, not a UI-scoped
     * one.
     */
    @Override
    public UIBlueprint checkReadAndMapEnrichedBlueprintToUIBlueprint(AssignedRolesAndPermissionsCtx assignedRolesAndPermissionsCtx, EnrichedBlueprint enrichedBlueprint) throws DKUSecurityException {
        checkPermissionsService.checkBlueprintReadPermission_NoLicenseCheck(assignedRolesAndPermissionsCtx.effectivePermissionsItem, enrichedBlueprint.blueprint.id);

        return UIBlueprint.build(enrichedBlueprint.blueprint, assignedRolesAndPermissionsCtx);
    }

    /**
     * Order matters: the read check uses the caller's original permissions item, while every
     * filtering step after it uses uiEpi from the UI-scoped context.
     */
    @Override
    public UIBlueprintVersion checkReadAndMapEnrichedBlueprintVersionToUIBlueprintVersion(boolean mayManageGovern, AssignedRolesAndPermissionsCtx assignedRolesAndPermissionsCtx, EnrichedBlueprintVersion enrichedBlueprintVersion) throws DKUSecurityException {
        checkPermissionsService.checkBlueprintVersionReadPermission_NoLicenseCheck(assignedRolesAndPermissionsCtx.effectivePermissionsItem, enrichedBlueprintVersion.blueprintVersion.id);

        // The UI-scoped context is also what ends up in the returned UIBlueprintVersion, so the UI
        // sees field permissions only for this version's fields.
        AssignedRolesAndPermissionsCtx uiAssignedRolesAndPermissionsCtx = mapUIAssignedRolesAndPermissionsCtx(assignedRolesAndPermissionsCtx, enrichedBlueprintVersion.blueprintVersion);
        EffectivePermissionsItem uiEpi = uiAssignedRolesAndPermissionsCtx.effectivePermissionsItem;

        BlueprintVersion blueprintVersion = mapAndBuildBlueprintVersion(mayManageGovern, enrichedBlueprintVersion, uiEpi);

        return UIBlueprintVersion.build(
                enrichedBlueprintVersion.blueprint,
                blueprintVersion,
                enrichedBlueprintVersion.blueprintVersionTrace,
                uiAssignedRolesAndPermissionsCtx,
                enrichedBlueprintVersion.signoffsConfigurations
        );
    }

    /**
     * Builds a copy of the blueprint version that holds only what uiEpi allows reading; id, name,
     * workflow, actions, instructions and icon settings pass through unchanged.
     */
    private BlueprintVersion mapAndBuildBlueprintVersion(boolean mayManageGovern, EnrichedBlueprintVersion enrichedBlueprintVersion, EffectivePermissionsItem uiEpi) {
        //hierarchicalParentFieldId : //send it to UI if "null" is not default value and user as read access on it
        String hierarchicalParentFieldId = null;
        // A blank id, or one the caller cannot read, leaves the value null, so the UI never learns
        // the name of an unreadable parent field.
        if (StringUtils.isNotBlank(enrichedBlueprintVersion.blueprintVersion.hierarchicalParentFieldId) && checkPermissionsService.hasFieldReadPermission_NoLicenseCheck(uiEpi, enrichedBlueprintVersion.blueprintVersion.hierarchicalParentFieldId)) {
            hierarchicalParentFieldId = enrichedBlueprintVersion.blueprintVersion.hierarchicalParentFieldId;
        }

        //field definitions
        Map<String, FieldDefinition> fieldDefinitions = new HashMap<>();
        // Field definitions the caller cannot read are dropped entirely rather than masked.
        for (Map.Entry<String, FieldDefinition> entry: enrichedBlueprintVersion.blueprintVersion.fieldDefinitions.entrySet()) {
            if (checkPermissionsService.hasFieldReadPermission_NoLicenseCheck(uiEpi, entry.getKey())) {
                fieldDefinitions.put(entry.getKey(), entry.getValue());
            }
        }

        //uiDefinition
        UIDefinition uiDefinition = mapAndBuildUIDefinition(enrichedBlueprintVersion, uiEpi);

        // Logical hooks are only exposed to callers allowed to manage Govern; for anyone else the
        // list is null.
        return BlueprintVersion.build(
                enrichedBlueprintVersion.blueprintVersion.id,
                enrichedBlueprintVersion.blueprintVersion.name,
                fieldDefinitions,
                enrichedBlueprintVersion.blueprintVersion.workflowDefinition,
                mayManageGovern ? enrichedBlueprintVersion.blueprintVersion.logicalHookList : null,
                enrichedBlueprintVersion.blueprintVersion.actions,
                hierarchicalParentFieldId,
                uiDefinition,
                enrichedBlueprintVersion.blueprintVersion.instructions,
                new BlueprintVersion.IconSettings(enrichedBlueprintVersion.blueprintVersion.iconMode, enrichedBlueprintVersion.blueprintVersion.icon,
                        enrichedBlueprintVersion.blueprintVersion.color, enrichedBlueprintVersion.blueprintVersion.backgroundColor)
        );
    }

    /**
     * Static because it only needs uiEpi; each view is replaced by the result of
     * ViewFilter.filterReadable under the same key, so view ids stay stable.
     */
    private static UIDefinition mapAndBuildUIDefinition(EnrichedBlueprintVersion enrichedBlueprintVersion, EffectivePermissionsItem uiEpi) {
        //views
        Map<String, View> filteredViews = enrichedBlueprintVersion.blueprintVersion.uiDefinition.views.entrySet().stream().collect(Collectors.toMap(
                Map.Entry::getKey,
                e -> ViewFilter.filterReadable(e.getValue(), e.getKey(), uiEpi)
        ));

        //uiStepDefinitions
        Map<String, UIStepDefinition> uiStepDefinitions = new HashMap<>();
        // Step keys are preserved, so workflow steps still resolve to their UI step definition by
        // the same id.
        for (Map.Entry<String, UIStepDefinition> entry: enrichedBlueprintVersion.blueprintVersion.uiDefinition.uiStepDefinitions.entrySet()) {
            UIStepDefinition uiStepDefinition = new UIStepDefinition(); //only the viewId is sent to the UI so that content can be filtered per view according to permissions
            uiStepDefinition.viewId = entry.getValue().viewId;
            uiStepDefinitions.put(entry.getKey(), uiStepDefinition);
        }

        // The artifact page view id is passed through unchanged; the view it refers to was
        // filtered above like the others.
        return UIDefinition.build(filteredViews, uiStepDefinitions, enrichedBlueprintVersion.blueprintVersion.uiDefinition.artifactPageViewId);
    }

    /**
     * Builds a context restricted to this blueprint version's fields, keeping the artifact
     * permissions and systemLocked flag. For fields a, b and c, where the caller can read a, has
     * no item for b and cannot read c: a non-admin gets an entry for a only, while an artifact
     * admin gets a plus full-permission entries for b and c.
     */
    private AssignedRolesAndPermissionsCtx mapUIAssignedRolesAndPermissionsCtx(AssignedRolesAndPermissionsCtx assignedRolesAndPermissionsCtx, BlueprintVersion blueprintVersion) {
        EffectivePermissionsItem effectivePermissionsItem = EffectivePermissionsItem.build(assignedRolesAndPermissionsCtx.effectivePermissionsItem.artifactPermissionsItem, assignedRolesAndPermissionsCtx.effectivePermissionsItem.systemLocked);
        effectivePermissionsItem.fieldPermissionsItems = new HashMap<>();
        for (Map.Entry<String, FieldDefinition> fieldDefinitionEntry: blueprintVersion.fieldDefinitions.entrySet()) {
            // The item is null when the caller's permissions hold no entry for this field.
            FieldPermissionsItem fpi = assignedRolesAndPermissionsCtx.effectivePermissionsItem.fieldPermissionsItems.get(fieldDefinitionEntry.getKey());
            if (fpi != null && fpi.hasReadPermission()) {
                effectivePermissionsItem.fieldPermissionsItems.put(fieldDefinitionEntry.getKey(), fpi);
            } else if (checkPermissionsService.hasArtifactAdminPermission_NoLicenseCheck(assignedRolesAndPermissionsCtx.effectivePermissionsItem)) {
                effectivePermissionsItem.fieldPermissionsItems.put(fieldDefinitionEntry.getKey(), FieldPermissionsItem.buildWithAllPermissions());
            } //else : not filling this field permissions item, whatever the field is readable or not
        }

        // Assigned roles are kept as they are; only the permissions item is replaced.
        return AssignedRolesAndPermissionsCtx.build(assignedRolesAndPermissionsCtx.assignedRoles, effectivePermissionsItem);
    }

    /**
     * Maps an artifact for display. Because it delegates to the blueprint version mapping, the
     * caller needs read permission on both the artifact and its blueprint version.
     */
    @Override
    public UIArtifact checkReadAndMapEnrichedArtifactToUIArtifact(boolean mayManageGovern, AssignedRolesAndPermissionsCtx assignedRolesAndPermissionsCtx, EnrichedArtifactWithoutPermissions enrichedArtifact, @Nullable Subscription.SubscriptionLevel subscriptionLevel) throws IOException, DKUSecurityException {
        //permission checks and error handling
        checkPermissionsService.checkArtifactReadPermission_NoLicenseCheck(assignedRolesAndPermissionsCtx.effectivePermissionsItem, enrichedArtifact.artifact.id);

        //obtaining UIBlueprintVersion (except Artifact processing)
        EnrichedBlueprintVersion enrichedBlueprintVersion = new EnrichedBlueprintVersion();
        // The artifact's blueprint data is repackaged so the blueprint version mapping can be
        // reused without duplicating its filtering.
        enrichedBlueprintVersion.blueprint = enrichedArtifact.blueprint;
        enrichedBlueprintVersion.blueprintVersion = enrichedArtifact.blueprintVersion;
        enrichedBlueprintVersion.blueprintVersionTrace = enrichedArtifact.blueprintVersionTrace;
        // Role assignments, blueprint permissions and signoff configurations are left null, so the
        // UIBlueprintVersion used here carries no signoff configurations.
        enrichedBlueprintVersion.blueprintRoleAssignments = null;
        enrichedBlueprintVersion.blueprintPermissions = null;
        enrichedBlueprintVersion.signoffsConfigurations = null;

        // Also performs the blueprint version read check and builds the UI-scoped context that the
        // artifact fields are filtered with below.
        UIBlueprintVersion uiBlueprintVersion = checkReadAndMapEnrichedBlueprintVersionToUIBlueprintVersion(mayManageGovern, assignedRolesAndPermissionsCtx, enrichedBlueprintVersion);

        //building of UIArtifact
        UIArtifact uiArtifact = new UIArtifact();
        // Field filtering of the artifact must use this UI-scoped context, which admits admins to
        // every blueprint field.
        uiArtifact.assignedRolesAndPermissionsCtx = uiBlueprintVersion.assignedRolesAndPermissionsCtx;
        uiArtifact.blueprint = uiBlueprintVersion.blueprint;
        uiArtifact.blueprintVersion = uiBlueprintVersion.blueprintVersion;
        uiArtifact.blueprintVersionTrace = uiBlueprintVersion.blueprintVersionTrace;

        //Artifact and custom fields
        uiArtifact.artifact = mapArtifactToPermissionFilteredArtifact(uiArtifact.assignedRolesAndPermissionsCtx, enrichedArtifact.artifact);

        //user, group and API key info
        usersMappingsService.setUserGroupGlobalAPIKeyInfoToUIArtifact(uiArtifact, enrichedArtifact.enrichedArtifactDetails);

        //DaltetraLinks
        dssIntegrationStatusService.setDaltetraLinkToUIArtifact(uiArtifact, enrichedArtifact);

        //SignOff
        uiArtifact.signoffs = enrichedArtifact.signoffs;

        //SubscriptionLevel
        uiArtifact.subscriptionLevel = subscriptionLevel;

        // Signoffs and subscription level are copied as given; subscriptionLevel may be null.
        return uiArtifact;
    }

    /**
     * Copies the artifact with only readable fields. Id, name, status, workflow and attachments
     * are assigned by reference, so the copy shares those objects with the source.
     */
    private Artifact mapArtifactToPermissionFilteredArtifact(AssignedRolesAndPermissionsCtx assignedRolesAndPermissionsCtx, Artifact artifact) {
        Artifact filteredArtifact = new Artifact();
        filteredArtifact.id = artifact.id;
        filteredArtifact.blueprintVersionId = artifact.blueprintVersionId;
        filteredArtifact.name = artifact.name;
        filteredArtifact.status = artifact.status;
        filteredArtifact.workflow = artifact.workflow;
        filteredArtifact.attachments = artifact.attachments;
        filteredArtifact.fields = new HashMap<>();
        // Stored fields whose id has no entry in the UI-scoped context are left out whenever the
        // permission check treats a missing entry as unreadable.
        for (Map.Entry<String, Object> entry: artifact.fields.entrySet()) {
            if (checkPermissionsService.hasFieldReadPermission_NoLicenseCheck(assignedRolesAndPermissionsCtx.effectivePermissionsItem, entry.getKey())) {
                filteredArtifact.fields.put(entry.getKey(), entry.getValue());
            }
        }

        return filteredArtifact;
    }

    /**
     * On creation there is no stored artifact, so the previous-value lookup returns null for every
     * field. Any non-null input on a readable stored field then counts as a change and needs
     * create-write permission. Initial signoffs are built from the blueprint version's
     * configuration for the new artifact's id, and artifact role assignments and details start
     * empty.
     */
    @Override
    public EnrichedArtifact buildEnrichedArtifactFromInputArtifactForCreation(AssignedRolesAndPermissionsCtx assignedRolesAndPermissionsCtx, EnrichedBlueprintVersion enrichedBlueprintVersion, Artifact inputArtifact) throws DKUSecurityException {
        Artifact wholeArtifact = buildNewWholeArtifact(inputArtifact, enrichedBlueprintVersion.blueprintVersion, assignedRolesAndPermissionsCtx, fieldId -> null, true);

        return EnrichedArtifact.build(enrichedBlueprintVersion.blueprint, enrichedBlueprintVersion.blueprintVersion, enrichedBlueprintVersion.blueprintVersionTrace, enrichedBlueprintVersion.blueprintRoleAssignments, null, enrichedBlueprintVersion.blueprintPermissions, wholeArtifact, SignoffUtils.buildInitialSignoffsFromConfig(wholeArtifact.id, enrichedBlueprintVersion.signoffsConfigurations), EnrichedArtifactDetails.build(null, null, null));
    }

    /**
     * On save, previous values come from the stored artifact. Signoffs, details and role
     * assignments are carried over from the stored enriched artifact, so only fields and top-level
     * attributes come from the input.
     */
    @Override
    public EnrichedArtifact buildEnrichedArtifactFromInputArtifactForSave(AssignedRolesAndPermissionsCtx assignedRolesAndPermissionsCtx, EnrichedArtifact enrichedArtifact, Artifact inputArtifact) throws DKUSecurityException {
        Artifact wholeArtifact = buildNewWholeArtifact(inputArtifact, enrichedArtifact.blueprintVersion, assignedRolesAndPermissionsCtx, fieldId -> enrichedArtifact.artifact.fields.get(fieldId), false);

        return EnrichedArtifact.build(enrichedArtifact.blueprint, enrichedArtifact.blueprintVersion, enrichedArtifact.blueprintVersionTrace, enrichedArtifact.blueprintRoleAssignments, enrichedArtifact.artifactRoleAssignments, enrichedArtifact.blueprintPermissions, wholeArtifact, enrichedArtifact.signoffs, enrichedArtifact.enrichedArtifactDetails);
    }

    /**
     * Merges input with previous values field by field over the blueprint's definitions. It throws
     * ValidationException on unknown or unreadable input fields and DKUSecurityException on a
     * change without write permission. The result only holds fields defined in the blueprint
     * version.
     */
    private Artifact buildNewWholeArtifact(Artifact inputArtifact, BlueprintVersion blueprintVersion, AssignedRolesAndPermissionsCtx assignedRolesAndPermissionsCtx, Function<String, Object> previousFieldValueOrNullGetter, boolean isCreation) throws DKUSecurityException {
        Artifact wholeArtifact = new Artifact();
        wholeArtifact.id = inputArtifact.id;
        wholeArtifact.blueprintVersionId = inputArtifact.blueprintVersionId;
        wholeArtifact.name = inputArtifact.name;
        wholeArtifact.status = inputArtifact.status;
        wholeArtifact.workflow = inputArtifact.workflow;
        wholeArtifact.attachments = inputArtifact.attachments;
        wholeArtifact.fields = new HashMap<>();

        //checking that there are no fields that user puts in which are not in the blueprint
        for (String fieldId: inputArtifact.fields.keySet()) {
            // Unknown and unreadable fields get the same not-found message, so a caller cannot
            // tell an unreadable field from a missing one.
            if (!blueprintVersion.fieldDefinitions.containsKey(fieldId) || !checkPermissionsService.hasFieldReadPermission_NoLicenseCheck(assignedRolesAndPermissionsCtx.effectivePermissionsItem, fieldId)) {
                throw new ValidationException("Field `" + fieldId + "` not found for artifact with id `" + inputArtifact.id + "`");
            }
        }

        //filling-up the missing fields with previously stored once and checking for potential unallowed changes
        for (Map.Entry<String, FieldDefinition> entry: blueprintVersion.fieldDefinitions.entrySet()) {
            String fieldId = entry.getKey();
            FieldDefinition fieldDefinition = entry.getValue();

            // Null either because the field had no stored value or because this is a creation.
            Object previousFieldValueOrNull = previousFieldValueOrNullGetter.apply(fieldId);
            Object userProvidedFieldValueOrNull = inputArtifact.fields.get(fieldId);

            // For readable stored fields the input is authoritative. If a field holds "x" but the
            // input omits it, Objects.equals(null, "x") is false, so write permission is checked;
            // if it passes, the field is absent from the result and so cleared.
            boolean isStoredField = fieldDefinition.sourceType == SourceType.STORE;
            boolean hasFieldReadPermission = checkPermissionsService.hasFieldReadPermission_NoLicenseCheck(assignedRolesAndPermissionsCtx.effectivePermissionsItem, fieldId);
            if (isStoredField && hasFieldReadPermission) {
                //checking for changes
                if (!Objects.equals(userProvidedFieldValueOrNull, previousFieldValueOrNull)) {
                    //we have a change
                    if (isCreation) {
                        checkPermissionsService.checkFieldWritePermissionForCreate_NoLicenseCheck(assignedRolesAndPermissionsCtx.effectivePermissionsItem, fieldId);
                    } else {
                        checkPermissionsService.checkFieldWritePermissionForWrite_NoLicenseCheck(assignedRolesAndPermissionsCtx.effectivePermissionsItem, fieldId);
                    }
                }
                // Null values are never stored, so a missing key and an explicit null end up the
                // same.
                if (userProvidedFieldValueOrNull != null) {
                    wholeArtifact.fields.put(fieldId, userProvidedFieldValueOrNull);
                }
            } else {
                // Computed fields and fields the caller cannot read keep their previous value. Any
                // input for a readable non-stored field is ignored without error, since unreadable
                // input was already rejected above.
                if (previousFieldValueOrNull != null) {
                    wholeArtifact.fields.put(fieldId, previousFieldValueOrNull);
                }
            }
        }

        // Every key in the returned fields map is a blueprint field with a non-null value.
        return wholeArtifact;
    }
}
