/*
 * Tests one field of one artifact against a tree of field conditions and stores the outcome in
 * fieldMatches. The constructor looks up the field's definition in the artifact's blueprint
 * version and wraps the stored value as a list, so single and multi-valued fields go through the
 * same code. Each leaf visit first checks that the definition exists and has the matching type. It
 * then sets true when any element, after optional negation, satisfies the condition. And/Or nodes
 * create a fresh visitor on the same field for each child and combine the children's results,
 * while reference conditions load the referenced artifacts and test them with a nested artifact
 * visitor.
 */
package com.daltetra.gh.core.models.search;

import com.daltetra.dip.utils.DKULogger;
import com.daltetra.gh.core.models.enriched.EnrichedArtifact;
import com.daltetra.gh.core.models.enriched.EnrichedArtifactWithoutPermissions;
import com.daltetra.gh.core.models.fields.FieldType;
import com.daltetra.gh.core.models.fields.definitions.FieldDefinition;
import com.daltetra.gh.core.models.search.field_condition_types.BooleanConditionType;
import com.daltetra.gh.core.services.artifacts.IArtifactsDataService;
import com.daltetra.gh.core.services.artifacts.context.EnrichedArtifactContext;
import com.daltetra.gh.core.services.validation.errors.ValidationException;
import com.daltetra.gh.core.utils.DateUtils;
import com.daltetra.gh.core.utils.Either;

import java.io.IOException;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.function.BiPredicate;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;

/**
 * Untangles the decoded tree created from a FieldLogic respecting the hierarchy within
 */
public class ArtifactFilterArtifactFieldLogicVisitor implements ArtifactFilter.IArtifactFilterVisitor {

    private static final DKULogger logger = DKULogger.getLogger("gh.core.models.search.artifact_field_logic_visitor");

    private final IArtifactsDataService artifactsDataService;
    private final EnrichedArtifactWithoutPermissions enrichedArtifact;
    private final String fieldId;
    @Nullable
    private final FieldDefinition fieldDefinition;
    /**
     * Never null: a List value is used as it is, and anything else becomes a one-element list,
     * including a missing value, which gives a list holding null.
     */
    private final List<Object> fieldValueAsList;
    /**
     * A parent And/Or visitor treats a null here as false, so a child on a missing or mistyped
     * field never counts as a match there.
     */
    @Nullable
    protected Boolean fieldMatches; // null if the field does not exist on the artifact or has another type


    public ArtifactFilterArtifactFieldLogicVisitor(final EnrichedArtifactWithoutPermissions enrichedArtifact, final String fieldId, final IArtifactsDataService artifactsDataService) {
        this.enrichedArtifact = enrichedArtifact;
        this.fieldId = fieldId;
        this.artifactsDataService = artifactsDataService;

        // If the blueprint lacks the field, fieldValue stays null and every leaf visit returns
        // early on the null definition.
        this.fieldDefinition = enrichedArtifact.blueprintVersion.fieldDefinitions.get(fieldId);
        Object fieldValue = null;
        if (this.fieldDefinition != null) {
            fieldValue = enrichedArtifact.artifact.fields.get(fieldId);
        }
        // The cast is unchecked, so elements may be of any runtime type; each visit filters by the
        // type it expects, which also drops nulls.
        this.fieldValueAsList = fieldValue instanceof List ? (List<Object>) fieldValue : Collections.singletonList(fieldValue);
    }

    /**
     * Returning false leaves nested logics to the And/Or and reference visits, which build their
     * own visitors.
     */
    @Override
    public boolean shouldVisitChildren() {
        // Manual visiting of children, not to be done automatically
        return false;
    }

    /**
     * Negation is applied to each element before aggregation, not to the aggregate. For example,
     * values [1.0, 5.0] with a negated EQUALS 1.0 map to [false, true], and the field matches.
     */
    private Stream<Boolean> handleNegation(final Stream<Boolean> fieldValueListMatchesWithoutNegation, final FieldLogic fieldLogic) {
        return fieldValueListMatchesWithoutNegation.map(match -> {
            if (fieldLogic.negateCondition) {
                return !match;
            } else {
                return match;
            }
        });
    }

