/*
 * Validates one blueprint version by being visited over its parts: identifiers, workflow steps, UI
 * steps and views, actions, logical hooks, view components and field definitions. It throws
 * ValidationException at the first rule broken. Each visit checks local rules and resolves
 * cross-references (action ids, field ids, view ids) against the blueprint version given to the
 * constructor. Workflow step ids and UI step ids are collected into two sets as their visits run,
 * and visit(BlueprintVersion) compares those sets, so that check only means something once every
 * step visit has happened. The sets are never cleared, so one instance serves one blueprint
 * version.
 */
package com.daltetra.gh.core.services.validation.validators;

import com.daltetra.gh.core.models.blueprints.Action;
import com.daltetra.gh.core.models.blueprints.BlueprintVersion;
import com.daltetra.gh.core.models.blueprints.BlueprintVersionId;
import com.daltetra.gh.core.models.blueprints.LogicalHook;
import com.daltetra.gh.core.models.blueprints.StepDefinition;
import com.daltetra.gh.core.models.blueprints.WorkflowDefinition;
import com.daltetra.gh.core.models.blueprints.ui.UIDefinition;
import com.daltetra.gh.core.models.blueprints.ui.UIStepDefinition;
import com.daltetra.gh.core.models.blueprints.ui.View;
import com.daltetra.gh.core.models.blueprints.ui.view_components.ViewComponent;
import com.daltetra.gh.core.models.blueprints.ui.view_components.types.ActionViewComponent;
import com.daltetra.gh.core.models.blueprints.ui.view_components.types.FieldViewComponent;
import com.daltetra.gh.core.models.blueprints.ui.view_components.types.PluginActionViewComponent;
import com.daltetra.gh.core.models.fields.definitions.FieldDefinition;
import com.daltetra.gh.core.models.fields.definitions.types.category.StoredCategoryFieldDefinition;
import com.daltetra.gh.core.models.fields.definitions.types.number.StoredNumberFieldDefinition;
import com.daltetra.gh.core.models.fields.definitions.types.reference.StoredReferenceFieldDefinition;
import com.daltetra.gh.core.services.validation.errors.ValidationException;
import com.daltetra.gh.core.services.view_component_registry.ViewComponentRegistryService;
import com.daltetra.gh.core.utils.IdentifiersUtils;
import com.daltetra.gh.core.visitors.HierarchicalFieldDefinitionVisitor;
import com.daltetra.gh.core.visitors.IBlueprintVersionVisitor;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Builds on the hierarchical field-definition visitor; the three Stored*FieldDefinition visits run
 * the inherited handling before their own checks.
 */
