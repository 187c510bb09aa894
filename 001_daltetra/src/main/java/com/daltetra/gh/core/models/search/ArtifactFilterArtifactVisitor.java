/*
 * Decides whether one enriched artifact satisfies a tree of artifact filters, with one visit
 * method per filter kind. Each visit writes its verdict into the public artifactMatches field,
 * which the caller reads after accept. And/Or filters recurse by building a fresh visitor for each
 * child, so one instance holds only the result of its last visit. Every visit applies
 * negateCondition last through handleNegation, and several apply negateOperator earlier at their
 * own level. Untyped field values are tried as text, then as a Double, then as a Boolean, while
 * typed fields are handed to a separate field-logic visitor.
 */
package com.daltetra.gh.core.models.search;

import com.daltetra.gh.core.models.artifacts.ArtifactWorkflowStep;
import com.daltetra.gh.core.models.enriched.EnrichedArtifactWithoutPermissions;
import com.daltetra.gh.core.models.search.field_condition_types.TextConditionType;
import com.daltetra.gh.core.services.artifacts.IArtifactsDataService;
import com.daltetra.gh.core.services.validation.errors.ValidationException;
import com.google.common.math.DoubleMath;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;

/**
 * Visits an artifact filter to determine whether it matches the referenced artifact
 */
public class ArtifactFilterArtifactVisitor implements ArtifactFilter.IQueryableArtifactFilterVisitor {

    /**
     * The artifact under test, read by every visit and passed unchanged to child visitors and to
     * the field-logic visitor.
     */
    protected final EnrichedArtifactWithoutPermissions enrichedArtifact;
    /**
     * Not read by the matching logic here; it is only handed on to nested visitors.
     */
    protected final IArtifactsDataService artifactsDataService;

    /**
     * Holds the result of the most recent visit and is overwritten by each one, so read it right
     * after accept. It is false before any visit.
     */
    public boolean artifactMatches;

    public ArtifactFilterArtifactVisitor(
            EnrichedArtifactWithoutPermissions enrichedArtifact,
            IArtifactsDataService artifactsDataService) {
        this.enrichedArtifact = enrichedArtifact;
        this.artifactsDataService = artifactsDataService;
    }

    /**
     * Every visit routes its final result through here, so negateCondition is applied after any
     * negateOperator flip. On field filters, setting both flags cancels them out.
     */
    private boolean handleNegation(
            boolean matches,
            ArtifactFilter artifactFilter) {
        return (artifactFilter.negateCondition ? !matches : matches);
    }

