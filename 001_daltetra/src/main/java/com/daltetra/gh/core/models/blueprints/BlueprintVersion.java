/*
 * Models one version of a blueprint: its composite id, field definitions keyed by field id,
 * workflow, hooks, UI definition and free-text instructions. Collections and nested definitions
 * start non-null, so a plain new instance can be traversed without null checks on them, while the
 * nullable strings default to null. accept walks the parts in a fixed order and visits the version
 * itself last. equals and hashCode cover every field.
 */
package com.daltetra.gh.core.models.blueprints;

import com.daltetra.dip.logging.LoggableAPIResource;
import com.daltetra.gh.core.models.blueprints.ui.UIDefinition;
import com.daltetra.gh.core.models.fields.definitions.FieldDefinition;
import com.daltetra.gh.core.visitors.IBlueprintVersionVisitor;
import com.daltetra.j2ts.annotations.UIModel;
import com.daltetra.j2ts.annotations.UINullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nullable;

@UIModel
public class BlueprintVersion implements LoggableAPIResource {
    public BlueprintVersionId id;

    @UINullable
    public String name;

    /**
     * Map keys are the field ids; during traversal each key is passed along with its definition,
     * since a FieldDefinition's accept takes the id as an argument.
     */
    public Map<String, FieldDefinition> fieldDefinitions = new HashMap<>();

    public WorkflowDefinition workflowDefinition = new WorkflowDefinition();

    public List<LogicalHook> logicalHookList = new ArrayList<>();

    @UINullable
    public String hierarchicalParentFieldId;

    public UIDefinition uiDefinition = new UIDefinition();

    @UINullable
    public String instructions;

    /**
     * Parts are visited before the version: id, fields, workflow, hooks, UI, then this object, so
     * a visitor sees the version only after all its parts. id must be set first, because id.accept
     * is called without a null check; a version created with new and never given an id throws
     * NullPointerException here.
     */
    public void accept(IBlueprintVersionVisitor blueprintVersionVisitor) {
        id.accept(blueprintVersionVisitor);
        // HashMap iteration order is unspecified, so fields reach the visitor in no fixed order.
        fieldDefinitions.forEach((fieldId, fieldDefinition) -> fieldDefinition.accept(blueprintVersionVisitor, fieldId));
        workflowDefinition.accept(blueprintVersionVisitor);
        logicalHookList.forEach(hook -> hook.accept(blueprintVersionVisitor));
        uiDefinition.accept(blueprintVersionVisitor);
        blueprintVersionVisitor.visit(this);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        BlueprintVersion that = (BlueprintVersion) o;
        // Every field is compared, including the nested collections, so equality also depends on
        // how FieldDefinition, LogicalHook and UIDefinition define equality.
        return Objects.equals(id, that.id) && Objects.equals(name, that.name)
                && Objects.equals(fieldDefinitions, that.fieldDefinitions)
                && Objects.equals(workflowDefinition, that.workflowDefinition)
                && Objects.equals(logicalHookList, that.logicalHookList)
                && Objects.equals(hierarchicalParentFieldId, that.hierarchicalParentFieldId)
                && Objects.equals(uiDefinition, that.uiDefinition)
                && Objects.equals(instructions, that.instructions);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, name, fieldDefinitions, workflowDefinition, logicalHookList, hierarchicalParentFieldId,
                uiDefinition, instructions);
    }

    @Override
    public Map<String, Object> getLoggableIdentifiers() {
        // The logged value is the BlueprintVersionId object itself, not a string.
        return Collections.singletonMap("id", id);
    }


    /**
     * Leaves every other field at its default: an empty map and list, fresh workflow and UI
     * definitions, and null strings.
     */
    public static BlueprintVersion build(BlueprintVersionId blueprintVersionId, String name) {
        BlueprintVersion blueprintVersion = new BlueprintVersion();
        blueprintVersion.id = blueprintVersionId;
        blueprintVersion.name = name;
        return blueprintVersion;
    }

    /**
     * The given map, list and definitions are assigned by reference without copying, so later
     * changes to the caller's objects show through. Null arguments replace the non-null defaults.
     */
    public static BlueprintVersion build(BlueprintVersionId id, @Nullable String name,
            Map<String, FieldDefinition> fieldDefinitions, WorkflowDefinition workflowDefinition,
            List<LogicalHook> logicalHookList, @Nullable String hierarchicalParentFieldId, UIDefinition uiDefinition,
            @Nullable String instructions) {
        BlueprintVersion blueprintVersion = build(id, name);
        blueprintVersion.fieldDefinitions = fieldDefinitions;
        blueprintVersion.workflowDefinition = workflowDefinition;
        blueprintVersion.logicalHookList = logicalHookList;
        blueprintVersion.hierarchicalParentFieldId = hierarchicalParentFieldId;
        blueprintVersion.uiDefinition = uiDefinition;
        blueprintVersion.instructions = instructions;
        return blueprintVersion;
    }
}
