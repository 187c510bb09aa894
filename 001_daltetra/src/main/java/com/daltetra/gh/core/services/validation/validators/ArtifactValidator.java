/*
 * Checks one enriched artifact against its blueprint version as a visitor. The constructor rejects
 * duplicate or blocking sign-offs at once. The visit methods then check the artifact's id, name
 * and field names, each typed field value, and the workflow step of its status. Every field visit
 * reads the raw value from the artifact's field map and passes it, with its definition, to
 * validateField. That method applies the required and list rules shared by all types before a
 * per-type FieldValidator subclass runs the type's own check. Failures throw ValidationException,
 * which must be unchecked since no visit method declares it, so the first broken rule ends
 * validation.
 */
package com.daltetra.gh.core.services.validation.validators;

import com.daltetra.gh.core.models.artifacts.ArtifactStatus;
import com.daltetra.gh.core.models.blueprints.BlueprintVersion;
import com.daltetra.gh.core.models.enriched.EnrichedArtifact;
import com.daltetra.gh.core.models.fields.definitions.FieldDefinition;
import com.daltetra.gh.core.models.fields.definitions.types.bool.StoredBooleanFieldDefinition;
import com.daltetra.gh.core.models.fields.definitions.types.category.StoredCategoryFieldDefinition;
import com.daltetra.gh.core.models.fields.definitions.types.date.StoredDateFieldDefinition;
import com.daltetra.gh.core.models.fields.definitions.types.file.StoredUploadedFileFieldDefinition;
import com.daltetra.gh.core.models.fields.definitions.types.number.StoredNumberFieldDefinition;
import com.daltetra.gh.core.models.fields.definitions.types.reference.StoredReferenceFieldDefinition;
import com.daltetra.gh.core.models.fields.definitions.types.text.StoredTextFieldDefinition;
import com.daltetra.gh.core.services.validation.errors.ValidationException;
import com.daltetra.gh.core.utils.DateUtils;
import com.daltetra.gh.core.utils.IdentifiersUtils;
import com.daltetra.gh.core.visitors.IEnrichedArtifactVisitor;
import com.daltetra.gh.core.visitors.IFieldAndListValueVisitor;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

import static com.daltetra.gh.core.utils.ValidatorUtils.validateThat;
import static java.util.stream.Collectors.groupingBy;
import static java.util.stream.Collectors.summingInt;
import static java.util.stream.Collectors.toSet;

/**
 * The only state is the enriched artifact passed in; every visit method reads it and nothing is
 * kept between calls.
 */
public class ArtifactValidator implements IEnrichedArtifactVisitor {

    private final EnrichedArtifact enrichedArtifact;

    public ArtifactValidator(EnrichedArtifact enrichedArtifact) {
        this.enrichedArtifact = enrichedArtifact;
        // Counts sign-offs per step id and keeps the ids counted more than once. For example,
        // sign-offs on steps "a", "a" and "b" give a=2 and b=1, so the set is {a} and the check
        // below throws, naming it. Because this runs in the constructor, creating the validator
        // already fails for such an artifact.
        final Set<String> stepIdsWithMultipleSignoffs = this.enrichedArtifact.signoffs.stream()
            .collect(groupingBy(signoff -> signoff.signoffId.stepId, summingInt(p -> 1)))
            .entrySet()
            .stream()
            .filter(item -> item.getValue() > 1)
            .map(Map.Entry::getKey)
            .collect(toSet());
        validateThat(stepIdsWithMultipleSignoffs.isEmpty(),
            "Only one sign-off is possible per step. Step Ids with multiple sign-offs: %s",
            stepIdsWithMultipleSignoffs);

        // make sure that if finalApproval status is currently not validated, then the corresponding step is not finished
        final Set<String> blockingSteps = enrichedArtifact.pastStepsWithBlockingSignoffs().stream().map(it -> it.id).collect(toSet());
        validateThat(blockingSteps.isEmpty(),
                "You cannot set steps as finished if the corresponding final approval is mandatory but its status is not \"Approved\". Unvalidated Step Ids : %s",
                blockingSteps);
    }

    /**
     * Runs the artifact-level checks in order: a well-formed id, then a non-blank name, then every
     * key of the artifact's field map must be declared in this blueprint version's field
     * definitions.
     */
    @Override
    public void visit(BlueprintVersion blueprintVersion) {
        // validate values
        if (!IdentifiersUtils.isValidArtifactId(this.enrichedArtifact.artifact.id)) {
            throw new ValidationException("Invalid artifact ID: " + this.enrichedArtifact.artifact.id);
        }
        if (StringUtils.isBlank(this.enrichedArtifact.artifact.name)) {
            throw new ValidationException("Artifact name is required for artifact with id: " + this.enrichedArtifact.artifact.id);
        }

        // Check that the field names are all declared in the current blueprint version of the artifact
        List<String> invalidArtifactFieldsList =  this.enrichedArtifact.artifact.fields
            .keySet().stream()
            .filter(key -> !blueprintVersion.fieldDefinitions.containsKey(key))
            .collect(Collectors.toList());
        // All unknown keys are gathered before throwing, so one message names every one of them,
        // joined with ", ".
        if (!invalidArtifactFieldsList.isEmpty()) {
            throw new ValidationException("Some fields of Artifact with id `"+ this.enrichedArtifact.artifact.id +
                "` were not found in its blueprint version reference `" + blueprintVersion.id +
                "`. Field names: " + String.join(", ", invalidArtifactFieldsList));

        }
    }