    @Override
    public void visit(ArtifactFilter.FieldValueArtifactFilter fieldValueArtifactFilter) {
        // The filter matches if any one of these candidates matches.
        List<Object> fieldValues = new ArrayList<>();

        // A missing field id key puts null in the list from Map.get, and only IS_NULL, or EQUALS
        // with a null condition, can match that null.
        if (StringUtils.isNotBlank(fieldValueArtifactFilter.fieldId)) {
            // A field has been selected, we select its value from the Artifact fields
            fieldValues.add(enrichedArtifact.artifact.fields.get(fieldValueArtifactFilter.fieldId));
        } else {
            // No field has been selected, so we look at all fields for a matching value, and we also include the artifact name
            fieldValues.addAll(enrichedArtifact.artifact.fields.values());
            fieldValues.add(enrichedArtifact.artifact.name);
        }

        // Handling possible array value
        boolean fieldValuesMatch = fieldValues.stream().anyMatch(fieldValue -> {
            // A local copy, because list values may switch it to EQUALS for this value alone
            // without changing the filter.
            ArtifactFilterFieldConditionType conditionType = fieldValueArtifactFilter.conditionType;

            // Managing possible fieldValue list
            List<Object> fieldValueIsListAsList = (fieldValue instanceof List)
                    ? (List<Object>) fieldValue : null;
            if (fieldValueIsListAsList != null) {
                // In case of a filter on list, there 2 use cases :
                // - filter is to filter records where list is empty => IS_NULL
                // - filter is to filter records where list contains a specific value => CONTAINS
                if (fieldValueArtifactFilter.conditionType != ArtifactFilterFieldConditionType.CONTAINS
                        && fieldValueArtifactFilter.conditionType != ArtifactFilterFieldConditionType.IS_NULL) {
                    // Don't match a filter non CONTAINS nor IS_NULL on list field value
                    return false;
                }
                // If the filter is a CONTAINS filter, then we consider it to be an EQUALS
                if (fieldValueArtifactFilter.conditionType == ArtifactFilterFieldConditionType.CONTAINS) {
                    // CONTAINS then tests each element for equality, so ["ab","cd"] CONTAINS "ab"
                    // matches but CONTAINS "a" does not as text.
                    conditionType = ArtifactFilterFieldConditionType.EQUALS;
                }
            }
            // Grouping field value to consider them as a list
            List<Object> fieldValueAsList = fieldValueIsListAsList != null
                    ? (fieldValueIsListAsList.isEmpty() ? Collections.singletonList(null) : fieldValueIsListAsList)
                    : Collections.singletonList(fieldValue);

            // An effectively final copy is needed because the inner lambda captures it.
            ArtifactFilterFieldConditionType finalConditionType = conditionType;
            // An empty list was turned into a single null above, so IS_NULL matches []. A list
            // whose elements are all non-null never matches IS_NULL.
            return fieldValueAsList.stream().anyMatch(innerFieldValue -> {
                // If field is defined and we're not looking for NULL and we've a non null filter, then we match as string, as double and as boolean (one of...)
                if (innerFieldValue != null
                        && finalConditionType != ArtifactFilterFieldConditionType.IS_NULL
                        && fieldValueArtifactFilter.condition != null) {
                    // The three interpretations are tried in order and the first true one wins.
                    // Text uses toString, so the Double 42.0 becomes "42.0", EQUALS "42" fails
                    // here and is then caught by numberMatchesSimple.
                    return textMatchesSimple(
                            innerFieldValue.toString(), // as simple string
                            finalConditionType,
                            fieldValueArtifactFilter.condition,
                            fieldValueArtifactFilter.caseSensitive)
                            || numberMatchesSimple(innerFieldValue, finalConditionType, fieldValueArtifactFilter.condition)
                            || booleanMatchesSimple(innerFieldValue, finalConditionType, fieldValueArtifactFilter.condition, fieldValueArtifactFilter.caseSensitive);
                } else
                    // If field is undefined or we are looking for nulls or we've a null filter,
                    // then we match as null
                    return innerFieldValue == null && (finalConditionType == ArtifactFilterFieldConditionType.IS_NULL
                            // If we're looking for exact match with filter null, then we search NULLs
                            || (finalConditionType == ArtifactFilterFieldConditionType.EQUALS && fieldValueArtifactFilter.condition == null));
            });
        });
        // This inverts the any-match over all candidates, so with no field selected it means none
        // of them match. It runs before negateCondition.
        if (fieldValueArtifactFilter.negateOperator) {
            fieldValuesMatch = !fieldValuesMatch;
        }
        this.artifactMatches = handleNegation(fieldValuesMatch, fieldValueArtifactFilter);
    }

    @Override
    public void visit(ArtifactFilter.TypedFieldValueArtifactFilter typedFieldValueArtifactFilter) {
        // The field-logic visitor is scoped to this filter's fieldId, and after accept its
        // fieldMatches is true, false or null. Null means the field content is not defined.
        ArtifactFilterArtifactFieldLogicVisitor fieldLogicVisitor = new ArtifactFilterArtifactFieldLogicVisitor(
                enrichedArtifact,
                typedFieldValueArtifactFilter.fieldId,
                artifactsDataService);
        // The verdict is read from the field-logic visitor after this call, not from this visitor.
        typedFieldValueArtifactFilter.accept(fieldLogicVisitor);

        // By default, if the field content is not defined, we fail the logical test
        Boolean matches = fieldLogicVisitor.fieldMatches;

        // If negate operator is present, then we match only if the field content is defined
        // and does not match the logical test
        if (matches != null && typedFieldValueArtifactFilter.negateOperator) {
            // Null is left as null, so negateOperator cannot turn an undefined field into a match.
            // Null then becomes false below, where negateCondition alone can still flip it to
            // true.
            matches = !matches;
        }

        this.artifactMatches = handleNegation(Boolean.TRUE.equals(matches), typedFieldValueArtifactFilter);
    }

