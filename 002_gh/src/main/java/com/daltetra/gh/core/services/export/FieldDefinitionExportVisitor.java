/*
 * Turns one stored field value into export strings, choosing the conversion from the field
 * definition's type. Each visit method builds a throwaway printer subclass that overrides only the
 * handler for that type's value. It then feeds it the raw fieldValue; list values are split by the
 * shared base class. All printers append to this visitor's exportFieldValues, which the caller
 * reads after the visit. Reference, backreference and uploaded-file values are IDs that are looked
 * up through the services using authCtx, so they can be shown with their names.
 */
package com.daltetra.gh.core.services.export;

import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.gh.core.models.fields.definitions.types.bool.StoredBooleanFieldDefinition;
import com.daltetra.gh.core.models.fields.definitions.types.category.StoredCategoryFieldDefinition;
import com.daltetra.gh.core.models.fields.definitions.types.date.StoredDateFieldDefinition;
import com.daltetra.gh.core.models.fields.definitions.types.file.StoredUploadedFileFieldDefinition;
import com.daltetra.gh.core.models.fields.definitions.types.json.StoredJsonFieldDefinition;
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
import java.util.Map;

public class FieldDefinitionExportVisitor implements IFieldDefinitionVisitor {
    /**
     * The raw stored value for the field, either a single value or a list of values; the same
     * value is passed to whichever visit method the definition selects.
     */
    Object fieldValue;
    UIArtifact uiArtifact;
    IArtifactsService artifactsService;
    IUploadedFilesService uploadedFilesService;
    AuthCtx authCtx;
    /**
     * Shared output list: it is handed to every printer built below, so all entries land here, in
     * the order the values were visited.
     */
    List<String> exportFieldValues = new ArrayList<>();

    public FieldDefinitionExportVisitor(Object fieldValue, UIArtifact uiArtifact, IArtifactsService artifactsService, IUploadedFilesService uploadedFilesService, AuthCtx authCtx) {
        this.fieldValue = fieldValue;
        this.uiArtifact = uiArtifact;
        this.artifactsService = artifactsService;
        this.uploadedFilesService = uploadedFilesService;
        this.authCtx = authCtx;
    }

    @Override
    public void visit(StoredBooleanFieldDefinition fieldDefinition, String fieldId) {
        // The anonymous printer overrides only the Boolean handler; calling visit(fieldValue)
        // hands the raw value to it, and lists are split element by element by the base class.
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
        new FieldAndListValuePrinterVisitor(exportFieldValues) {
            @Override
            public void visit(String categoryFieldValue) {
                exportFieldValues.add(categoryFieldValue);
            }

        }.visit(fieldValue);
    }

    @Override
    public void visit(StoredDateFieldDefinition fieldDefinition, String fieldId) {
        new FieldAndListValuePrinterVisitor(exportFieldValues) {
            @Override
            public void visit(String dateFieldValue) {
                exportFieldValues.add(dateFieldValue);
            }
        }.visit(fieldValue);
    }

    @Override
    public void visit(StoredNumberFieldDefinition fieldDefinition, String fieldId) {
        new FieldAndListValuePrinterVisitor(exportFieldValues) {
            @Override
            public void visit(Double numberFieldValue) {
                // Double.toString always shows a decimal part and switches to exponent form for
                // large values, e.g. 3 becomes "3.0" and 12345678 becomes "1.2345678E7".
                exportFieldValues.add(numberFieldValue.toString());
            }
        }.visit(fieldValue);
    }

    @Override
    public void visit(StoredReferenceFieldDefinition fieldDefinition, String fieldId) {
        new FieldAndListValuePrinterVisitor(exportFieldValues) {
            @Override
            public void visit(String referenceFieldValue) {
                StringBuilder builder = new StringBuilder();
                try {
                    // Produces "id: name", e.g. an ID "abc" whose artifact is named "Sales" gives
                    // "abc: Sales".
                    builder.append(referenceFieldValue).append(": ").append(artifactsService.getArtifact(authCtx, referenceFieldValue).artifact.name);
                } catch (DKUSecurityException e) {
                    // A permission failure still adds one entry for the ID, so the entries keep
                    // matching the stored IDs one for one.
                    builder.append("Access denied (").append(referenceFieldValue).append(")");
                } catch (IOException e) {
                    // Any other I/O failure is rethrown unchecked and ends the whole export of
                    // this field.
                    throw new UncheckedIOException(e);
                }
                exportFieldValues.add(builder.toString());
            }

        }.visit(fieldValue);
    }

    @Override
    public void visit(BackreferenceFieldDefinition fieldDefinition, String fieldId) {
        new FieldAndListValuePrinterVisitor(exportFieldValues) {
            @Override
            public void visit(String backreferenceFieldValue) {
                StringBuilder builder = new StringBuilder();
                try {
                    // Resolved exactly like a forward reference: "id: name", or "Access denied
                    // (id)" when the lookup is refused.
                    builder.append(backreferenceFieldValue).append(": ").append(artifactsService.getArtifact(authCtx, backreferenceFieldValue).artifact.name);
                } catch (DKUSecurityException e) {
                    builder.append("Access denied (").append(backreferenceFieldValue).append(")");
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
                exportFieldValues.add(builder.toString());
            }
        }.visit(fieldValue);
    }

    @Override
    public void visit(StoredTextFieldDefinition fieldDefinition, String fieldId) {
        new FieldAndListValuePrinterVisitor(exportFieldValues) {
            @Override
            public void visit(String textFieldValue) {
                exportFieldValues.add(textFieldValue);
            }
        }.visit(fieldValue);
    }

    @Override
    public void visit(StoredUploadedFileFieldDefinition fieldDefinition, String fieldId) {
        new FieldAndListValuePrinterVisitor(exportFieldValues) {
            @Override
            public void visit(String uploadedFileFieldValue) {
                StringBuilder builder = new StringBuilder();
                try {
                    // The name comes from the uploaded file's description rather than an artifact,
                    // giving "fileId: fileName".
                    builder.append(uploadedFileFieldValue).append(": ").append(uploadedFilesService.getUploadedFileDesc(authCtx, uploadedFileFieldValue).name);
                } catch (DKUSecurityException e) {
                    builder.append("Access denied (").append(uploadedFileFieldValue).append(")");
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
                exportFieldValues.add(builder.toString());
            }
        }.visit(fieldValue);
    }

    @Override
    public void visit(StoredTimeSeriesFieldDefinition fieldDefinition, String fieldId) {
        new FieldAndListValuePrinterVisitor(exportFieldValues) {
            @Override
            public void visit(String timeSeriesFieldValue) {
                exportFieldValues.add(timeSeriesFieldValue);
            }
        }.visit(fieldValue);
    }

    @Override
    public void visit(StoredJsonFieldDefinition fieldDefinition, String fieldId) {
        new FieldAndListValuePrinterVisitor(exportFieldValues) {
            // This parameter shadows the outer fieldValue field; inside the handler it is the JSON
            // map itself.
            @Override
            public void visit(Map<String, Object> fieldValue) {
                // Only the "value" key is exported; if it is missing or null, nothing is added for
                // this map, so a JSON field can produce no entry at all.
                if(fieldValue.get("value") != null)
                    exportFieldValues.add(fieldValue.get("value").toString());
            }
        }.visit(fieldValue);
    }
}