    /**
     * On an empty stream anyMatch gives false whether or not the logic is negated, so a field with
     * no values of the expected type never matches.
     */
    private boolean handleNegationAnyMatch(final Stream<Boolean> fieldValueListMatchWithoutNegation, final FieldLogic fieldLogic) {
        return handleNegation(fieldValueListMatchWithoutNegation, fieldLogic).anyMatch(match -> match);
    }
    /**
     * On an empty stream allMatch gives true whether or not the logic is negated, so an And with
     * no child logics always matches.
     */
    private boolean handleNegationAllMatch(final Stream<Boolean> fieldValueListMatchWithoutNegation, final FieldLogic fieldLogic) {
        return handleNegation(fieldValueListMatchWithoutNegation, fieldLogic).allMatch(match -> match);
    }

    @Override
    public void visit(final FieldLogic.TextFieldLogic textFieldLogic) {
        if (fieldDefinition == null || fieldDefinition.fieldType != FieldType.TEXT) {
            // Field not here or not same type, property check does not happen
            this.fieldMatches = null;
            return;
        }
        this.fieldMatches = handleNegationAnyMatch(fieldValueAsList.stream()
                .filter(String.class::isInstance)
                .map(val -> (String)val)
                .map(val -> textMatchesTextFieldLogic(val, textFieldLogic)),
                textFieldLogic);
    }

    @Override
    public void visit(final FieldLogic.NumberFieldLogic numberFieldLogic) {
        if (fieldDefinition == null || fieldDefinition.fieldType != FieldType.NUMBER) {
            // Field not here or not same type, property check does not happen
            this.fieldMatches = null;
            return;
        }
        // Only Double elements are tested, so numeric values held as another boxed type are
        // skipped. For example, a value of 5.0 with GREATER_THAN 3 gives true.
        this.fieldMatches = handleNegationAnyMatch(fieldValueAsList.stream()
                .filter(Double.class::isInstance)
                .map(val -> (Double)val)
                .map(val -> switch(numberFieldLogic.conditionType) {
                    case EQUALS -> val.equals(numberFieldLogic.condition);
                    case UNEQUALS -> !val.equals(numberFieldLogic.condition);
                    case GREATER_THAN -> val > numberFieldLogic.condition;
                    case GREATER_OR_EQUAL -> val >= numberFieldLogic.condition;
                    case LESS_THAN -> val < numberFieldLogic.condition;
                    case LESS_OR_EQUAL -> val <= numberFieldLogic.condition;
                    // Condition types not listed above raise a ValidationException while the
                    // stream is consumed.
                    default -> throw new ValidationException("Unhandled filter type " + numberFieldLogic.conditionType);
                }),
                numberFieldLogic);
    }

    @Override
    public void visit(final FieldLogic.CategoryFieldLogic categoryFieldLogic) {
        if (fieldDefinition == null || fieldDefinition.fieldType != FieldType.CATEGORY) {
            // Field not here or not same type, property check does not happen
            this.fieldMatches = null;
            return;
        }
        // An element matches when the condition collection contains it. For example, values ["a",
        // "b"] with condition ["b", "c"] match through "b".
        this.fieldMatches = handleNegationAnyMatch(fieldValueAsList.stream()
                .filter(String.class::isInstance)
                .map(val -> (String)val)
                .map(val -> categoryFieldLogic.condition.contains(val)),
                categoryFieldLogic);
    }

    @Override
    public void visit(final FieldLogic.BooleanFieldLogic booleanFieldLogic) {
        if (fieldDefinition == null || fieldDefinition.fieldType != FieldType.BOOLEAN) {
            // Field not here or not same type, property check does not happen
            this.fieldMatches = null;
            return;
        }
        // Any condition type other than IS_TRUE targets false, and the field matches when any
        // stored Boolean equals the target.
        final Boolean conditionToMatch = booleanFieldLogic.conditionType == BooleanConditionType.IS_TRUE ? Boolean.TRUE : Boolean.FALSE;
        this.fieldMatches = handleNegationAnyMatch(fieldValueAsList.stream()
                .filter(Boolean.class::isInstance)
                .map(val -> (Boolean)val)
                .map(conditionToMatch::equals),
                booleanFieldLogic);
    }