    @Override
    public void visit(ArtifactFilter.WorkflowStepArtifactFilter workflowStepArtifactFilter) {
        // Step definitions of the blueprint version are walked, limited to stepId when it is set.
        // A step with no recorded state counts as visible and NOT_STARTED, and hidden steps are
        // skipped. negateOperator works per step here: with no stepId it matches when any visible
        // step has a different status, and statuses are compared by enum name.
        boolean workflowStatusMatches = enrichedArtifact.blueprintVersion.workflowDefinition.stepDefinitions.stream()
                .filter(stepDefinition -> StringUtils.isBlank(workflowStepArtifactFilter.stepId)
                        || StringUtils.equals(stepDefinition.id, workflowStepArtifactFilter.stepId))
                .map(stepDefinition -> Optional.ofNullable(enrichedArtifact.artifact.workflow.steps.get(stepDefinition.id))
                        .orElse(ArtifactWorkflowStep.build(ArtifactWorkflowStep.StepStatus.NOT_STARTED, true)))
                .filter(step -> Boolean.TRUE.equals(step.visible))
                .anyMatch(step -> workflowStepArtifactFilter.negateOperator
                        ? !step.status.name().equals(workflowStepArtifactFilter.status.name())
                        : step.status.name().equals(workflowStepArtifactFilter.status.name()));
        this.artifactMatches = handleNegation(workflowStatusMatches, workflowStepArtifactFilter);
    }

    @Override
    public void visit(ArtifactFilter.SignoffStatusArtifactFilter signoffStatusArtifactFilter) {
        // Checking a status in signoffs of visible steps
        boolean signoffStatusMatches = enrichedArtifact.signoffs.stream()
                .filter(signoff -> StringUtils.isBlank(signoffStatusArtifactFilter.stepId)
                        || StringUtils.equals(signoff.signoffId.stepId, signoffStatusArtifactFilter.stepId))
                .filter(signoff -> Optional.ofNullable(enrichedArtifact.artifact.workflow.steps.get(signoff.signoffId.stepId))
                        .map(step -> step.visible)
                        .orElse(false))
                .anyMatch(signoff -> signoffStatusArtifactFilter.negateOperator
                        ? signoff.status != signoffStatusArtifactFilter.status
                        : signoff.status == signoffStatusArtifactFilter.status);
        this.artifactMatches = handleNegation(signoffStatusMatches, signoffStatusArtifactFilter);
    }

    @Override
    public void visit(ArtifactFilter.BlueprintVersionsArtifactFilter blueprintVersionArtifactFilter) {
        // A plain membership test on the blueprint version id, so an empty id collection matches
        // nothing unless it is negated.
        this.artifactMatches = handleNegation(blueprintVersionArtifactFilter.blueprintVersionIds.contains(enrichedArtifact.blueprintVersion.id),
                blueprintVersionArtifactFilter);
    }

    @Override
    public void visit(ArtifactFilter.BlueprintsArtifactFilter blueprintsArtifactFilter) {
        // The same membership test, on the blueprint id.
        this.artifactMatches = handleNegation(blueprintsArtifactFilter.blueprintIds.contains(enrichedArtifact.blueprint.id),
                blueprintsArtifactFilter);
    }

    @Override
    public void visit(ArtifactFilter.ArtifactsArtifactFilter artifactsArtifactFilter) {
        // The same membership test, on the artifact id.
        this.artifactMatches = handleNegation(artifactsArtifactFilter.artifactIds.contains(enrichedArtifact.artifact.id),
                artifactsArtifactFilter);
    }

    @Override
    public void visit(ArtifactFilter.ArtifactNameFilter artifactNameFilter) {
        // The text condition type is mapped to the field condition type so the shared text matcher
        // can be reused.
        this.artifactMatches = handleNegation(textMatchesSimple(
                enrichedArtifact.artifact.name,
                mapToArtifactFilterFieldConditionType(artifactNameFilter.conditionType),
                artifactNameFilter.condition,
                artifactNameFilter.caseSensitive), artifactNameFilter);
    }

    @Override
    public void visit(ArtifactFilter.ArtifactIdFilter artifactIdFilter) {
        // The same text matching as for names, applied to the artifact id.
        this.artifactMatches = handleNegation(textMatchesSimple(
                enrichedArtifact.artifact.id,
                mapToArtifactFilterFieldConditionType(artifactIdFilter.conditionType),
                artifactIdFilter.condition,
                artifactIdFilter.caseSensitive), artifactIdFilter);
    }

    @Override
    public void visit(ArtifactFilter.ArchivedStatusArtifactFilter archivedStatusArtifactFilter) {
        // Matches when the requested archived flag equals the artifact's status flag.
        this.artifactMatches = handleNegation(archivedStatusArtifactFilter.isArchived == enrichedArtifact.artifact.status.archived, archivedStatusArtifactFilter);
    }