    @Override
    public void visit(StoredBooleanFieldDefinition fieldDefinition, String fieldId) {
        // The value is null when the field is absent from the map; validateField decides from the
        // definition's required flag whether that is allowed.
        Object fieldValue = this.enrichedArtifact.artifact.fields.get(fieldId);
        // Only a Boolean is accepted here; a Double or String reaches the inherited FieldValidator
        // methods and throws an invalid-type error.
        validateField(fieldId, fieldValue, fieldDefinition, new FieldValidator() {
            @Override
            public void visit(Boolean value) {
                // nothing to validate
            }
        });
    }

    @Override
    public void visit(StoredCategoryFieldDefinition fieldDefinition, String fieldId) {
        Object fieldValue = this.enrichedArtifact.artifact.fields.get(fieldId);
        validateField(fieldId, fieldValue, fieldDefinition, new FieldValidator() {
            @Override
            public void visit(String categoryId) {
                // The category check is skipped for a blank id or a definition without a category
                // list. With categories ["low","high"], "medium" throws while "" passes.
                if (StringUtils.isNotBlank(categoryId) && fieldDefinition.categories != null && !fieldDefinition.categories.contains(categoryId)) {
                    throw new ValidationException("'" + categoryId + "' for field ID '" + fieldId + "' is not a valid category for artifact `" + enrichedArtifact.artifact.id + "`");
                }
            }
        });
    }

    @Override
    public void visit(StoredDateFieldDefinition fieldDefinition, String fieldId) {
        Object fieldValue = this.enrichedArtifact.artifact.fields.get(fieldId);
        validateField(fieldId, fieldValue, fieldDefinition, new FieldValidator() {
            @Override
            public void visit(String dateValue) {
                // The string must pass DateUtils.isValidDateString to be accepted; the
                // required-value rule is left to validateField.
                validateThat(DateUtils.isValidDateString(dateValue),
                        "Field ID `" + fieldId + "` has incorrect ISO date format `" + dateValue +
                         "` for artifact `" + enrichedArtifact.artifact.id +  "`");
            }
        });
    }

    @Override
    public void visit(StoredNumberFieldDefinition fieldDefinition, String fieldId) {
        Object fieldValue = this.enrichedArtifact.artifact.fields.get(fieldId);
        validateField(fieldId, fieldValue, fieldDefinition, new FieldValidator() {
            @Override
            public void visit(Double number) {

                // Bounds are inclusive and compared as doubles. With min 0 and max 10, the values
                // 0 and 10 pass, 12 fails the max check and -1 fails the min check. A null number
                // or an unset bound skips that comparison.
                if (fieldDefinition.min != null && number != null && number < fieldDefinition.min.doubleValue()) {
                    throw new ValidationException("Input value of field `"+ fieldId + "` is below min `" + fieldDefinition.min + "` for artifact `" + enrichedArtifact.artifact.id + "`");
                }
                if (fieldDefinition.max != null && number != null && number > fieldDefinition.max.doubleValue()) {
                    throw new ValidationException("Input value of field `"+ fieldId + "` is above max `" + fieldDefinition.max + "` for artifact `" + enrichedArtifact.artifact.id + "`");
                }
            }
        });
    }

    @Override
    public void visit(StoredReferenceFieldDefinition fieldDefinition, String fieldId) {
        Object fieldValue = this.enrichedArtifact.artifact.fields.get(fieldId);
        validateField(fieldId, fieldValue, fieldDefinition, new FieldValidator() {
            // Reference and uploaded-file values only have to be strings; nothing here checks that
            // the referenced artifact or upload exists.
            @Override public void visit(String artifactId) {
                // nothing to validate
            }
        });
    }

    @Override
    public void visit(StoredTextFieldDefinition fieldDefinition, String fieldId) {
        Object fieldValue = this.enrichedArtifact.artifact.fields.get(fieldId);
        validateField(fieldId, fieldValue, fieldDefinition, new FieldValidator() {
            @Override
            public void visit(String value) {
                // Adds a blankness rule on top of validateField's null check, so a required text
                // field holding "" or "  " is also rejected.
                if (fieldDefinition.required && StringUtils.isBlank(value)) {
                    throw new ValidationException("Field with ID '" + fieldId + "' is required for artifact: " + enrichedArtifact.artifact.id);
                }
            }
        });
    }

