/*
 * Visitor that checks each artifact filter kind for required fields and well-formed identifiers by
 * passing a condition and a message to ValidatorUtils.validateThat. It extends FieldLogicValidator
 * and also implements IVisibilityConditionVisitor. Each visit checks only its own node, and nested
 * filters are reached through the traversal that consults shouldVisitChildren.
 */
package com.daltetra.gh.core.services.validation.validators;

import com.daltetra.gh.core.models.blueprints.BlueprintVersionId;
import com.daltetra.gh.core.models.fields.FieldType;
import com.daltetra.gh.core.models.search.ArtifactFilter;
import com.daltetra.gh.core.utils.IdentifiersUtils;
import com.daltetra.gh.core.utils.ValidatorUtils;
import com.daltetra.gh.core.visitors.IVisibilityConditionVisitor;

import java.util.Objects;

public class ArtifactFilterValidator extends FieldLogicValidator implements ArtifactFilter.IArtifactFilterVisitor, IVisibilityConditionVisitor {

    /**
     * Returns true so the traversal descends into nested filters, which are otherwise not reached
     * by these visits.
     */
    @Override
    public boolean shouldVisitChildren() {
        return true;
    }

    @Override
    public void visit(ArtifactFilter.BlueprintsArtifactFilter blueprintsArtifactFilter) {
        // Each blueprint id gets its own check, and the message names the offending id.
        for (String blueprintId : blueprintsArtifactFilter.blueprintIds) {
            ValidatorUtils.validateThat(IdentifiersUtils.isValidBlueprintId(blueprintId), "Invalid blueprintId: " + blueprintId + " provided in 'blueprintIds' on filter of type 'blueprints'");
        }
    }

    @Override
    public void visit(ArtifactFilter.BlueprintVersionsArtifactFilter blueprintVersionArtifactFilter) {
        // An index loop is used instead of for-each so the message can give the list position, as
        // in 'blueprintVersionIds.2.versionId'.
        for (int i = 0; i < blueprintVersionArtifactFilter.blueprintVersionIds.size(); i++) {
            BlueprintVersionId bpId = blueprintVersionArtifactFilter.blueprintVersionIds.get(i);
            // For each entry the blueprint id is checked before the version id.
            ValidatorUtils.validateThat(IdentifiersUtils.isValidBlueprintId(bpId.blueprintId),
                    "Field invalid: " + "'blueprintVersionIds." + i + ".blueprintId: " + bpId.blueprintId + ", on filter of type 'blueprintVersions'");
            ValidatorUtils.validateThat(IdentifiersUtils.isValidBlueprintVersionId(bpId.versionId),
                    "Field invalid: " + "'blueprintVersionIds." + i + ".versionId: " + bpId.versionId + ", on filter of type 'blueprintVersions'");
        }
    }

    @Override
    public void visit(ArtifactFilter.ArtifactsArtifactFilter artifactsArtifactFilter) {
        for (String artifactId : artifactsArtifactFilter.artifactIds) {
            ValidatorUtils.validateThat(IdentifiersUtils.isValidArtifactId(artifactId), "Invalid artifactId: " + artifactId + " provided in 'artifactIds' on filter of type 'artifacts'");
        }
    }

    @Override
    public void visit(ArtifactFilter.FieldValueArtifactFilter fieldValueArtifactFilter) {
        // Only the presence of conditionType is checked here, not its value.
        ValidatorUtils.validateThat(fieldValueArtifactFilter.conditionType != null, "Field required: 'conditionType', on filter of type 'field'");
    }

    @Override
    public void visit(ArtifactFilter.TypedFieldValueArtifactFilter typedFieldValueArtifactFilter) {
        ValidatorUtils.validateThat(typedFieldValueArtifactFilter.fieldId != null, "Field required: 'fieldId', on filter of type 'typed-field'");
        ValidatorUtils.validateThat(typedFieldValueArtifactFilter.fieldLogic != null, "Field required: 'fieldLogic', on filter of type 'typed-field'");
    }

    @Override
    public void visit(ArtifactFilter.WorkflowStepArtifactFilter workflowStepArtifactFilter) {
        ValidatorUtils.validateThat(workflowStepArtifactFilter.status != null, "Field required: 'status', on filter of type 'workflow-step'");
    }