    @Override
    public void visit(ArtifactFilter.AndArtifactFilter andArtifactFilter) {
        // allMatch stops at the first failing child and returns true for an empty list, so an
        // empty And matches every artifact.
        boolean andArtifactMatches = andArtifactFilter.artifactFilters.stream()
                .allMatch(artifactFilter -> {
                    // Each child gets its own visitor, so the children's results never overwrite
                    // this visitor's field.
                    ArtifactFilterArtifactVisitor visitor = new ArtifactFilterArtifactVisitor(enrichedArtifact, artifactsDataService);
                    artifactFilter.getQueryableArtifactFilter().accept(visitor);
                    return visitor.artifactMatches;
                });
        this.artifactMatches = handleNegation(andArtifactMatches, andArtifactFilter);
    }

    @Override
    public void visit(ArtifactFilter.OrArtifactFilter orArtifactFilter) {
        boolean orArtifactMatches;
        // An empty Or is set to match explicitly, in line with an empty And, because anyMatch on
        // an empty stream would give false.
        if (orArtifactFilter.artifactFilters.isEmpty()) {
            orArtifactMatches = true;
        } else {
            orArtifactMatches = orArtifactFilter.artifactFilters.stream()
                    .anyMatch(artifactFilter -> {
                        ArtifactFilterArtifactVisitor visitor = new ArtifactFilterArtifactVisitor(enrichedArtifact, artifactsDataService);
                        artifactFilter.getQueryableArtifactFilter().accept(visitor);
                        return visitor.artifactMatches;
                    });
        }
        this.artifactMatches = handleNegation(orArtifactMatches, orArtifactFilter);
    }

    /**
     * Only the four text conditions are handled, and any other type, including IS_NULL, throws
     * ValidationException. The ignore-case branches use the StringUtils helpers.
     */
    protected boolean textMatchesSimple(
            String textValue,
            ArtifactFilterFieldConditionType conditionType,
            String condition,
            boolean caseSensitive) {
        switch (conditionType) {
            case EQUALS:
                return caseSensitive ? textValue.equals(condition) : StringUtils.equalsIgnoreCase(textValue, condition);
            case CONTAINS:
                return caseSensitive ? textValue.contains(condition) : StringUtils.containsIgnoreCase(textValue, condition);
            case START_WITH:
                return caseSensitive ? textValue.startsWith(condition) : StringUtils.startsWithIgnoreCase(textValue, condition);
            case END_WITH:
                return caseSensitive ? textValue.endsWith(condition) : StringUtils.endsWithIgnoreCase(textValue, condition);
            default:
                throw new ValidationException("Unhandled filter type " + conditionType);
        }
    }

