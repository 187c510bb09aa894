/*
 * Turns one raw field value into a list of export strings, choosing the formatting from the kind
 * of field definition that accepts this visitor. Each visit method records the definition's field
 * type, then builds an anonymous FieldAndListValuePrinterVisitor over the shared exportFieldValues
 * list, overrides the one typed callback that suits that field kind, and hands it fieldValue.
 * Reference, backreference and uploaded-file values are looked up through the artifacts or
 * uploaded-files service with the stored AuthCtx, so each entry carries a readable name. Callers
 * read exportFieldValues and fieldType after the visit.
 */
package com.daltetra.gh.core.services.export;

import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.gh.core.models.fields.FieldType;
import com.daltetra.gh.core.models.fields.definitions.types.bool.StoredBooleanFieldDefinition;
import com.daltetra.gh.core.models.fields.definitions.types.category.StoredCategoryFieldDefinition;
import com.daltetra.gh.core.models.fields.definitions.types.date.StoredDateFieldDefinition;
import com.daltetra.gh.core.models.fields.definitions.types.file.StoredUploadedFileFieldDefinition;
import com.daltetra.gh.core.models.fields.definitions.types.number.StoredNumberFieldDefinition;
import com.daltetra.gh.core.models.fields.definitions.types.reference.StoredReferenceFieldDefinition;
import com.daltetra.gh.core.models.fields.definitions.types.reference.backreference.BackreferenceFieldDefinition;
import com.daltetra.gh.core.models.fields.definitions.types.text.StoredTextFieldDefinition;
import com.daltetra.gh.core.models.fields.definitions.types.time_series.StoredTimeSeriesFieldDefinition;
import com.daltetra.gh.core.models.ui.UIArtifact;
import com.daltetra.gh.core.services.artifacts.IArtifactsService;
import com.daltetra.gh.core.services.uploaded_files.IUploadedFilesService;
import com.daltetra.gh.core.visitors.IFieldDefinitionVisitor;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

public class FieldDefinitionExportVisitor implements IFieldDefinitionVisitor {
    /**
     * Raw value given at construction; every visit method formats this same object, whatever
     * definition is visited.
     */
    Object fieldValue;
    UIArtifact uiArtifact;
    IArtifactsService artifactsService;
    IUploadedFilesService uploadedFilesService;

    AuthCtx authCtx;

    /**
     * Output shared with each anonymous printer visitor; entries are only appended, so visiting
     * twice on one instance accumulates both results in one list.
     */
    List<String> exportFieldValues = new ArrayList<>();
    /**
     * Set at the start of each visit, so it holds the type of the most recently visited definition
     * and stays null until a visit happens.
     */
    FieldType fieldType;

    public FieldDefinitionExportVisitor(Object fieldValue, UIArtifact uiArtifact, IArtifactsService artifactsService,
                                        IUploadedFilesService uploadedFilesService, AuthCtx authCtx) {
        this.fieldValue = fieldValue;
        this.uiArtifact = uiArtifact;
        this.artifactsService = artifactsService;
        this.uploadedFilesService = uploadedFilesService;
        this.authCtx = authCtx;
    }

    @Override
    public void visit(StoredBooleanFieldDefinition fieldDefinition, String fieldId) {
        this.fieldType = fieldDefinition.fieldType;

        // Passing exportFieldValues into the printer visitor lets the override below append
        // straight to this instance's result list.
        new FieldAndListValuePrinterVisitor(exportFieldValues) {
            @Override
            public void visit(Boolean booleanFieldValue) {
                // Boolean.toString gives "true" or "false".
                exportFieldValues.add(booleanFieldValue.toString());
            }
        }.visit(fieldValue);
    }

    @Override
    public void visit(StoredCategoryFieldDefinition fieldDefinition, String fieldId) {
        this.fieldType = fieldDefinition.fieldType;
        new FieldAndListValuePrinterVisitor(exportFieldValues) {
            @Override
            public void visit(String categoryFieldValue) {
                exportFieldValues.add(categoryFieldValue);
            }
        }.visit(fieldValue);
    }

    @Override
    public void visit(StoredDateFieldDefinition fieldDefinition, String fieldId) {
        this.fieldType = fieldDefinition.fieldType;
        new FieldAndListValuePrinterVisitor(exportFieldValues) {
            @Override
            public void visit(String dateFieldValue) {
                // Date values arrive here as strings and are exported unchanged, with no
                // reformatting.
                exportFieldValues.add(dateFieldValue);
            }
        }.visit(fieldValue);
    }