    @Override
    public void visit(ArtifactFilter.SignoffStatusArtifactFilter signoffStatusArtifactFilter) {
        ValidatorUtils.validateThat(signoffStatusArtifactFilter.status != null, "Field required: 'status', on filter of type 'signoff'");
    }

    @Override
    public void visit(ArtifactFilter.TypedFieldOrArtifactFilter typedFieldOrArtifactFilter) {
        // The root fieldId must be present, and every sub-filter given is checked against it.
        ValidatorUtils.validateThat(typedFieldOrArtifactFilter.fieldId != null, "Field required: 'fieldId', on filter of type 'typed-field-or'");

        // Each sub-filter that is present must carry the matching field type and the same fieldId
        // as the root. For example, root "f1" with a textFilter on "f2" fails the second check.
        // Objects.equals also treats two null ids as equal.
        if (typedFieldOrArtifactFilter.textFilter != null) {
            ValidatorUtils.validateThat(typedFieldOrArtifactFilter.textFilter.getFieldType() == FieldType.TEXT, "'textFilter' must only contain Text field logic");
            ValidatorUtils.validateThat(Objects.equals(typedFieldOrArtifactFilter.textFilter.fieldId, typedFieldOrArtifactFilter.fieldId), "'textFilter' must have same fieldId as root fieldId");
        }
        if (typedFieldOrArtifactFilter.numberFilter != null) {
            ValidatorUtils.validateThat(typedFieldOrArtifactFilter.numberFilter.getFieldType() == FieldType.NUMBER, "'numberFilter' must only contain Number field logic");
            ValidatorUtils.validateThat(Objects.equals(typedFieldOrArtifactFilter.numberFilter.fieldId, typedFieldOrArtifactFilter.fieldId), "'numberFilter' must have same fieldId as root fieldId");
        }
        if (typedFieldOrArtifactFilter.categoryFilter != null) {
            ValidatorUtils.validateThat(typedFieldOrArtifactFilter.categoryFilter.getFieldType() == FieldType.CATEGORY, "'categoryFilter' must only contain Category field logic");
            ValidatorUtils.validateThat(Objects.equals(typedFieldOrArtifactFilter.categoryFilter.fieldId, typedFieldOrArtifactFilter.fieldId), "'categoryFilter' must have same fieldId as root fieldId");
        }
        if (typedFieldOrArtifactFilter.dateFilter != null) {
            ValidatorUtils.validateThat(typedFieldOrArtifactFilter.dateFilter.getFieldType() == FieldType.DATE, "'dateFilter' must only contain Date field logic");
            ValidatorUtils.validateThat(Objects.equals(typedFieldOrArtifactFilter.dateFilter.fieldId, typedFieldOrArtifactFilter.fieldId), "'dateFilter' must have same fieldId as root fieldId");
        }
        if (typedFieldOrArtifactFilter.referenceFilter != null) {
            ValidatorUtils.validateThat(typedFieldOrArtifactFilter.referenceFilter.getFieldType() == FieldType.REFERENCE, "'referenceFilter' must only contain Reference field logic");
            ValidatorUtils.validateThat(Objects.equals(typedFieldOrArtifactFilter.referenceFilter.fieldId, typedFieldOrArtifactFilter.fieldId), "'referenceFilter' must have same fieldId as root fieldId");
        }
        if (typedFieldOrArtifactFilter.booleanFilter != null) {
            ValidatorUtils.validateThat(typedFieldOrArtifactFilter.booleanFilter.getFieldType() == FieldType.BOOLEAN, "'booleanFilter' must only contain Boolean field logic");
            ValidatorUtils.validateThat(Objects.equals(typedFieldOrArtifactFilter.booleanFilter.fieldId, typedFieldOrArtifactFilter.fieldId), "'booleanFilter' must have same fieldId as root fieldId");
        }
        // The plaintext sub-filter gets only the fieldId comparison, with no field type check.
        if (typedFieldOrArtifactFilter.plaintextFilter != null) {
            ValidatorUtils.validateThat(Objects.equals(typedFieldOrArtifactFilter.plaintextFilter.fieldId, typedFieldOrArtifactFilter.fieldId), "'plaintextFilter' must have same fieldId as root fieldId");
        }
    }
}