    @Override
    public void visit(final FieldLogic.DateFieldLogic dateFieldLogic) {
        if (fieldDefinition == null || fieldDefinition.fieldType != FieldType.DATE) {
            // Field not here or not same type, property check does not happen
            this.fieldMatches = null;
            return;
        }
        // The condition is validated before it is parsed, and an invalid condition gives null
        // rather than false.
        if (!DateUtils.isValidDateString(dateFieldLogic.condition)) {
            // Condition is not a valid date, no comparison can be made
            this.fieldMatches = null;
            return;
        }
        final Either<OffsetDateTime, LocalDate> parsedDateCondition = DateUtils.parseDate(dateFieldLogic.condition);

        // Stored values that are not valid date strings are skipped, so parseDate only receives
        // strings that passed validation.
        this.fieldMatches = handleNegationAnyMatch(fieldValueAsList.stream()
                .filter(val -> val instanceof String strVal && DateUtils.isValidDateString(strVal))
                .map(val -> DateUtils.parseDate((String) val))
                .map(val -> switch (dateFieldLogic.conditionType) {
                    // testDateFormats returns false when one side carries an offset and the other
                    // is date-only, whatever the condition type.
                    case EQUALS -> testDateFormats(val, parsedDateCondition, OffsetDateTime::isEqual, LocalDate::isEqual);
                    case BEFORE -> testDateFormats(val, parsedDateCondition, OffsetDateTime::isBefore, LocalDate::isBefore);
                    case BEFORE_OR_EQUAL -> testDateFormats(val, parsedDateCondition, ((f, s) -> f.isBefore(s) || f.isEqual(s)), ((f, s) -> f.isBefore(s) || f.isEqual(s)));
                    case AFTER -> testDateFormats(val, parsedDateCondition, OffsetDateTime::isAfter, LocalDate::isAfter);
                    case AFTER_OR_EQUAL -> testDateFormats(val, parsedDateCondition, ((f, s) -> (f.isAfter(s)) || f.isEqual(s)), ((f, s) -> (f.isAfter(s)) || f.isEqual(s)));
                    default -> throw new ValidationException("Unhandled date condition type " + dateFieldLogic.conditionType);
                }),
                dateFieldLogic);
    }


    @Override
    public void visit(final FieldLogic.ReferenceFieldLogic referenceFieldLogic) {
        if (fieldDefinition == null || fieldDefinition.fieldType != FieldType.REFERENCE) {
            // Field not here or not same type, property check does not happen
            this.fieldMatches = null;
            return;
        }
        // Non-string and blank ids are dropped before any lookup.
        final List<String> fieldValueAsArtifactIdsList = fieldValueAsList.stream()
                .filter(String.class::isInstance)
                .map(String.class::cast)
                .filter(StringUtils::isNotBlank).toList();
        // The referenced artifacts are taken from the context cache, the missing ones are retrieved from the backend, then filtered using the artifact filter of the reference
        // if at least one of them matches the filter then we have a match
        final List<EnrichedArtifact> referencedEnrichedArtifacts;
        // Cached artifacts are read from and added through this container, which is closed when
        // the block ends, before the matching below runs.
        try (EnrichedArtifactContext.EnrichedArtifactContextContainer enrichedArtifactContext = EnrichedArtifactContext.attachNewContextOrKeepExistingOne()) {
            // peek logs each id as it is checked, and the ids not yet cached are collected so that
            // they can be fetched in a single search.
            final List<String> missingEnrichedArtifactIdsFromCache = fieldValueAsArtifactIdsList.stream()
                    .peek(artifactId -> logger.debugV("Retrieving artifact '%s' from cache", artifactId))
                    .filter(artifactId -> enrichedArtifactContext.getEnrichedArtifact(artifactId) == null)
                    .toList();
            if (!missingEnrichedArtifactIdsFromCache.isEmpty()) {
                try {
                    // One search over all artifacts, limited by an id filter, fetches the missing
                    // artifacts and adds each result to the context cache.
                    artifactsDataService.searchArtifactsStream(ArtifactSearchSourceConfig.AllArtifactSearchSource.build(), List.of(ArtifactFilter.ArtifactsArtifactFilter.build(missingEnrichedArtifactIdsFromCache)), null, null)
                            .forEach(enrichedArtifactContext::addEnrichedArtifact);
                } catch (final IOException e) {
                    // The IOException is rethrown unchecked, with the missing ids in the message.
                    throw new RuntimeException("Did not properly get artifacts " + missingEnrichedArtifactIdsFromCache, e);
                }
            }
            // Artifacts are read back from the cache in field order, and any id still not found
            // after the search is silently dropped.
            referencedEnrichedArtifacts = fieldValueAsArtifactIdsList.stream()
                    .map(enrichedArtifactContext::getEnrichedArtifact)
                    .filter(Objects::nonNull).toList();
        }

        // Each referenced artifact is tested against the reference's own filter with a nested
        // artifact visitor, and one matching artifact is enough.
        this.fieldMatches = handleNegationAnyMatch(referencedEnrichedArtifacts.stream()
                        .map(ea -> {
                            ArtifactFilterArtifactVisitor subVisitor = new ArtifactFilterArtifactVisitor(ea, artifactsDataService);
                            referenceFieldLogic.artifactFilter.getQueryableArtifactFilter().accept(subVisitor);
                            return subVisitor.artifactMatches;
                        }),
                referenceFieldLogic);
    }