    @Override
    public void visit(StoredNumberFieldDefinition fieldDefinition, String fieldId) {
        this.fieldType = fieldDefinition.fieldType;
        new FieldAndListValuePrinterVisitor(exportFieldValues) {
            @Override
            public void visit(Double numberFieldValue) {
                // Double.toString always keeps a decimal point and switches to exponent form from
                // ten million up: 3 becomes "3.0" and 12345678 becomes "1.2345678E7".
                exportFieldValues.add(numberFieldValue.toString());
            }
        }.visit(fieldValue);
    }

    @Override
    public void visit(StoredReferenceFieldDefinition fieldDefinition, String fieldId) {
        this.fieldType = fieldDefinition.fieldType;
        new FieldAndListValuePrinterVisitor(exportFieldValues) {
            @Override
            public void visit(String referenceFieldValue) {
                StringBuilder builder = new StringBuilder();
                try {

                    // Entry has the form id: name; for example, value a1 whose artifact is named
                    // Plan gives "a1: Plan". getArtifact runs once per value, so a list of n
                    // references costs n lookups.
                    builder.append(referenceFieldValue)
                            .append(": ")
                            .append(artifactsService.getArtifact(authCtx, referenceFieldValue).artifact.name);
                } catch(DKUSecurityException e) {
                    // A value the user may not read is still listed, by id only, so the export
                    // keeps one entry per value without showing the name: "Access denied (a1)".
                    builder.append("Access denied (").append(referenceFieldValue).append(")");
                } catch(IOException e) {
                    // I/O failures do not become an entry; they are rethrown unchecked and end the
                    // export of this value.
                    throw new UncheckedIOException(e);
                }
                exportFieldValues.add(builder.toString());
            }
        }.visit(fieldValue);
    }

    @Override
    public void visit(BackreferenceFieldDefinition fieldDefinition, String fieldId) {
        this.fieldType = fieldDefinition.fieldType;
        new FieldAndListValuePrinterVisitor(exportFieldValues) {
            @Override
            public void visit(String backreferenceFieldValue) {
                StringBuilder builder = new StringBuilder();
                try {

                    // Same id: name and access-denied formatting as plain references, with the
                    // value resolved as an artifact id through the artifacts service.
                    builder.append(backreferenceFieldValue)
                            .append(": ")
                            .append(artifactsService.getArtifact(authCtx, backreferenceFieldValue).artifact.name);
                } catch(DKUSecurityException e) {
                    builder.append("Access denied (").append(backreferenceFieldValue).append(")");
                } catch(IOException e) {
                    throw new UncheckedIOException(e);
                }
                exportFieldValues.add(builder.toString());
            }
        }.visit(fieldValue);
    }

    @Override
    public void visit(StoredTextFieldDefinition fieldDefinition, String fieldId) {
        this.fieldType = fieldDefinition.fieldType;
        new FieldAndListValuePrinterVisitor(exportFieldValues) {
            @Override
            public void visit(String textFieldDefinition) {
                exportFieldValues.add(textFieldDefinition);
            }
        }.visit(fieldValue);

    }

    @Override
    public void visit(StoredUploadedFileFieldDefinition fieldDefinition, String fieldId) {
        this.fieldType = fieldDefinition.fieldType;
        new FieldAndListValuePrinterVisitor(exportFieldValues) {
            @Override
            public void visit(String uploadedFileFieldValue) {
                StringBuilder builder = new StringBuilder();
                try {

                    // The name comes from the file descriptor returned by the uploaded-files
                    // service rather than from an artifact, e.g. "f1: report.csv".
                    builder.append(uploadedFileFieldValue)
                            .append(": ")
                            .append(uploadedFilesService.getUploadedFileDesc(authCtx, uploadedFileFieldValue).name);
                } catch(DKUSecurityException e) {
                    builder.append("Access denied (").append(uploadedFileFieldValue).append(")");
                } catch(IOException e) {
                    throw new UncheckedIOException(e);
                }
                exportFieldValues.add(builder.toString());
            }
        }.visit(fieldValue);
    }

    @Override
    public void visit(StoredTimeSeriesFieldDefinition fieldDefinition, String fieldId) {
        this.fieldType = fieldDefinition.fieldType;
        new FieldAndListValuePrinterVisitor(exportFieldValues) {
            @Override
            public void visit(String timeSeriesFieldValue) {
                // Time-series values are passed through as the string the printer visitor hands
                // over, with no lookup.
                exportFieldValues.add(timeSeriesFieldValue);
            }
        }.visit(fieldValue);
    }
}
