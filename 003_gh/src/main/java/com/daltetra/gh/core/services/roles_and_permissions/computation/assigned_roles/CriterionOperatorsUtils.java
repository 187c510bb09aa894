/*
 * Evaluates one field-value criterion against an existing artifact, with one public static check
 * per operator: equals, not equals, in, not in, contains, not contains, is empty and is not empty.
 * Every check first resolves the criterion's field id to a definition in the artifact's blueprint
 * version and answers false when none is found. It then reads the raw value from the artifact's
 * fields map. The equality and membership checks coerce the criterion's JSON value to the field's
 * type and compare Gson JSON elements. The contains and emptiness checks instead build a local
 * visitor that branches on the definition's kind and on the value's shape, leaving its flag false
 * for any combination it does not handle.
 */
package com.daltetra.gh.core.services.roles_and_permissions.computation.assigned_roles;

import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.gh.core.models.enriched.EnrichedArtifact;
import com.daltetra.gh.core.models.fields.FieldType;
import com.daltetra.gh.core.models.fields.definitions.FieldDefinition;
import com.daltetra.gh.core.models.fields.definitions.types.text.TextFieldDefinition;
import com.daltetra.gh.core.models.roles.assignments.criteria.ArtifactExistingFieldValueCriterion;
import com.daltetra.gh.core.visitors.HierarchicalFieldDefinitionVisitor;
import com.daltetra.gh.core.visitors.IFieldValueVisitor;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonPrimitive;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import javax.annotation.Nullable;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class CriterionOperatorsUtils {

    /**
     * True when the coerced criterion value equals the JSON form of the field value. Coercion
     * comes first so that, for a NUMBER field, a criterion given as the string "3" becomes the
     * number 3.0 and is compared as a number instead of as a string. A field missing from the
     * blueprint version yields false before any comparison.
     */
    public static boolean doFieldValueRuleEqualsOperatorComply(
            ArtifactExistingFieldValueCriterion artifactExistingFieldValueCriterion,
            EnrichedArtifact enrichedArtifact) {
        FieldDefinition fieldDefinition = getFieldDefinitionOrNull(artifactExistingFieldValueCriterion, enrichedArtifact);
        if (fieldDefinition == null) {
            return false;
        }
        Object fieldValue = getFieldValue(artifactExistingFieldValueCriterion, enrichedArtifact);
        JsonElement coercedCriterionValue = coerceCriterionValueToFieldType(fieldDefinition.fieldType,
                artifactExistingFieldValueCriterion.value);
        return Objects.equals(coercedCriterionValue, JSON.toJsonElement(fieldValue));
    }


    /**
     * Negation of the equals comparison, except that a criterion on a field missing from the
     * blueprint version also yields false, so such a criterion fails both equals and not-equals.
     */
    public static boolean doFieldValueRuleNotEqualsOperatorComply(
            ArtifactExistingFieldValueCriterion artifactExistingFieldValueCriterion,
            EnrichedArtifact enrichedArtifact) {
        FieldDefinition fieldDefinition = getFieldDefinitionOrNull(artifactExistingFieldValueCriterion, enrichedArtifact);
        if (fieldDefinition == null) {
            return false;
        }
        Object fieldValue = getFieldValue(artifactExistingFieldValueCriterion, enrichedArtifact);
        JsonElement coercedCriterionValue = coerceCriterionValueToFieldType(fieldDefinition.fieldType,
                artifactExistingFieldValueCriterion.value);
        return !Objects.equals(coercedCriterionValue, JSON.toJsonElement(fieldValue));
    }


    /**
     * The criterion value must coerce to a non-empty JSON array; a scalar or an empty array yields
     * false. Each array element is coerced to the field type, so for a BOOLEAN field ["TRUE",
     * "no"] becomes [true, "no"], and the check passes when any element equals the JSON form of
     * the field value.
     */
    public static boolean doFieldValueRuleInOperatorComply(
            ArtifactExistingFieldValueCriterion artifactExistingFieldValueCriterion,
            EnrichedArtifact enrichedArtifact) {
        FieldDefinition fieldDefinition = getFieldDefinitionOrNull(artifactExistingFieldValueCriterion, enrichedArtifact);
        if (fieldDefinition == null) {
            return false;
        }
        Object fieldValue = getFieldValue(artifactExistingFieldValueCriterion, enrichedArtifact);
        JsonElement jsonFieldValue = JSON.toJsonElement(fieldValue);
        JsonElement coercedCriterionValue = coerceCriterionValueToFieldType(fieldDefinition.fieldType,
                artifactExistingFieldValueCriterion.value);
        if (!coercedCriterionValue.isJsonArray()) {
            return false;
        }
        JsonArray providedList = coercedCriterionValue.getAsJsonArray();
        if (providedList.size() == 0) {
            return false;
        }
        // Matching uses Gson JsonElement equality element by element, and anyMatch stops at the
        // first hit.
        return StreamSupport.stream(providedList.spliterator(), false).anyMatch((providedElement) -> Objects.equals(providedElement, jsonFieldValue));
    }


    /**
     * Shares the preconditions of the in check, so a non-array or empty criterion value yields
     * false instead of true; only for a non-empty list is the result the negation of membership.
     */
    public static boolean doFieldValueRuleNotInOperatorComply(
            ArtifactExistingFieldValueCriterion artifactExistingFieldValueCriterion,
            EnrichedArtifact enrichedArtifact) {
        FieldDefinition fieldDefinition = getFieldDefinitionOrNull(artifactExistingFieldValueCriterion, enrichedArtifact);
        if (fieldDefinition == null) {
            return false;
        }
        Object fieldValue = getFieldValue(artifactExistingFieldValueCriterion, enrichedArtifact);
        JsonElement jsonFieldValue = JSON.toJsonElement(fieldValue);
        JsonElement coercedCriterionValue = coerceCriterionValueToFieldType(fieldDefinition.fieldType,
                artifactExistingFieldValueCriterion.value);
        if (!coercedCriterionValue.isJsonArray()) {
            return false;
        }
        JsonArray providedList = coercedCriterionValue.getAsJsonArray();
        if (providedList.size() == 0) {
            return false;
        }
        boolean in = StreamSupport.stream(providedList.spliterator(), false).anyMatch((providedElement) -> Objects.equals(providedElement, jsonFieldValue));
        return !in;
    }


    /**
     * The outcome depends on the definition's kind, chosen through accept. For a text definition,
     * the field's string must contain the criterion string as a case-sensitive substring. For any
     * other definition, a list value must hold an item whose JSON form equals the whole coerced
     * criterion value. Example: text "release-2" complies with criterion "se-2" but not with "SE".
     */
    public static boolean doFieldValueRuleContainsOperatorComply(
            ArtifactExistingFieldValueCriterion artifactExistingFieldValueCriterion,
            EnrichedArtifact enrichedArtifact) {
        FieldDefinition fieldDefinition = getFieldDefinitionOrNull(artifactExistingFieldValueCriterion, enrichedArtifact);
        if (fieldDefinition == null) {
            return false;
        }
        Object fieldValue = getFieldValue(artifactExistingFieldValueCriterion, enrichedArtifact);
        JsonElement coercedCriterionValue = coerceCriterionValueToFieldType(fieldDefinition.fieldType,
                artifactExistingFieldValueCriterion.value);

        // Local class, so its visits can read the effectively final fieldValue and
        // coercedCriterionValue; comply starts false and changes only if one of the callbacks
        // below actually runs.
        class ComplyChecker extends HierarchicalFieldDefinitionVisitor {
            public boolean comply = false;

            @Override
            public void visit(FieldDefinition fieldDefinition, String fieldId) {
                super.visit(fieldDefinition, fieldId);
                // The superclass visit runs first; this value visitor overrides only the List
                // callback, so a scalar value on a non-text field leaves comply false.
                new IFieldValueVisitor() {
                    @Override
                    public void visit(List<Object> listFieldValue) {
                        comply = listFieldValue.stream().anyMatch((listFieldValueItem) -> Objects.equals(JSON.toJsonElement(listFieldValueItem), coercedCriterionValue));
                    }
                }.visit(fieldValue);
            }

            @Override
            public void visit(TextFieldDefinition fieldDefinition, String fieldId) {
                super.visit(fieldDefinition, fieldId);
                new IFieldValueVisitor() {
                    @Override
                    public void visit(String stringFieldValue) {
                        // Only a non-blank JSON string criterion is searched for. A number,
                        // boolean, array or blank string leaves comply false; without this, an
                        // empty criterion would match every value, since every string contains the
                        // empty string.
                        if (coercedCriterionValue == null
                                || !coercedCriterionValue.isJsonPrimitive()
                                || !coercedCriterionValue.getAsJsonPrimitive().isString()) {
                            return;
                        }
                        String providedStringValue = coercedCriterionValue.getAsJsonPrimitive().getAsString();
                        if (StringUtils.isBlank(providedStringValue)) {
                            return;
                        }
                        // A null or blank field value never complies.
                        comply = StringUtils.isNotBlank(stringFieldValue)
                                && StringUtils.contains(stringFieldValue, providedStringValue);
                    }
                }.visit(fieldValue);
            }
        }

        ComplyChecker visitor = new ComplyChecker();
        // accept dispatches to the visit overload for the definition's concrete type and passes
        // the criterion's field id along.
        fieldDefinition.accept(visitor, artifactExistingFieldValueCriterion.fieldId);
        return visitor.comply;
    }


    /**
     * Mirrors the contains check with the same gating, so not-contains is not simply the negation
     * of contains. For lists, noneMatch makes an empty list comply. For text, a null or blank
     * field value or an unusable criterion still yields false. Example: text "abc" complies with
     * criterion "x", but with criterion "" it fails both contains and not-contains.
     */
    public static boolean doFieldValueRuleNotContainsOperatorComply(
            ArtifactExistingFieldValueCriterion artifactExistingFieldValueCriterion,
            EnrichedArtifact enrichedArtifact) {
        FieldDefinition fieldDefinition = getFieldDefinitionOrNull(artifactExistingFieldValueCriterion, enrichedArtifact);
        if (fieldDefinition == null) {
            return false;
        }
        Object fieldValue = getFieldValue(artifactExistingFieldValueCriterion, enrichedArtifact);
        JsonElement coercedCriterionValue = coerceCriterionValueToFieldType(fieldDefinition.fieldType, artifactExistingFieldValueCriterion.value);

        class ComplyChecker extends HierarchicalFieldDefinitionVisitor {
            public boolean comply = false;

            @Override
            public void visit(FieldDefinition fieldDefinition, String fieldId) {
                super.visit(fieldDefinition, fieldId);
                new IFieldValueVisitor() {
                    @Override
                    public void visit(List<Object> listFieldValue) {
                        comply = listFieldValue.stream().noneMatch((listFieldValueItem) -> Objects.equals(JSON.toJsonElement(listFieldValueItem), coercedCriterionValue));
                    }
                }.visit(fieldValue);
            }

            @Override
            public void visit(TextFieldDefinition fieldDefinition, String fieldId) {
                super.visit(fieldDefinition, fieldId);
                new IFieldValueVisitor() {
                    @Override
                    public void visit(String stringFieldValue) {
                        if (coercedCriterionValue == null
                                || !coercedCriterionValue.isJsonPrimitive()
                                || !coercedCriterionValue.getAsJsonPrimitive().isString()) {
                            return;
                        }
                        String providedStringValue = coercedCriterionValue.getAsJsonPrimitive().getAsString();
                        if (StringUtils.isBlank(providedStringValue)) {
                            return;
                        }
                        comply = StringUtils.isNotBlank(stringFieldValue)
                                && !StringUtils.contains(stringFieldValue, providedStringValue);
                    }
                }.visit(fieldValue);
            }
        }

        ComplyChecker visitor = new ComplyChecker();
        fieldDefinition.accept(visitor, artifactExistingFieldValueCriterion.fieldId);
        return visitor.comply;
    }


    /**
     * An absent or null value counts as empty for any field type, but a field missing from the
     * blueprint version yields false first. A non-null list is empty when it has no items, and
     * non-null text is empty when blank, so "   " is empty. Any other non-null value leaves the
     * flag false.
     */
    public static boolean doFieldValueRuleIsEmptyOperatorComply(
            ArtifactExistingFieldValueCriterion artifactExistingFieldValueCriterion,
            EnrichedArtifact enrichedArtifact) {
        FieldDefinition fieldDefinition = getFieldDefinitionOrNull(artifactExistingFieldValueCriterion, enrichedArtifact);
        if (fieldDefinition == null) {
            return false;
        }
        Object fieldValue = getFieldValue(artifactExistingFieldValueCriterion, enrichedArtifact);
        if (fieldValue == null) {
            return true;
        }

        // A non-null value is checked for emptiness according to the field type

        class ComplyChecker extends HierarchicalFieldDefinitionVisitor {
            public boolean comply = false;

            @Override
            public void visit(FieldDefinition fieldDefinition, String fieldId) {
                super.visit(fieldDefinition, fieldId);
                new IFieldValueVisitor() {
                    @Override
                    public void visit(List<Object> listFieldValue) {
                        comply = CollectionUtils.isEmpty(listFieldValue);
                    }
                }.visit(fieldValue);
            }

            @Override
            public void visit(TextFieldDefinition fieldDefinition, String fieldId) {
                super.visit(fieldDefinition, fieldId);
                new IFieldValueVisitor() {
                    @Override
                    public void visit(String stringFieldValue) {
                        comply = StringUtils.isBlank(stringFieldValue);
                    }
                }.visit(fieldValue);
            }
        }

        ComplyChecker visitor = new ComplyChecker();
        fieldDefinition.accept(visitor, artifactExistingFieldValueCriterion.fieldId);
        return visitor.comply;
    }


    /**
     * Negation of the empty check only for values the visitor handles. Null or a missing
     * definition gives false, a list needs at least one item, and text needs a non-whitespace
     * character. Any other non-null value also gives false, so a number on a non-text field is
     * neither empty nor not empty.
     */
    public static boolean doFieldValueRuleIsNotEmptyOperatorComply(
            ArtifactExistingFieldValueCriterion artifactExistingFieldValueCriterion,
            EnrichedArtifact enrichedArtifact) {
        FieldDefinition fieldDefinition = getFieldDefinitionOrNull(artifactExistingFieldValueCriterion, enrichedArtifact);
        if (fieldDefinition == null) {
            return false;
        }
        Object fieldValue = getFieldValue(artifactExistingFieldValueCriterion, enrichedArtifact);
        if (fieldValue == null) {
            return false;
        }

        // A non-null value is checked for emptiness according to the field type

        class ComplyChecker extends HierarchicalFieldDefinitionVisitor {
            public boolean comply = false;

            @Override
            public void visit(FieldDefinition fieldDefinition, String fieldId) {
                super.visit(fieldDefinition, fieldId);
                new IFieldValueVisitor() {
                    @Override
                    public void visit(List<Object> listFieldValue) {
                        comply = CollectionUtils.isNotEmpty(listFieldValue);
                    }
                }.visit(fieldValue);
            }

            @Override
            public void visit(TextFieldDefinition fieldDefinition, String fieldId) {
                super.visit(fieldDefinition, fieldId);
                new IFieldValueVisitor() {
                    @Override
                    public void visit(String stringFieldValue) {
                        comply = StringUtils.isNotBlank(stringFieldValue);
                    }
                }.visit(fieldValue);
            }
        }

        ComplyChecker visitor = new ComplyChecker();
        fieldDefinition.accept(visitor, artifactExistingFieldValueCriterion.fieldId);
        return visitor.comply;
    }

    /**
     * Rewrites a criterion value so it compares with field values of the given type. Null becomes
     * JsonNull, arrays are rebuilt with each element coerced recursively, and objects pass through
     * unchanged. For a BOOLEAN field, a non-boolean primitive equal to "true" or "false" in any
     * case becomes a boolean, and other text falls through to the final return unchanged. For a
     * NUMBER field, a non-number primitive is parsed as a double, so "12" becomes 12.0, while
     * "abc" fails to parse and is returned as is.
     */
    private static JsonElement coerceCriterionValueToFieldType(final FieldType fieldType,
                                                               @Nullable final JsonElement jsonElement) {
        if (jsonElement == null) {
            return JsonNull.INSTANCE;
        }
        if (jsonElement.isJsonPrimitive()) {
            JsonPrimitive jsonPrimitive = jsonElement.getAsJsonPrimitive();
            if (fieldType == FieldType.BOOLEAN && !jsonPrimitive.isBoolean()) {
                String criterionValueAsString = jsonElement.getAsString();
                if ("true".equalsIgnoreCase(criterionValueAsString) // 'true' and 'false' are the only valid values for a Boolean object
                        || "false".equalsIgnoreCase(criterionValueAsString)) {
                    return JSON.toJsonElement("true".equalsIgnoreCase(criterionValueAsString));
                }
            }
            if (fieldType == FieldType.NUMBER && !jsonPrimitive.isNumber()) {
                try {
                    return JSON.toJsonElement(jsonElement.getAsDouble());
                } catch (NumberFormatException nfe) {
                    return jsonElement;
                }
            }
        } else if (jsonElement.isJsonArray()) {
            List<JsonElement> elements = StreamSupport.stream(jsonElement.getAsJsonArray().spliterator(), false)
                    .map((JsonElement element) -> coerceCriterionValueToFieldType(fieldType, element))
                    .collect(Collectors.toList());
            return JSON.toJsonArray(elements);
        }
        return jsonElement;
    }


    /**
     * @return <code>null</code> if the criterion has no field id or the field does not match blueprint version
     */
    @Nullable
    private static FieldDefinition getFieldDefinitionOrNull(
            ArtifactExistingFieldValueCriterion artifactExistingFieldValueCriterion,
            EnrichedArtifact enrichedArtifact) {
        if (StringUtils.isBlank(artifactExistingFieldValueCriterion.fieldId)) {
            return null;
        }
        // The map lookup gives null when the id is absent from this blueprint version, and every
        // operator treats that as non-compliance.
        return enrichedArtifact.blueprintVersion.fieldDefinitions.get(artifactExistingFieldValueCriterion.fieldId);
    }

    @Nullable
    private static Object getFieldValue(
            ArtifactExistingFieldValueCriterion artifactExistingFieldValueCriterion,
            EnrichedArtifact enrichedArtifact) {
        // Null both when the field is absent from the artifact and when it is stored as null; the
        // emptiness operators treat the two cases alike.
        return enrichedArtifact.artifact.fields.get(artifactExistingFieldValueCriterion.fieldId);
    }


    private static final DKULogger logger = DKULogger.getLogger("gh.services.blueprint-role-assignments-operators");
}
