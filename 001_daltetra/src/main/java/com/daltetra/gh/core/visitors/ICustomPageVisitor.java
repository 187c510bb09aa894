/*
 * Hooks for each custom page kind: table, matrix, kanban, custom HTML and standard pages, all with
 * empty defaults. Through its parents, one implementor also receives search settings and filters,
 * matrix and chart settings, table settings and columns, and instance action page components, so a
 * page's nested settings can be reported to the same object.
 */
package com.daltetra.gh.core.visitors;

import com.daltetra.gh.core.models.custom_pages.ArtifactKanbanViewCustomPage;
import com.daltetra.gh.core.models.custom_pages.ArtifactMatrixCustomPage;
import com.daltetra.gh.core.models.custom_pages.ArtifactTableCustomPage;
import com.daltetra.gh.core.models.custom_pages.CustomHTMLCustomPage;
import com.daltetra.gh.core.models.custom_pages.StandardCustomPage;

@SuppressWarnings("unused")
public interface ICustomPageVisitor extends IArtifactSearchSettingsVisitor, IArtifactMatrixSettingsVisitor, IArtifactTableSettingsVisitor, IInstanceActionPageComponentVisitor {
    default void visit(ArtifactTableCustomPage customPage) {
    }

    default void visit(ArtifactMatrixCustomPage customPage) {
    }

    default void visit(ArtifactKanbanViewCustomPage customPage) {
    }

    default void visit(CustomHTMLCustomPage customPage) {
    }

    default void visit(StandardCustomPage standardPage) {
    }
}