    @Override
    public void visit(StoredUploadedFileFieldDefinition fieldDefinition, String fieldId) {
        Object fieldValue = this.enrichedArtifact.artifact.fields.get(fieldId);
        validateField(fieldId, fieldValue, fieldDefinition, new FieldValidator() {
            @Override public void visit(String uploadId) {
                // nothing to validate
            }
        });
    }

    /**
     * Keeps the status step consistent with the blueprint's workflow. With no workflow or zero
     * step definitions, the stepId must be blank. Otherwise it must be non-blank and a key of the
     * UI definition's step map. For example, a workflow with two steps and stepId "" fails the
     * second check, while an empty workflow with stepId "s1" fails the first.
     */
    @Override
    public void visit(ArtifactStatus artifactStatus) {
    	
    	// a stepId must not be set if the blueprintVersion has a null / empty workflow
        if ((this.enrichedArtifact.blueprintVersion.workflowDefinition != null &&
                this.enrichedArtifact.blueprintVersion.workflowDefinition.stepDefinitions.size() != 0) == false &&
                StringUtils.isNotBlank(artifactStatus.stepId)) {
            throw new ValidationException("Invalid artifact status: stepId is set while there is no steps in the blueprintVersion."
                    + "  artifactId: " + this.enrichedArtifact.artifact.id
                    + " stepId: " + artifactStatus.stepId);
        }

    	// ensure the stepId is set and is a valid step if the blueprintVersion has a non null / non empty workflow
        if (this.enrichedArtifact.blueprintVersion.workflowDefinition != null &&
                this.enrichedArtifact.blueprintVersion.workflowDefinition.stepDefinitions.size() != 0 &&
                (StringUtils.isBlank(artifactStatus.stepId) ||
                this.enrichedArtifact.blueprintVersion.uiDefinition.uiStepDefinitions.containsKey(artifactStatus.stepId) == false)) {
            throw new ValidationException("Invalid artifact status: stepId is not a valid step."
                + "  artifactId: " + this.enrichedArtifact.artifact.id
                + " stepId: " + artifactStatus.stepId);
        }
    	
    }

    /**
     * Default for every value type is to throw an invalid-type error, so each anonymous subclass
     * in the field visits accepts only the type it overrides.
     */
    private class FieldValidator implements IFieldAndListValueVisitor {

        public void visit(Boolean booleanValue) {
            throw new ValidationException("Invalid type for field value: boolean" + " in artifact: " + enrichedArtifact.artifact.id);
        }

        public void visit(Double numberValue) {
            throw new ValidationException("Invalid type for field value: double" + " in artifact: " + enrichedArtifact.artifact.id);
        }

        public void visit(String stringValue) {
            throw new ValidationException("Invalid type for field value: string" + " in artifact: " + enrichedArtifact.artifact.id);
        }
    }

    /**
     * Shared checks for every field type, in this order. A required field must have a non-null
     * value. A non-null value that is not a List is rejected when the definition has a listConfig.
     * The type-specific validator then sees the value. Finally a list visitor checks cardinality.
     */
    private void validateField(final String fieldId, final Object fieldValue, final FieldDefinition fieldDefinition, final FieldValidator validator) {
        final boolean isRequired = fieldDefinition.required;
        if (isRequired && fieldValue == null) {
            throw new ValidationException("Field `" + fieldId + "` value is required for artifact: " + enrichedArtifact.artifact.id);
        }
        if (fieldValue != null) {
            // A scalar value cannot stand for a field whose definition declares listConfig.
            if ((fieldValue instanceof List) == false && fieldDefinition.listConfig != null) {
                throw new ValidationException("Field `" + fieldId + "` is a list in artifact: " + enrichedArtifact.artifact.id);
            }
            validator.visit(fieldValue);
        }

        // This visitor overrides only visit(List<Object>), so its rules apply just when the value
        // reaches that overload. A list for a definition without listConfig is rejected, and the
        // size must lie within the optional cardinalityMin and cardinalityMax, both inclusive. For
        // example, min 1 and max 3 accept sizes 1 to 3 and reject 0 or 4.
        new IFieldAndListValueVisitor() {
            @Override
            public void visit(List<Object> listValue) {
                final int size = listValue.size();
                final FieldDefinition.ListConfig listConfig = fieldDefinition.listConfig;
                if (listConfig == null) {
                    throw new ValidationException("Field `" + fieldId + "` is not a list in artifact: " + enrichedArtifact.artifact.id);
                }
                if (listConfig.cardinalityMin != null && size < listConfig.cardinalityMin) {
                    throw new ValidationException("Field `" + fieldId + "` size is lower than the minimum allowed: " + listConfig.cardinalityMin + " in artifact: " + enrichedArtifact.artifact.id);
                }
                if (listConfig.cardinalityMax != null && size > listConfig.cardinalityMax) {
                    throw new ValidationException("Field `" + fieldId + "` size is greater than the maximum allowed: " + listConfig.cardinalityMax + " in artifact: " + enrichedArtifact.artifact.id);
                }
            }
        }.visit(fieldValue);
    }
}