public class BlueprintVersionValidator extends HierarchicalFieldDefinitionVisitor
        implements IBlueprintVersionVisitor {

    /**
     * The version under validation. Lookups of actions, field definitions and views go through it,
     * and its id labels every error message except those from visit(BlueprintVersion) and
     * visit(BlueprintVersionId), which use their own arguments.
     */
    private final BlueprintVersion blueprintVersion;

    /**
     * Services
     */
    private final ViewComponentRegistryService viewComponentRegistryService;

    public BlueprintVersionValidator(
            BlueprintVersion blueprintVersion,
            ViewComponentRegistryService viewComponentRegistryService
    ) {
        this.blueprintVersion = blueprintVersion;
        this.viewComponentRegistryService = viewComponentRegistryService;
    }

    /**
     * Ids of workflow steps seen so far. Only visit(StepDefinition) fills it, and it rejects a
     * repeated id before adding it.
     */
    private final Set<String> stepDefinitionIds = new HashSet<>();
    /**
     * Step ids of UI steps seen so far, filled by visit(UIStepDefinition, String) without a
     * duplicate check, so a repeated UI step id collapses into one entry.
     */
    private final Set<String> uiStepDefinitionIds = new HashSet<>();

    /*--------------------*/
    /* Visits - Models    */
    /*--------------------*/

    @Override
    public void visit(BlueprintVersion blueprintVersion) {
        // Validate that the hierarchical parent field definition exists
        if (StringUtils.isNotEmpty(blueprintVersion.hierarchicalParentFieldId)
                && !blueprintVersion.fieldDefinitions.containsKey(blueprintVersion.hierarchicalParentFieldId)) {
            // A null or empty parent id skips this check. Any other value, even whitespace, must
            // be a key of fieldDefinitions.
            throw new ValidationException("Non existing field definition used as hierarchical parent `"+blueprintVersion.hierarchicalParentFieldId+"` for blueprint version `"+blueprintVersion.id+"`");
        }
        // Validate that stepValue IDs exist in both wf and ui definitions
        if (!(stepDefinitionIds.size() == uiStepDefinitionIds.size() &&
                stepDefinitionIds.containsAll(uiStepDefinitionIds) &&
                uiStepDefinitionIds.containsAll(stepDefinitionIds)
        )) {
            // Fails when the two id sets differ. For example, workflow steps {draft, review} with
            // UI steps {draft} fail the second containsAll. Since both are sets, order is ignored.
            throw new ValidationException("StepValue IDs do not exactly match between workflowDefinition and uiDefinition for blueprint version: " + blueprintVersion.id);
        }
    }

    /**
     * The version id is checked before the blueprint id, so when both are invalid only the version
     * id is reported.
     */
    @Override
    public void visit(BlueprintVersionId blueprintVersionId) {
        if (!IdentifiersUtils.isValidBlueprintVersionId(blueprintVersionId.versionId)) {
            throw new ValidationException("Invalid blueprint version ID `"+blueprintVersionId.versionId+"` in blueprint version `"+blueprintVersionId+"`");
        }
        if (!IdentifiersUtils.isValidBlueprintId(blueprintVersionId.blueprintId)) {
            throw new ValidationException("Invalid referenced blueprint ID `"+blueprintVersionId.blueprintId+"` `in blueprint version `"+blueprintVersionId+"`");
        }
    }

    @Override
    public void visit(WorkflowDefinition workflowDefinition) {
        // Nothing to validate
    }

    /**
     * Only the artifact page view reference is checked here; a blank id passes, as in
     * validateViewId.
     */
    @Override
    public void visit(UIDefinition uiDefinition) {
        validateViewId(uiDefinition.artifactPageViewId);
    }

    /**
     * stepId is the key the UI step is stored under. It must be non-blank and its view id must
     * resolve; only then is it recorded for the cross-check in visit(BlueprintVersion).
     */
    @Override
    public void visit(UIStepDefinition uiStepDefinition, String stepId) {
        if (StringUtils.isBlank(stepId)) {
            throw new ValidationException("StepId `"+stepId+"` in UIStep is required in blueprint version: "+blueprintVersion.id);
        }
        validateViewId(uiStepDefinition.viewId);

        // save the id
        uiStepDefinitionIds.add(stepId);
    }

    /**
     * The id must pass the human-readable id rule and be unique among workflow steps. The
     * duplicate check runs before the add, so the second step with an id already seen throws.
     */
    @Override
    public void visit(StepDefinition stepDefinition) {
        if (!IdentifiersUtils.isValidHumanReadableId(stepDefinition.id)) {
            throw new ValidationException("Invalid stepValue definition ID `"+stepDefinition.id+"` in blueprint version `"+blueprintVersion.id+"`");
        }
        if (StringUtils.isBlank(stepDefinition.name)) {
            throw new ValidationException("StepValue definition name is required for ID `"+stepDefinition.id+"` in blueprint version `"+blueprintVersion.id+"`");
        }
        if (stepDefinitionIds.contains(stepDefinition.id)) {
            throw new ValidationException("Duplicate stepValue ID in workflowDefinition `"+stepDefinition.id+"` in blueprint version `"+blueprintVersion.id+"`");
        }
        // save the id
        stepDefinitionIds.add(stepDefinition.id);

        // A new ArtifactFilterValidator is built for each condition, so nothing it records carries
        // over to another step.
        if (stepDefinition.visibilityCondition != null) {
            ArtifactFilterValidator artifactFilterValidator = new ArtifactFilterValidator();
            stepDefinition.visibilityCondition.accept(artifactFilterValidator);
        }
    }

    @Override
    public void visit(LogicalHook logicalHook) {
        if (StringUtils.isBlank(logicalHook.name)) {
            throw new ValidationException("Logical hook name is required in blueprint version: "+blueprintVersion.id);
        }
    }

    @Override
    public void visit(Action action) {
        if (StringUtils.isBlank(action.name)) {
            throw new ValidationException("Param name in Action is required in blueprint version: "+blueprintVersion.id);
        }
    }

    /**
     * Common label and visibility checks run first, then the action id and label checks. Finally
     * the id must map to a non-null entry of the blueprint version's actions map.
     */
    @Override
    public void visit(ActionViewComponent viewComponent) {
        validateViewComponent(viewComponent);

        if (StringUtils.isBlank(viewComponent.actionId)) {
            throw new ValidationException("Param actionId in ActionViewComponent is required in blueprint version: "+blueprintVersion.id);
        }
        if (StringUtils.isBlank(viewComponent.actionLabel)) {
            throw new ValidationException("Param label in ActionViewComponent is required in blueprint version `"+blueprintVersion.id+"` and action id: "+viewComponent.actionId);
        }

        // also check that the action id exists
        Action actionDef = blueprintVersion.actions.get(viewComponent.actionId);
        if (actionDef == null) {
            throw new ValidationException("action id '"+viewComponent.actionId+"' does not exist for view component '"+viewComponent.label+"' in blueprint version: "+blueprintVersion.id);
        }
    }

    /**
     * Unlike ActionViewComponent, the plugin id and action id are only required to be non-blank;
     * neither is resolved against this blueprint version.
     */
    @Override
    public void visit(PluginActionViewComponent viewComponent) {
        validateViewComponent(viewComponent);

        if (StringUtils.isBlank(viewComponent.pluginId)) {
            throw new ValidationException("Param pluginId in PluginActionViewComponent is required in blueprint version: "+blueprintVersion.id);
        }
        if (StringUtils.isBlank(viewComponent.actionId)) {
            throw new ValidationException("Param actionId in PluginActionViewComponent is required in blueprint version: "+blueprintVersion.id);
        }
        if (StringUtils.isBlank(viewComponent.actionLabel)) {
            throw new ValidationException("Param label in PluginActionViewComponent is required in blueprint version: "+blueprintVersion.id);
        }
    }

    /**
     * Blankness is checked before format, so a missing field id gets the clearer message. The
     * binding check then resolves the id and the field type.
     */
    @Override
    public void visit(FieldViewComponent viewComponent) {
        validateViewComponent(viewComponent);

        if (StringUtils.isBlank(viewComponent.fieldId)) {
            throw new ValidationException("Param fieldId in FieldViewComponent is required in blueprint version: "+blueprintVersion.id);
        }
        if (!IdentifiersUtils.isValidHumanReadableId(viewComponent.fieldId)) {
            throw new ValidationException("Invalid fieldId in FieldViewComponent `"+viewComponent.label+"` in blueprint version `"+blueprintVersion.id+"`");
        }

        validateFieldDefBinding(viewComponent);
    }

    /**
     * After the inherited handling, a non-empty category list is required in which no entry is
     * null or whitespace.
     */
    @Override
    public void visit(StoredCategoryFieldDefinition fieldDefinition, String fieldId) {
        super.visit(fieldDefinition, fieldId);

        if (CollectionUtils.isEmpty(fieldDefinition.categories)) {
            throw new ValidationException("The field definition `"+fieldId+"` must contain at least one category in blueprint version `"+blueprintVersion.id+"`");
        }
        // check that all the categories are not blank
        for (String category : fieldDefinition.categories) {
            if (StringUtils.isBlank(category)) {
                throw new ValidationException("A category cannot be blank in field `"+fieldId+"` and blueprint version `"+blueprintVersion.id+"`");
            }
        }
    }

    /**
     * Rejects max strictly below min only when both are set. Min 5 with max 3 throws, min 5 with
     * max 5 passes, and a missing bound skips the check.
     */
    @Override
    public void visit(StoredNumberFieldDefinition fieldDefinition, String fieldId) {
        super.visit(fieldDefinition, fieldId);

        if (fieldDefinition.max != null && fieldDefinition.min != null && fieldDefinition.max < fieldDefinition.min) {
            throw new ValidationException("Invalid number field definition `"+fieldId+"` in blueprint version `"+blueprintVersion.id+"`, max cannot be inferior to min: "+fieldDefinition.max+" < "+fieldDefinition.min);
        }
    }

    /**
     * Any null or whitespace entry in allowedBlueprints throws. An empty list passes, since
     * anyMatch on an empty stream is false.
     */
    @Override
    public void visit(StoredReferenceFieldDefinition fieldDefinition, String fieldId) {
        super.visit(fieldDefinition, fieldId);

        if (fieldDefinition.allowedBlueprints.stream().anyMatch(StringUtils::isBlank)) {
            throw new ValidationException("Invalid Field Definition `"+fieldId+"` in blueprint version `"+blueprintVersion.id+"`, an allowed blueprint id is not defined: "+fieldDefinition.allowedBlueprints);
        }
    }

    /**
     * A label is required for every field; cardinality rules apply only when listConfig is
     * present. Min may be 0 but not negative, max must be at least 1, and max below min throws.
     * For example, min 2 with max 1 fails, while min 0 with max 1 passes.
     */
    @Override
    public void visit(FieldDefinition fieldDefinition, String fieldId) {
        if (StringUtils.isBlank(fieldDefinition.label)) {
            throw new ValidationException("Field `"+fieldId+"` label is mandatory in blueprint version: "+blueprintVersion.id);
        }

        FieldDefinition.ListConfig listConfig = fieldDefinition.listConfig;
        if (listConfig == null) {
            return;
        }
        if (listConfig.cardinalityMin != null && listConfig.cardinalityMin < 0) {
            throw new ValidationException("Minimal cardinality for `"+fieldId+"` in blueprint version `"+blueprintVersion.id+"` can not be negative: min = " + listConfig.cardinalityMin);
        }
        if (listConfig.cardinalityMax != null && listConfig.cardinalityMax <= 0) {
            throw new ValidationException("Maximal cardinality for `"+fieldId+"` in blueprint version `"+blueprintVersion.id+"` can not be zero or negative: max = " + listConfig.cardinalityMax);
        }
        if (listConfig.cardinalityMin != null && listConfig.cardinalityMax != null && listConfig.cardinalityMax < listConfig.cardinalityMin) {
            throw new ValidationException("Maximal cardinality for `"+fieldId+"` in blueprint version `"+blueprintVersion.id+"` can not be inferior than minimum cardinality: min = "+listConfig.cardinalityMin+"; max = "+listConfig.cardinalityMax);
        }
    }

    /**
     * viewId is the key the view is stored under. It must pass the human-readable id rule, and the
     * view needs a non-blank label.
     */
    @Override
    public void visit(View view, String viewId) {
        if (!IdentifiersUtils.isValidHumanReadableId(viewId)) {
            throw new ValidationException("Invalid View ID `"+viewId+"` in blueprint version `"+blueprintVersion.id+"`");
        }
        if (StringUtils.isBlank(view.label)) {
            throw new ValidationException("View label is required for ID `"+viewId+"` in blueprint version `"+blueprintVersion.id+"`");
        }
    }

    /*------------------------*/
    /* Validation Utils - Start */
    /*------------------------*/

    private void validateViewComponent(ViewComponent viewComponent) {
        // Shared by all three view component visits: a label is required, and a visibility
        // condition is validated with the component itself passed as the second argument of
        // accept.
        if (StringUtils.isBlank(viewComponent.label)) {
            throw new ValidationException("View Component label is required in blueprint version: "+blueprintVersion.id);
        }
        if (viewComponent.visibilityCondition != null) {
            ArtifactFilterValidator artifactFilterValidator = new ArtifactFilterValidator();
            viewComponent.visibilityCondition.accept(artifactFilterValidator, viewComponent);
        }
    }

    /**
     * Looks up the bound field by id in the version's fieldDefinitions, then asks the registry
     * which field types the component's concrete class accepts. Because getClass is used, a
     * subclass of FieldViewComponent is looked up under its own class.
     */
    private <T extends FieldViewComponent> void validateFieldDefBinding(FieldViewComponent fieldViewComponent) {
        FieldDefinition fieldDef = blueprintVersion.fieldDefinitions.get(fieldViewComponent.fieldId);
        if (fieldDef == null) {
            throw new ValidationException("Field id '"+fieldViewComponent.fieldId+"' does not exist for view component '"+fieldViewComponent.label+"' in blueprint version: "+blueprintVersion.id);
        }
        // Check that the fieldDefinition type is allowed for the Field ViewComponent
        if (!viewComponentRegistryService.allowedFieldTypesByViewComponent.get(fieldViewComponent.getClass()).contains(fieldDef.fieldType)) {
            throw new ValidationException("View Component '"+fieldViewComponent.label+"' can't be bound to fieldDefinition of type '"+fieldDef.fieldType+"' in blueprint version  "+blueprintVersion.id);
        }
    }

    /**
     * A null or blank view id is treated as unset and passes; a non-blank one must be a key of
     * uiDefinition.views.
     */
    private void validateViewId(String viewId) {
        if (StringUtils.isNotBlank(viewId) && !blueprintVersion.uiDefinition.views.containsKey(viewId)) {
            throw new ValidationException("View Id `"+viewId+"` does not exist in blueprint version: "+blueprintVersion.id);
        }
    }

    /*------------------------*/
    /* Validation Utils - End */
    /*------------------------*/
}