    /**
     * Only Double values take part, so an Integer or Long field value returns false here.
     */
    protected boolean numberMatchesSimple(
            Object value,
            ArtifactFilterFieldConditionType conditionType,
            @Nullable String condition) {
        if (condition == null) {
            return false;
        }
        if (!(value instanceof Double)) {
            return false;
        }
        Double doubleValue = (Double) value;

        // First fast matching
        Double doubleConditionOrNullIfNotADouble = null;
        try {
            // A condition that is not numeric leaves this null, and matching goes on as text with
            // the raw condition.
            doubleConditionOrNullIfNotADouble = Double.valueOf(condition);
        } catch (NumberFormatException e) {
            // Ignored
        }
        // Numeric equality is checked first, so "42.50" equals 42.5 even though the strings
        // differ.
        if (conditionType == ArtifactFilterFieldConditionType.EQUALS && doubleConditionOrNullIfNotADouble != null) {
            // The condition is an equal number
            if (Objects.equals(doubleConditionOrNullIfNotADouble, doubleValue)) {
                // Successful equality matching
                return true;
            }
        }

        // Double.toString always has a dot or an exponent, for example 42.0 gives "42.0" and 1e7
        // gives "1.0E7".
        String textValue = doubleValue.toString();

        // If the condition is an integer expressed as a double ("42.0"), we must reduce it to the integer form ("42")
        String textConditionForNumber = doubleConditionOrNullIfNotADouble != null && DoubleMath.isMathematicalInteger(doubleConditionOrNullIfNotADouble)
                ? String.valueOf(doubleConditionOrNullIfNotADouble.longValue())
                : condition;

        // The regexp mirrors how double can be represented textually, by default, we ignore leading 0s, initial + signs and .0 expressions
        boolean hasFirstAPlusOrMinus = textConditionForNumber.startsWith("+") || textConditionForNumber.startsWith("-");
        // An unsigned condition allows an optional "+", and leading zeros are always allowed.
        String prefix = "^" + (hasFirstAPlusOrMinus ? "" : "\\+?") + "0*";
        boolean containsADot = textConditionForNumber.contains(".");
        boolean containsAE = textConditionForNumber.toLowerCase().contains("e");
        // A trailing ".0…" is allowed only when the condition has no dot and no exponent. Example:
        // "42.0" is reduced to "42", and ^\+?0*42(\.0*)?$ then matches "42.0".
        String suffix = (containsADot || containsAE ? "" : "(\\.0*)?") + "$";
        switch (conditionType) {
            case EQUALS:
                // The ^ and $ anchors make find() match the whole text.
                return Pattern.compile(prefix + Pattern.quote(textConditionForNumber) + suffix, Pattern.CASE_INSENSITIVE).matcher(textValue).find();
            case CONTAINS:
                // This is unanchored, so "4" matches "42.0", and "5.0", reduced to "5", matches
                // "15.0".
                return Pattern.compile(Pattern.quote(textConditionForNumber), Pattern.CASE_INSENSITIVE).matcher(textValue).find();
            case START_WITH:
                // START_WITH is anchored only at the start, for example "-3" matches "-3.25".
                return Pattern.compile(prefix + Pattern.quote(textConditionForNumber), Pattern.CASE_INSENSITIVE).matcher(textValue).find();
            case END_WITH:
                // END_WITH lets the ".0" suffix follow, so "2" matches "42.0".
                return Pattern.compile(Pattern.quote(textConditionForNumber) + suffix, Pattern.CASE_INSENSITIVE).matcher(textValue).find();
            default:
                throw new ValidationException("Unhandled filter type " + conditionType);
        }
    }

    /**
     * Only Boolean values take part, and any other type returns false.
     */
    protected boolean booleanMatchesSimple(
            Object value,
            ArtifactFilterFieldConditionType conditionType,
            @Nullable String condition,
            boolean caseSensitive) {
        if (condition == null) {
            return false;
        }
        if (!(value instanceof Boolean)) {
            return false;
        }
        Boolean booleanValue = (Boolean) value;

        // First fast matching
        String caseSensitiveCondition = caseSensitive ? condition : condition.toLowerCase();
        if (conditionType == ArtifactFilterFieldConditionType.EQUALS
                && ("true".equals(caseSensitiveCondition) || "false".equals(caseSensitiveCondition))) {
            // The condition is boolean
            if (booleanValue.toString().equals(caseSensitiveCondition)) {
                // Successful equality matching
                return true;
            }
        }

        String textValue = booleanValue.toString();

        switch (conditionType) {
            case EQUALS:
                // The regexes are always case-insensitive, whatever caseSensitive says, so a
                // case-sensitive EQUALS "True" still matches true here.
                return Pattern.compile("^" + Pattern.quote(condition) + "$", Pattern.CASE_INSENSITIVE).matcher(textValue).matches();
            case CONTAINS:
                // matches() needs the whole text to match the pattern, so a partial condition such
                // as "tr" does not match true under any condition type.
                return Pattern.compile(Pattern.quote(condition), Pattern.CASE_INSENSITIVE).matcher(textValue).matches();
            case START_WITH:
                return Pattern.compile("^" + Pattern.quote(condition), Pattern.CASE_INSENSITIVE).matcher(textValue).matches();
            case END_WITH:
                return Pattern.compile(Pattern.quote(condition) + "$", Pattern.CASE_INSENSITIVE).matcher(textValue).matches();
            default:
                throw new ValidationException("Unhandled filter type " + conditionType);
        }
    }

    /**
     * Name and id filters carry a TextConditionType, and this maps its four constants. Any other
     * constant throws ValidationException.
     */
    private ArtifactFilterFieldConditionType mapToArtifactFilterFieldConditionType(TextConditionType textConditionType) {
        switch (textConditionType) {
            case EQUALS:
                return ArtifactFilterFieldConditionType.EQUALS;
            case CONTAINS:
                return ArtifactFilterFieldConditionType.CONTAINS;
            case START_WITH:
                return ArtifactFilterFieldConditionType.START_WITH;
            case END_WITH:
                return ArtifactFilterFieldConditionType.END_WITH;
            default:
                throw new ValidationException("Unhandled filter type " + textConditionType);
        }
    }
}
