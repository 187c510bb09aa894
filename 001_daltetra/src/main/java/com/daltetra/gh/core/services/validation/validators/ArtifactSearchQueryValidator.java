/*
 * Adds checks for the parts of an artifact search query on top of the filter checks it inherits.
 * Pagination, the query root, sort, sort columns and search sources are accepted unchecked. A
 * field sort column needs a valid blueprint id and a non-blank field id. A fields-permission
 * post-filter is always rejected, and a backreference-filler post-filter has its definition and
 * blueprint version checked. Failures either throw ValidationException directly or go through
 * ValidatorUtils.validateThat.
 */
package com.daltetra.gh.core.services.validation.validators;

import com.daltetra.gh.core.models.search.ArtifactPostFilter;
import com.daltetra.gh.core.models.search.ArtifactSearchPagination;
import com.daltetra.gh.core.models.search.ArtifactSearchQuery;
import com.daltetra.gh.core.models.search.ArtifactSearchSort;
import com.daltetra.gh.core.models.search.ArtifactSearchSourceConfig;
import com.daltetra.gh.core.services.validation.errors.ValidationException;
import com.daltetra.gh.core.utils.IdentifiersUtils;
import com.daltetra.gh.core.utils.ValidatorUtils;
import com.daltetra.gh.core.visitors.IArtifactSearchQueryVisitor;

import org.apache.commons.lang.StringUtils;

public class ArtifactSearchQueryValidator extends ArtifactFilterValidator implements IArtifactSearchQueryVisitor {

    @Override
    public void visit(ArtifactSearchPagination artifactSearchPagination) {
        // NOOP
    }

    @Override
    public void visit(ArtifactSearchQuery artifactSearchQuery) {
        // NOOP
    }

    @Override
    public void visit(ArtifactSearchSort artifactSearchSort) {
        // NOOP
    }

    @Override
    public void visit(ArtifactSearchSort.FieldSortColumnField fieldSortColumnField) {
        // The blueprint id is checked before the field id. isBlank rejects a null, empty or
        // whitespace-only fieldId.
        if (!IdentifiersUtils.isValidBlueprintId(fieldSortColumnField.blueprintId)) {
            throw new ValidationException("Field 'blueprintId' is not valid on 'fieldSortColumnField'");
        }
        if (StringUtils.isBlank(fieldSortColumnField.fieldId)) {
            throw new ValidationException("Field 'fieldId' is required on 'fieldSortColumnField'");
        }
    }

    @Override
    public void visit(ArtifactSearchSort.SortColumn sortColumn) {
        // NOOP
    }

    @Override
    public void visit(ArtifactSearchSourceConfig.ArtifactSearchSource artifactSearchSource) {
        // NOOP
    }

    @Override
    public void visit(ArtifactPostFilter.FieldsPermissionsArtifactPostFilter fieldsPermissionsArtifactPostFilter) {
        // Any query that contains this post-filter fails validation, whatever the post-filter's
        // contents.
        throw new ValidationException("FieldsPermissionsArtifactPostFilter is not currently supported");
    }

    @Override
    public void visit(ArtifactPostFilter.BackreferenceFillerArtifactPostFilter backreferenceFillerArtifactPostFilter) {
        // The checks run in order: a definition is present, each reference has a valid blueprint
        // id and a non-null fieldId, a blueprint version is present, then its version part, then
        // its blueprint part.
        ValidatorUtils.validateThat(backreferenceFillerArtifactPostFilter.backreferenceFieldDefinition != null, "backreferenceFieldDefinition is required");
        backreferenceFillerArtifactPostFilter.backreferenceFieldDefinition.references.forEach(fieldReference -> {
            ValidatorUtils.validateThat(IdentifiersUtils.isValidBlueprintId(fieldReference.blueprintId), "Invalid referenced blueprint ID: " + fieldReference.blueprintId);
            ValidatorUtils.validateThat(fieldReference.fieldId != null, "fieldId is required");
        });
        ValidatorUtils.validateThat(backreferenceFillerArtifactPostFilter.blueprintVersionId != null, "blueprintVersionId is required");
        // The version part is checked before the blueprint part, and this message prints the whole
        // blueprintVersionId object rather than only the version.
        if (!IdentifiersUtils.isValidBlueprintVersionId(backreferenceFillerArtifactPostFilter.blueprintVersionId.versionId)) {
            throw new ValidationException("Invalid blueprint version ID: " + backreferenceFillerArtifactPostFilter.blueprintVersionId);
        }
        if (!IdentifiersUtils.isValidBlueprintId(backreferenceFillerArtifactPostFilter.blueprintVersionId.blueprintId)) {
            throw new ValidationException("Invalid referenced blueprint ID: " + backreferenceFillerArtifactPostFilter.blueprintVersionId.blueprintId);
        }
    }
}
