/*
 * Custom page of type artifact-kanban-view. It bundles artifact search settings with step
 * definitions, a two-level string step mapping, string-keyed parent field ids, a Grouped or
 * Labeled view type, and a label for orphan groups. Visiting walks the search settings before the
 * page itself. Equality extends the base page fields with all six of these fields.
 */
package com.daltetra.gh.core.models.custom_pages;

import com.daltetra.gh.core.models.blueprints.StepDefinition;
import com.daltetra.gh.core.visitors.ICustomPageVisitor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class ArtifactKanbanViewCustomPage extends CustomPage {

    public static final String TYPE = "artifact-kanban-view";

    /**
     * Every collection starts empty and every field has a non-null default, so a freshly built
     * page can be visited and compared without null checks.
     */
    public Map<String, Map<String, String>> stepMapping = new HashMap<>();
    public List<StepDefinition> steps = new ArrayList<>();
    public Map<String, String> parentFieldIds = new HashMap<>();
    public ArtifactSearchSettings artifactSearchSettings = new ArtifactSearchSettings();
    public KanbanViewType viewType = KanbanViewType.Labeled;
    public String orphanGroupLabel = "No parents";

    public enum KanbanViewType { Grouped, Labeled }

    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    public void accept(ICustomPageVisitor customPageVisitor) {
        // Like the table and matrix pages, nested search settings are visited before the page.
        artifactSearchSettings.accept(customPageVisitor);
        customPageVisitor.visit(this);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        ArtifactKanbanViewCustomPage that = (ArtifactKanbanViewCustomPage) o;
        // Map equality ignores entry order, but steps is a List, so reordering the steps makes two
        // pages unequal.
        return Objects.equals(stepMapping, that.stepMapping) && Objects.equals(steps, that.steps) &&
                Objects.equals(parentFieldIds, that.parentFieldIds) &&
                Objects.equals(artifactSearchSettings, that.artifactSearchSettings) && viewType == that.viewType &&
                Objects.equals(orphanGroupLabel, that.orphanGroupLabel);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), stepMapping, steps, parentFieldIds, artifactSearchSettings, viewType,
                orphanGroupLabel);
    }
}