    @Override
    public void visit(final FieldLogic.FieldLogicAnd fieldLogicAnd) {
        // Each child gets a fresh visitor on the same artifact and field, so results never leak
        // between children. Because negation applies to each child's result before allMatch, a
        // negated And matches only when every child fails.
        this.fieldMatches = handleNegationAllMatch(fieldLogicAnd.logics.stream()
                        .map(fieldLogic -> {
                            final ArtifactFilterArtifactFieldLogicVisitor fieldLogicVisitor = new ArtifactFilterArtifactFieldLogicVisitor(enrichedArtifact, fieldId, artifactsDataService);
                            fieldLogic.accept(fieldLogicVisitor);
                            return Boolean.TRUE.equals(fieldLogicVisitor.fieldMatches);
                        }),
                fieldLogicAnd);
    }

    @Override
    public void visit(final FieldLogic.FieldLogicOr fieldLogicOr) {
        // Because negation applies to each child's result before anyMatch, a negated Or matches
        // when at least one child fails, null results included.
        this.fieldMatches = handleNegationAnyMatch(fieldLogicOr.logics.stream()
                        .map(fieldLogic -> {
                            final ArtifactFilterArtifactFieldLogicVisitor fieldLogicVisitor = new ArtifactFilterArtifactFieldLogicVisitor(enrichedArtifact, fieldId, artifactsDataService);
                            fieldLogic.accept(fieldLogicVisitor);
                            return Boolean.TRUE.equals(fieldLogicVisitor.fieldMatches);
                        }),
                fieldLogicOr);
    }

    /**
     * Supports comparing OffsetDateTime and LocalDate dates (only date; does not support time)
     * A temporal will be incompatible with another one if one is a LocalDate and the other an OffsetDateTime
     */
    protected boolean testDateFormats(final Either<OffsetDateTime, LocalDate> itemValue, final Either<OffsetDateTime, LocalDate> conditionValue, final BiPredicate<OffsetDateTime, OffsetDateTime> offsetDateFn, final BiPredicate<LocalDate, LocalDate> localDateFn) {
        // Left holds an OffsetDateTime and right a LocalDate. Only pairs of the same kind are
        // compared, and a mixed pair returns false.
        if (itemValue.isLeft() && conditionValue.isLeft()) {
            return offsetDateFn.test(itemValue.getLeft(), conditionValue.getLeft());
        } if (itemValue.isRight()&& conditionValue.isRight()) {
            return localDateFn.test(itemValue.getRight(), conditionValue.getRight());
        } else {
            return false;
        }
    }

    /**
     * Returns the match for one stored text against the condition, using the condition type and
     * case sensitivity of the logic.
     */
    protected boolean textMatchesTextFieldLogic(final String text, final FieldLogic.TextFieldLogic textFieldLogic) {
        final String condition = textFieldLogic.condition;
        // When either side is null, both null counts as a match and exactly one null as no match.
        if (text == null || condition == null) {
            return text == null && condition == null;
        }
        final boolean caseSensitive = textFieldLogic.caseSensitive;

        return switch(textFieldLogic.conditionType) {
            // When caseSensitive is false, the StringUtils ignore-case variants are used. For
            // example, "Alpha" START_WITH "al" matches only in that case.
            case EQUALS -> caseSensitive ? text.equals(condition) : StringUtils.equalsIgnoreCase(text, condition);
            case CONTAINS -> caseSensitive ? text.contains(condition) : StringUtils.containsIgnoreCase(text, condition);
            case START_WITH -> caseSensitive ? text.startsWith(condition) : StringUtils.startsWithIgnoreCase(text, condition);
            case END_WITH -> caseSensitive ? text.endsWith(condition) : StringUtils.endsWithIgnoreCase(text, condition);
            default -> throw new ValidationException("Unhandled filter type " + textFieldLogic.conditionType);
        };
    }

}
