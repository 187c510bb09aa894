/*
 * Exports either one artifact as CSV or PDF, or all artifacts matched by a table or matrix custom
 * page as CSV, and returns an ExportFile built from the writer's stream. For one artifact,
 * buildArtifactExportStream writes sections in a fixed order: item name, workflow, main view, step
 * views, attachments, then remaining fields, and the writer's config switches each section on or
 * off. Field ids written by the view sections go into a shared set, so the final fields section
 * writes only the rest. For a custom page, CustomPageExportVisitor derives a search query and a
 * column list, the search returns every match, and one header row plus one row per artifact is
 * written. IOExceptions raised where a checked exception cannot pass are wrapped in
 * UncheckedIOException, and the export methods unwrap them back to IOException.
 */
package com.daltetra.gh.core.services.export;

import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.files.MimeTypeUtils;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.NotImplementedException;
import com.daltetra.gh.core.models.artifacts.Artifact;
import com.daltetra.gh.core.models.artifacts.Attachments;
import com.daltetra.gh.core.models.blueprints.BlueprintVersion;
import com.daltetra.gh.core.models.blueprints.BlueprintVersionId;
import com.daltetra.gh.core.models.blueprints.StepDefinition;
import com.daltetra.gh.core.models.blueprints.ui.UIStepDefinition;
import com.daltetra.gh.core.models.blueprints.ui.View;
import com.daltetra.gh.core.models.blueprints.ui.view_components.types.FieldViewComponent;
import com.daltetra.gh.core.models.commons.ArtifactTableColumn;
import com.daltetra.gh.core.models.commons.BlueprintIdViewIdPair;
import com.daltetra.gh.core.models.custom_pages.ArtifactKanbanViewCustomPage;
import com.daltetra.gh.core.models.custom_pages.ArtifactMatrixCustomPage;
import com.daltetra.gh.core.models.custom_pages.ArtifactSearchSettings;
import com.daltetra.gh.core.models.custom_pages.ArtifactTableCustomPage;
import com.daltetra.gh.core.models.custom_pages.CustomHTMLCustomPage;
import com.daltetra.gh.core.models.export.ExportFile;
import com.daltetra.gh.core.models.export.ExportType;
import com.daltetra.gh.core.models.fields.definitions.FieldDefinition;
import com.daltetra.gh.core.models.search.ArtifactFilter;
import com.daltetra.gh.core.models.search.ArtifactSearchPagination;
import com.daltetra.gh.core.models.search.ArtifactSearchQuery;
import com.daltetra.gh.core.models.ui.UIArtifact;
import com.daltetra.gh.core.services.artifacts.IArtifactsService;
import com.daltetra.gh.core.services.blueprints.IBlueprintsService;
import com.daltetra.gh.core.services.custom_pages.ICustomPagesService;
import com.daltetra.gh.core.services.export.writers.ArtifactExportCSVWriter;
import com.daltetra.gh.core.services.export.writers.ArtifactExportPDFWriter;
import com.daltetra.gh.core.services.export.writers.CustomPageExportWriter;
import com.daltetra.gh.core.services.export.writers.IArtifactExportWriter;
import com.daltetra.gh.core.services.uploaded_files.IUploadedFilesService;
import com.daltetra.gh.core.visitors.IBlueprintVersionVisitor;
import com.daltetra.gh.core.visitors.ICustomPageVisitor;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.WordUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Main implementation of the Export service
 */
@Service
public class ExportService implements IExportService {

    /**
     * Used to read single artifacts, to run the custom page search and to look up the names of
     * referenced artifacts for attachments and field values.
     */
    @Autowired
    private IArtifactsService artifactsService;

    /**
     * Used to look up uploaded file names for the attachments section and to pass on to the field
     * value visitors.
     */
    @Autowired
    private IUploadedFilesService uploadedFilesService;

    @Autowired
    private IBlueprintsService blueprintsService;

    @Autowired
    private ICustomPagesService customPagesService;

