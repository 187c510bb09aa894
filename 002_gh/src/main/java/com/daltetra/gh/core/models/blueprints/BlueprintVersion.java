/*
 * Holds one version of a blueprint: its field definitions keyed by field id, workflow, logical
 * hooks, actions, UI definition, instructions and icon settings. accept walks all of these parts
 * with a visitor and visits the version itself last. The two build factories set the id, name and
 * icon settings, and the longer one also fills in the remaining parts. equals and hashCode cover
 * the same thirteen fields, and only the id is exposed for logging.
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
public class BlueprintVersion implements LoggableAPIResource
{
    /**
     * Must be set before accept is called, since it is dereferenced first; it is also the only
     * value getLoggableIdentifiers reports.
     */
    public BlueprintVersionId id;
    @UINullable
    public String name;

    public Map<String, FieldDefinition> fieldDefinitions = new HashMap<>();

    public WorkflowDefinition workflowDefinition = new WorkflowDefinition();

    public List<LogicalHook> logicalHookList = new ArrayList<>();

    public Map<String, Action> actions = new HashMap<>();

    @UINullable
    public String hierarchicalParentFieldId;

    public UIDefinition uiDefinition = new UIDefinition();

    @UINullable
    public String instructions;

    /**
     * Defaults to INHERIT, the same value updateIconSettings(null) restores.
     */
    @UINullable
    public IconMode iconMode = IconMode.INHERIT;
    @Nullable
    public String icon;
    @Nullable
    public String color;
    @Nullable
    public String backgroundColor;

    public enum IconMode
    {
        ICON,
        INHERIT
    }

    /**
     * Bundles the four icon fields so that updateIconSettings applies them together.
     */
    @UIModel
    public static class IconSettings
    {
        public final IconMode iconMode;
        public final String icon;
        public final String color;
        public final String backgroundColor;

        public IconSettings(IconMode iconMode, String icon, String color, String backgroundColor)
        {
            this.iconMode = iconMode;
            this.icon = icon;
            this.color = color;
            this.backgroundColor = backgroundColor;
        }
    }

    /**
     * Visits the id, every field definition together with its key, the workflow, every action,
     * every hook and the UI definition, and only then the version itself. Fields and actions
     * follow their map's iteration order, which is unspecified for the default HashMap.
     */
    public void accept(IBlueprintVersionVisitor blueprintVersionVisitor)
    {
        id.accept(blueprintVersionVisitor);
        fieldDefinitions.forEach((fieldId, fieldDefinition) -> fieldDefinition.accept(blueprintVersionVisitor, fieldId));
        workflowDefinition.accept(blueprintVersionVisitor);
        actions.values().forEach(action -> action.accept(blueprintVersionVisitor));
        logicalHookList.forEach(hook -> hook.accept(blueprintVersionVisitor));
        uiDefinition.accept(blueprintVersionVisitor);
        blueprintVersionVisitor.visit(this);
    }

	/**
	 * Requires the exact same runtime class, so a subclass instance never equals a plain
	 * BlueprintVersion; the thirteen fields compared here match those hashed below, keeping the
	 * two methods consistent.
	 */
	@Override
	public boolean equals(Object o)
	{
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		BlueprintVersion that = (BlueprintVersion) o;
		return Objects.equals(id, that.id) && Objects.equals(name, that.name) && Objects.equals(fieldDefinitions, that.fieldDefinitions) && Objects.equals(workflowDefinition, that.workflowDefinition) && Objects.equals(logicalHookList, that.logicalHookList) && Objects.equals(actions, that.actions) && Objects.equals(hierarchicalParentFieldId, that.hierarchicalParentFieldId) && Objects.equals(uiDefinition, that.uiDefinition) && Objects.equals(instructions, that.instructions) && Objects.equals(iconMode, that.iconMode) && Objects.equals(icon, that.icon) && Objects.equals(color, that.color) && Objects.equals(backgroundColor, that.backgroundColor);
	}

	@Override
	public int hashCode()
	{
		return Objects.hash(id, name, fieldDefinitions, workflowDefinition, logicalHookList, actions, hierarchicalParentFieldId, uiDefinition, instructions, iconMode, icon, color, backgroundColor);
	}

	/**
	 * Returns a single-entry map holding only the id, even when the id is null.
	 */
	@Override
	public Map<String, Object> getLoggableIdentifiers()
	{
		return Collections.singletonMap("id", id);
	}

	/**
	 * A non-null argument copies all four values as they are, nulls included; null resets the mode
	 * to INHERIT and clears icon, color and background color.
	 */
	public void updateIconSettings(@Nullable IconSettings iconSettings)
	{
		if (iconSettings!=null) {
			this.iconMode = iconSettings.iconMode;
			this.icon = iconSettings.icon;
			this.color = iconSettings.color;
			this.backgroundColor = iconSettings.backgroundColor;
		} else {
			this.iconMode = IconMode.INHERIT;
			this.icon = null;
			this.color = null;
			this.backgroundColor = null;
		}
	}

	/**
	 * Fields other than id, name and icon settings keep their defaults: empty maps and list, and a
	 * new workflow and UI definition.
	 */
	public static BlueprintVersion build(
		BlueprintVersionId blueprintVersionId,
		String name,
		@Nullable IconSettings iconSettings
	) {
		BlueprintVersion blueprintVersion = new BlueprintVersion();
		blueprintVersion.id = blueprintVersionId;
		blueprintVersion.name = name;

		blueprintVersion.updateIconSettings(iconSettings);

		return blueprintVersion;
	}

	public static BlueprintVersion build(
			BlueprintVersionId id,
			@Nullable String name,
			Map<String, FieldDefinition> fieldDefinitions,
			WorkflowDefinition workflowDefinition,
			@Nullable List<LogicalHook> logicalHookList,
			@Nullable Map<String, Action> actions,
			@Nullable String hierarchicalParentFieldId,
			UIDefinition uiDefinition,
			@Nullable String instructions,
			@Nullable IconSettings iconSettings
	) {
		// Field definitions, workflow and UI definition are then assigned as the given objects
		// themselves, so later changes to those arguments are visible in the version.
		BlueprintVersion blueprintVersion = build(id, name, iconSettings);
		blueprintVersion.fieldDefinitions = fieldDefinitions;
		blueprintVersion.workflowDefinition = workflowDefinition;
		// Hooks and actions are instead copied into the version's own list and map, and a null
		// argument leaves them empty.
		blueprintVersion.logicalHookList.addAll((logicalHookList != null) ? logicalHookList : Collections.emptyList());
		blueprintVersion.actions.putAll((actions != null) ? actions : Collections.emptyMap());
		blueprintVersion.hierarchicalParentFieldId = hierarchicalParentFieldId;
		blueprintVersion.uiDefinition = uiDefinition;
		blueprintVersion.instructions = instructions;
		return blueprintVersion;
	}
}