    /**
     * Fetches the artifact once and hands the same UIArtifact to the chosen writer path, so both
     * formats see the same data and use the same file name.
     */
    @Override
    public ExportFile exportArtifact(AuthCtx authCtx, String artifactId, ExportType exportType)
            throws DKUSecurityException, IOException {
        final UIArtifact uiArtifact = artifactsService.getArtifact(authCtx, artifactId);
        // Every run of characters other than ASCII letters, digits and hyphen becomes one
        // underscore, so "My task #2" becomes "My_task_2".
        final String slugifiedName = uiArtifact.artifact.name.replaceAll("[^a-zA-Z0-9-]+", "_");
        switch (exportType) {
            case CSV:
                return exportArtifactCSV(authCtx, uiArtifact, slugifiedName);
            case PDF:
                return exportArtifactPDF(authCtx, uiArtifact, slugifiedName);
            default:
                // Any export type other than CSV and PDF ends here with an illegal argument error.
                throw ErrorContext.iae("Unsupported Export Type");
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ExportFile exportCustomPage(final AuthCtx authCtx, final String customPageId, final List<ArtifactFilter> artifactFilters)
            throws IOException, DKUSecurityException {
        // Only table and matrix pages set the query and columns; HTML and kanban pages make the
        // visitor throw NotImplementedException before any search runs.
        CustomPageExportVisitor visitor = new CustomPageExportVisitor();
        customPagesService.getCustomPage(authCtx, customPageId).accept(visitor);
        // The given filters narrow the page's own filters (a copy, so the page settings are left as they are).
        List<ArtifactFilter> filters = new ArrayList<>(visitor.artifactSearchQuery.artifactFilters);
        filters.addAll(artifactFilters);
        visitor.artifactSearchQuery.artifactFilters = filters;

        // The column list may be null if the page settings hold none, and the stream builder then
        // writes only the three fixed columns.
        return exportSearch(authCtx, visitor.artifactSearchQuery, visitor.artifactTableColumns);
    }

    /**
     * Replaces any pagination on the given query with one that asks for all results, so the export
     * holds every match rather than one page; the caller's query object is changed.
     */
    private ExportFile exportSearch(final AuthCtx authCtx, final ArtifactSearchQuery artifactSearchQuery,
                                    @Nullable final List<ArtifactTableColumn> artifactTableColumns)
            throws DKUSecurityException, IOException {
        artifactSearchQuery.artifactSearchPagination = new ArtifactSearchPagination();
        artifactSearchQuery.artifactSearchPagination.all = true;
        final List<UIArtifact> uiArtifacts = artifactsService.search(authCtx, artifactSearchQuery).uiArtifacts;
        try (final CustomPageExportWriter customPageWriter = new CustomPageExportWriter()) {
            return ExportFile.build(buildCustomPageExportStream(
                    authCtx,
                    uiArtifacts,
                    customPageWriter,
                    artifactTableColumns
            ), "export", MimeTypeUtils.fromExtention("csv"));
        } catch (final UncheckedIOException exception) {
            // Gives back the IOException that was wrapped while listing blueprint versions, so
            // callers get the declared checked type.
            throw exception.getCause();
        }
    }

    /**
     * The writer is closed when the try block exits, after ExportFile.build has been given its
     * stream.
     */
    private ExportFile exportArtifactCSV(final AuthCtx authCtx, final UIArtifact uiArtifact, final String slugifiedArtifactName)
            throws IOException {
        try (final IArtifactExportWriter csvWriter = new ArtifactExportCSVWriter()) {
            return ExportFile.build(
                    buildArtifactExportStream(
                            authCtx,
                            uiArtifact,
                            csvWriter
                    ),
                    slugifiedArtifactName,
                    MimeTypeUtils.fromExtention("csv")
            );
        } catch (final UncheckedIOException exception) {
            // Unwraps IOExceptions that were wrapped inside the attachment lambdas.
            throw exception.getCause();
        }
    }

    /**
     * Same flow as the CSV path; only the writer class and the pdf MIME type differ.
     */
    private ExportFile exportArtifactPDF(final AuthCtx authCtx, final UIArtifact uiArtifact, final String slugifiedArtifactName)
            throws IOException {
        try (final ArtifactExportPDFWriter pdfWriter = new ArtifactExportPDFWriter()) {
            return ExportFile.build(
                    buildArtifactExportStream(
                            authCtx,
                            uiArtifact,
                            pdfWriter
                    ),
                    slugifiedArtifactName,
                    MimeTypeUtils.fromExtention("pdf")
            );
        } catch (final UncheckedIOException exception) {
            throw exception.getCause();
        }
    }

    /**
     * Header: three fixed columns, then one column for each name, workflow or views column in
     * settings order; other column kinds add neither a header nor a cell. Each views column first
     * gets a map from blueprint version id to the field ids its view shows, and the row loop reads
     * those maps back in the same order.
     */
    private InputStream buildCustomPageExportStream(final AuthCtx authCtx, final List<UIArtifact> uiArtifacts,
                                                    final CustomPageExportWriter customPageWriter,
                                                    final List<ArtifactTableColumn> artifactTableColumns) throws DKUSecurityException {

        // One entry for each views column, in column order; the row loop walks it with an iterator
        // that moves on only at views columns, so the entries must stay aligned with those
        // columns.
        final List<Map<BlueprintVersionId, List<String>>> blueprintVersionIdToFieldIdsForColumns = new ArrayList<>();

        final List<String> columns = new ArrayList<>(Arrays.asList("ID", "Blueprint", "Blueprint Version"));

        if (artifactTableColumns != null) {
            for (final ArtifactTableColumn artifactTableColumn: artifactTableColumns) {
                if (artifactTableColumn instanceof ArtifactTableColumn.ArtifactTableNameColumn ||
                        artifactTableColumn instanceof ArtifactTableColumn.ArtifactTableWorkflowColumn ||
                        artifactTableColumn instanceof ArtifactTableColumn.ArtifactTableViewsColumn) {
                    columns.add(artifactTableColumn.label);
                }
                // Every views column gets one map; with null pairs the map stays empty and its
                // cells read "N/A".
                if (artifactTableColumn instanceof ArtifactTableColumn.ArtifactTableViewsColumn &&
                        ((ArtifactTableColumn.ArtifactTableViewsColumn)artifactTableColumn).blueprintIdViewIdPairs != null) {
                    final Map<BlueprintVersionId, List<String>> blueprintVersionIdToFieldIds = new HashMap<>();
                    for (final BlueprintIdViewIdPair pair : ((ArtifactTableColumn.ArtifactTableViewsColumn) artifactTableColumn).blueprintIdViewIdPairs) {
                        try {
                            // Each version of the pair's blueprint that contains the view is
                            // mapped to that view's field ids; versions without the view are left
                            // out, so their artifacts show "N/A". If two pairs cover the same
                            // version, put keeps the later pair's ids.
                            blueprintsService.listBlueprintVersionsByBlueprint(authCtx, pair.blueprintId).forEach(uiBlueprintVersion -> {
                                final BlueprintVersionSearchExportVisitor visitor = new BlueprintVersionSearchExportVisitor();
                                final View bpvCellView = uiBlueprintVersion.blueprintVersion.uiDefinition.views.get(pair.viewId);
                                if (bpvCellView != null) {
                                    bpvCellView.accept(visitor, pair.viewId);
                                    blueprintVersionIdToFieldIds.put(uiBlueprintVersion.blueprintVersion.id, visitor.fieldIds);
                                }
                            });
                        } catch (final IOException e) {
                            // This method declares only DKUSecurityException, so the listing's
                            // IOException is wrapped here and unwrapped by exportSearch.
                            throw new UncheckedIOException(e);
                        }
                    }
                    blueprintVersionIdToFieldIdsForColumns.add(blueprintVersionIdToFieldIds);
                } else if (artifactTableColumn instanceof ArtifactTableColumn.ArtifactTableViewsColumn) {
                    blueprintVersionIdToFieldIdsForColumns.add(new HashMap<>());
                }
            }
        }

        // The header is written before any data row.
        customPageWriter.writeRow(columns);

        for (final UIArtifact uiArtifact: uiArtifacts) {
            final List<String> values = new ArrayList<>();

            values.add(uiArtifact.artifact.id);
            values.add(uiArtifact.blueprint.name);
            values.add(uiArtifact.blueprintVersion.name);

            // With no configured columns each row holds only ID, blueprint name and blueprint
            // version name, matching the header.
            if (artifactTableColumns != null && !artifactTableColumns.isEmpty()) {
                // A fresh iterator for each artifact, so the first views column always reads the
                // first map again.
                final Iterator<Map<BlueprintVersionId, List<String>>> mapIterator = blueprintVersionIdToFieldIdsForColumns.iterator();

                for (final ArtifactTableColumn artifactTableColumn: artifactTableColumns) {
                    if (artifactTableColumn instanceof ArtifactTableColumn.ArtifactTableNameColumn) {
                        values.add(uiArtifact.artifact.name);
                    } else if (artifactTableColumn instanceof ArtifactTableColumn.ArtifactTableWorkflowColumn) {
                        if (uiArtifact.artifact.status.stepId != null) {
                            final List<StepDefinition> stepDefinitions = uiArtifact.blueprintVersion.workflowDefinition.stepDefinitions;
                            // 1-based position of the current step; it stays -1 if the step id is
                            // not among the version's steps. For a current step "review" that is
                            // third of five steps the cell reads "review (3/5)", and an unknown id
                            // reads "x (-1/5)".
                            int progression = -1;
                            for (int i = 0; i < stepDefinitions.size(); i++) {
                                if (uiArtifact.artifact.status.stepId.equals(stepDefinitions.get(i).id)) {
                                    progression = i + 1;
                                    break;
                                }
                            }
                            values.add(uiArtifact.artifact.status.stepId + " (" + progression + "/" + stepDefinitions.size() + ")");
                        } else {
                            values.add("");
                        }
                    } else if (artifactTableColumn instanceof ArtifactTableColumn.ArtifactTableViewsColumn) {

                        if (mapIterator.hasNext()) {
                            // Null when the artifact's blueprint version has no entry in this
                            // column's map, for example because the view is missing from that
                            // version.
                            final List<String> fieldIds = mapIterator.next().get(uiArtifact.blueprintVersion.id);

                            // no field found ?
                            if (CollectionUtils.isEmpty(fieldIds)) {
                                values.add("N/A");
                            } else if (fieldIds.size() == 1) {
                                values.add(formatFieldValue(uiArtifact, authCtx, fieldIds.get(0)));
                            } else {
                                // With several fields the cell holds one "label : value" line per
                                // field, joined with newlines, in the order the view lists them.
                                final List<String> containerValues = new ArrayList<>();

                                for (final String fieldId : fieldIds) {
                                    final String fieldLabel = uiArtifact.blueprintVersion.fieldDefinitions.get(fieldId).label;
                                    final String fieldValue = formatFieldValue(uiArtifact, authCtx, fieldId);

                                    containerValues.add(fieldLabel + " : " + fieldValue);
                                }

                                values.add(String.join("\n", containerValues));
                            }
                        }
                    }
                }
            }

            customPageWriter.writeRow(values);
        }

        return customPageWriter.getStream();
    }

    /**
     * Runs FieldDefinitionExportVisitor over the field's definition with the artifact's stored
     * value. No values give "None", one value is returned as it is, and several are joined in
     * brackets, so values a and b become "[a, b]".
     */
    private String formatFieldValue(
            final UIArtifact uiArtifact,
            final AuthCtx authCtx,
            final String fieldId
    ) {
        final Object fieldValue = uiArtifact.artifact.fields.get(fieldId);
        final FieldDefinitionExportVisitor visitor = new FieldDefinitionExportVisitor(
                fieldValue,
                uiArtifact,
                artifactsService,
                uploadedFilesService,
                authCtx
        );
        final FieldDefinition fieldDefinition = uiArtifact.blueprintVersion.fieldDefinitions.get(fieldId);
        fieldDefinition.accept(visitor, fieldId);

        if (!visitor.exportFieldValues.isEmpty()) {
            final String value;
            if (visitor.exportFieldValues.size() > 1) {
                value = "[" + String.join(", ", visitor.exportFieldValues) + "]";
            } else {
                value = visitor.exportFieldValues.get(0);
            }

            return value;
        } else {
            return "None";
        }
    }

    /**
     * The returned stream comes from the writer after all sections are written, so the order of
     * the calls below is the order of the export.
     */
    private InputStream buildArtifactExportStream(final AuthCtx authCtx, final UIArtifact uiArtifact, final IArtifactExportWriter artifactWriter) {
        // Filled by the main view and step sections with the field ids they wrote; processFields
        // skips these ids, so it has to run after both.
        final Set<String> processedIds = new HashSet<>();
        final Artifact artifact = uiArtifact.artifact;

        // header row
        artifactWriter.writeSectionHeader(artifact.name);

        // Write Item name
        artifactWriter.writeRow(new ArtifactExportRow(
                "Item name",
                artifact.id,
                "Item",
                Collections.singletonList(artifact.name)
        ));

        processWorkflow(artifactWriter, uiArtifact); // no-op if not enabled in config

        processMainView(artifactWriter, uiArtifact, processedIds, authCtx); // no-op if not enabled in config

        processStepDefinitions(artifactWriter, uiArtifact, processedIds, authCtx); // no-op if not enabled in config

        processAttachments(artifactWriter, uiArtifact, authCtx); // no-op if not enabled in config

        processFields(artifactWriter, uiArtifact, processedIds, authCtx); // no-op if not enabled in config

        return artifactWriter.getStream();
    }
    
    /**
     * Writes one row per workflow step, with a status taken from the step's place relative to the
     * current step. For steps A, B, C with B current: A is "Finished", B "Ongoing", C "Not
     * started". If no step matches, every step reads "Finished".
     */
    private void processWorkflow(IArtifactExportWriter artifactWriter, UIArtifact uiArtifact) {
        if (!artifactWriter.getConfig().workflow) {
            return;
        }

        final BlueprintVersion bpv = uiArtifact.blueprintVersion;
        final Artifact artifact = uiArtifact.artifact;
        artifactWriter.writeSectionHeader("Workflow");
        String stepValue = "Finished";

        for (StepDefinition stepDefinition : bpv.workflowDefinition.stepDefinitions) {
            // A null current step id matches no step.
            boolean onCurrent = stepDefinition.id.equals(artifact.status.stepId);
            if (onCurrent) {
                stepValue = "Ongoing";
            }
            artifactWriter.writeRow(new ArtifactExportRow(
                    stepDefinition.name,
                    stepDefinition.id,
                    "Workflow Step",
                    Collections.singletonList(stepValue)
            ));
            // The value changes only after the current step's row is written, so every later step
            // reads "Not started".
            if (onCurrent) {
                stepValue = "Not started";
            }
        }
    }

    /**
     * Writes the artifact page view under its label, one row per field component, and records each
     * written field id. With an empty or null view id the section is skipped, header included.
     */
    private void processMainView(IArtifactExportWriter artifactWriter, UIArtifact uiArtifact, Set<String> processedIds, AuthCtx authCtx) {
        if (!artifactWriter.getConfig().mainView) {
            return;
        }

        final BlueprintVersion bpv = uiArtifact.blueprintVersion;
        BlueprintVersionExportVisitor mainViewVisitor = new BlueprintVersionExportVisitor(uiArtifact, artifactsService, uploadedFilesService, authCtx);
        Map<String, View> views = bpv.uiDefinition.views;
        final String mainViewId = bpv.uiDefinition.artifactPageViewId;

        if (StringUtils.isNotEmpty(mainViewId)) {
            artifactWriter.writeSectionHeader(views.get(mainViewId).label);
            views.get(mainViewId).accept(mainViewVisitor, mainViewId);
            // Adding to processedIds keeps these fields out of the "Other Fields" section.
            mainViewVisitor.rows.forEach(row -> {
                artifactWriter.writeRow(row);
                processedIds.add(row.id);
            });
        }
    }

    /**
     * Writes a section header with status for every workflow step, using the same Finished,
     * Ongoing, Not started rule as processWorkflow, then the rows of the step's view if it has
     * one.
     */
    private void processStepDefinitions(IArtifactExportWriter artifactWriter, UIArtifact uiArtifact, Set<String> processedIds, AuthCtx authCtx) {
        if (!artifactWriter.getConfig().stepDefinitions) {
            return;
        }

        final BlueprintVersion bpv = uiArtifact.blueprintVersion;
        Map<String, UIStepDefinition> uiStepDefinitions = bpv.uiDefinition.uiStepDefinitions;
        // One visitor is reused for all steps; its rows are cleared before each step's view is
        // visited, so each step writes only its own rows.
        BlueprintVersionExportVisitor stepViewVisitor = new BlueprintVersionExportVisitor(uiArtifact, artifactsService, uploadedFilesService, authCtx);
        Artifact artifact = uiArtifact.artifact;
        String stepValue = "Finished";

        for (StepDefinition stepDefinition : bpv.workflowDefinition.stepDefinitions) {
            boolean onCurrent = stepDefinition.id.equals(artifact.status.stepId);
            if (onCurrent) {
                stepValue = "Ongoing";
            }
            artifactWriter.writeSectionHeader(stepDefinition.name, stepValue);
            if (onCurrent) {
                stepValue = "Not started";
            }

            // Looks up the step's UI definition by step id; a step with an empty view id gets only
            // its header.
            String viewId = uiStepDefinitions.get(stepDefinition.id).viewId;
            if (StringUtils.isEmpty(viewId)) {
                continue;
            }

            stepViewVisitor.rows.clear();
            bpv.uiDefinition.views.get(viewId).accept(stepViewVisitor, viewId);
            // Field ids shown in step views are recorded too, so fields shown here and in the main
            // view are written once in each of those sections, but never again under "Other
            // Fields".
            stepViewVisitor.rows.forEach(row -> {
                artifactWriter.writeRow(row);
                processedIds.add(row.id);
            });
        }
    }

    /**
     * Lists references and files under one header. An empty list gives a single "None" entry, and
     * each other entry reads "id: name". An entry the caller may not read reads "Access denied
     * (id)" without stopping the export.
     */
    private void processAttachments(IArtifactExportWriter artifactWriter, UIArtifact uiArtifact, AuthCtx authCtx) {
        if (!artifactWriter.getConfig().attachments) {
            return;
        }

        final Attachments attachments = uiArtifact.artifact.attachments;

        artifactWriter.writeSectionHeader("Attachments");

        // references
        if (attachments.references.isEmpty()) {
            artifactWriter.writeAttachments("References", Collections.singletonList("None"));
        } else {
            // Resolves each referenced artifact one by one to get its name; IOExceptions are
            // wrapped so they can leave the lambda.
            artifactWriter.writeAttachments("References", attachments.references.stream().map(artifactId -> {
                StringBuilder builder = new StringBuilder();
                try {
                    builder.append(artifactId).append(": ").append(artifactsService.getArtifact(authCtx, artifactId).artifact.name);
                } catch (final DKUSecurityException e) {
                    builder.append("Access denied (").append(artifactId).append(")");
                } catch (final IOException e) {
                    throw new UncheckedIOException(e);
                }
                return builder.toString();
            }).collect(Collectors.toList()));
        }

        // files
        if (attachments.files.isEmpty()) {
            artifactWriter.writeAttachments("Files", Collections.singletonList("None"));
        } else {
            artifactWriter.writeAttachments("Files", attachments.files.stream().map(fileId -> {
                StringBuilder builder = new StringBuilder();
                try {
                    builder.append(fileId).append(": ").append(uploadedFilesService.getUploadedFileDesc(authCtx, fileId).name);
                } catch (final DKUSecurityException e) {
                    builder.append("Access denied (").append(fileId).append(")");
                } catch (final IOException e) {
                    throw new UncheckedIOException(e);
                }
                return builder.toString();
            }).collect(Collectors.toList()));
        }
    }

    /**
     * Writes every stored field value of the artifact that no view section has written yet. The
     * "Other Fields" header is written only once a first such field is found, so with none left
     * the section is left out entirely.
     */
    private void processFields(IArtifactExportWriter artifactWriter, UIArtifact uiArtifact, Set<String> processedIds, AuthCtx authCtx) {
        if (!artifactWriter.getConfig().fields) {
            return;
        }

        boolean isHeaderWritten = false;

        // remaining fields
        for (final Map.Entry<String, Object> entry : uiArtifact.artifact.fields.entrySet()) {
            String fieldId = entry.getKey();
            if (processedIds.contains(fieldId)) {
                continue;
            }
            if (!isHeaderWritten) {
                isHeaderWritten = true;
                artifactWriter.writeSectionHeader("Other Fields");
            }
            Object fieldValue = entry.getValue();
            final FieldDefinitionExportVisitor visitor = new FieldDefinitionExportVisitor(fieldValue, uiArtifact, artifactsService, uploadedFilesService, authCtx);
            final FieldDefinition fieldDefinition = uiArtifact.blueprintVersion.fieldDefinitions.get(fieldId);
            fieldDefinition.accept(visitor, fieldId);
            // Turns the visitor's type enum name into a readable label: a name such as FOO_BAR
            // becomes "Foo Bar".
            String fieldType = WordUtils.capitalizeFully(visitor.fieldType.name().replace('_', ' '));
            artifactWriter.writeRow(new ArtifactExportRow(
                    fieldDefinition.label,
                    fieldId,
                    fieldType,
                    visitor.exportFieldValues
            ));
        }
    }

    /**
     * Builds one export row for each field component visited in a view. Each row uses the
     * component's label rather than the field definition's label. Rows pile up across visits until
     * the caller clears them.
     */
    static class BlueprintVersionExportVisitor implements IBlueprintVersionVisitor {
        List<ArtifactExportRow> rows = new ArrayList<>();
        private final UIArtifact uiArtifact;
        private final IArtifactsService artifactsService;
        private final IUploadedFilesService uploadedFilesService;
        private final AuthCtx authCtx;

        BlueprintVersionExportVisitor(final UIArtifact uiArtifact, final IArtifactsService artifactsService, final IUploadedFilesService uploadedFilesService, final AuthCtx authCtx) {
            this.artifactsService = artifactsService;
            this.uploadedFilesService = uploadedFilesService;
            this.authCtx = authCtx;
            this.uiArtifact = uiArtifact;
        }

        @Override
        public void visit(FieldViewComponent fieldViewComponent) {
            String fieldId = fieldViewComponent.fieldId;
            // The value may be absent from the artifact; the field visitor is still run and gets a
            // null value.
            Object fieldValue = uiArtifact.artifact.fields.get(fieldId);
            FieldDefinitionExportVisitor visitor = new FieldDefinitionExportVisitor(fieldValue, uiArtifact, artifactsService, uploadedFilesService, authCtx);
            uiArtifact.blueprintVersion.fieldDefinitions.get(fieldId).accept(visitor, fieldId);
            ArtifactExportRow row = new ArtifactExportRow(
                    fieldViewComponent.label,
                    fieldId,
                    WordUtils.capitalizeFully(visitor.fieldType.name().replace('_', ' ')),
                    visitor.exportFieldValues
            );
            rows.add(row);
        }
    }

    /**
     * Only collects the field ids of the field components in a view, in visit order and duplicates
     * included, for the custom page views columns.
     */
    static class BlueprintVersionSearchExportVisitor implements IBlueprintVersionVisitor {
        public List<String> fieldIds = new ArrayList<>();

        @Override
        public void visit(final FieldViewComponent fieldViewComponent) {
            fieldIds.add(fieldViewComponent.fieldId);
        }
    }

    /**
     * Turns a table or matrix page into its column list and a search query built from the page's
     * search settings. Both fields stay null until one of those page kinds is visited, so a caller
     * must visit before reading them.
     */
    static class CustomPageExportVisitor implements ICustomPageVisitor {
        List<ArtifactTableColumn> artifactTableColumns;
        ArtifactSearchQuery artifactSearchQuery;

        @Override
        public void visit(final ArtifactTableCustomPage customPage) {
            artifactTableColumns = customPage.artifactTableSettings.artifactTableColumns;
            final ArtifactSearchSettings settings = customPage.artifactSearchSettings;
            // Table and matrix pages are read the same way: the source, filters and post-filters
            // come from the page settings.
            artifactSearchQuery = ArtifactSearchQuery.build(settings.artifactSearchSource, settings.artifactFilters, null, null, settings.artifactPostFilters);
        }

        @Override
        public void visit(final ArtifactMatrixCustomPage customPage) {
            artifactTableColumns = customPage.artifactTableSettings.artifactTableColumns;
            final ArtifactSearchSettings settings = customPage.artifactSearchSettings;
            artifactSearchQuery = ArtifactSearchQuery.build(settings.artifactSearchSource, settings.artifactFilters, null, null, settings.artifactPostFilters);
        }

        @Override
        public void visit(final CustomHTMLCustomPage customPage) {
            throw new NotImplementedException(customPage.id + " is a custom HTML page and cannot be exported.");
        }

        @Override
        public void visit(final ArtifactKanbanViewCustomPage customPage) {
            throw new NotImplementedException(customPage.id + " is a kanban page and cannot be exported.");
        }
    }
}
