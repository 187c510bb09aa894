/*
 * Decides whether an artifact satisfies one field-value role-assignment criterion, with one public
 * static method per operator: equals, not equals, in, not in, contains, not contains, is empty and
 * is not empty. Each method first resolves the criterion's field definition from the artifact's
 * blueprint version and returns false when none is found, then reads the raw value from the
 * artifact's own fields. The equality and membership operators compare JSON trees after coercing
 * the criterion value to the field type. The contains and emptiness operators build a local
 * visitor whose callbacks pick text or list logic and record the outcome in its comply flag. No
 * state is shared between calls.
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
     * The result is true only when the coerced criterion JSON equals the JSON form of the whole
     * stored value, so a list field matches only an identical list. For example, with a NUMBER
     * field holding 3 and a criterion of the string "3", coercion turns the criterion into 3.0
     * before the comparison.
     */
    public static boolean doFieldValueRuleEqualsOperatorComply(ArtifactExistingFieldValueCriterion artifactExistingFieldValueCriterion,
                                                               EnrichedArtifact enrichedArtifact) {
        FieldDefinition fieldDefinition = getFieldDefinitionOrNull(artifactExistingFieldValueCriterion, enrichedArtifact);
        if (fieldDefinition == null) {
            return false;
        }
        // note: in case of list field values, we strictly compare all list entries to ensure that the criterion value matches exactly the field value
        Object fieldValue = getFieldValue(artifactExistingFieldValueCriterion, enrichedArtifact);
        // We have to coerce to the field type, or GSON might use a different default numerical type like 0 == 0.0 which will be false when we use Objects.equals
        JsonElement criterionValue = coerceCriterionValueToFieldType(fieldDefinition.fieldType, artifactExistingFieldValueCriterion.value);
        return Objects.equals(criterionValue, JSON.toJsonElement(fieldValue));
    }

    /**
     * This is the negation of the equals check, except that a missing or blank field id makes both
     * operators return false.
     */
    public static boolean doFieldValueRuleNotEqualsOperatorComply(ArtifactExistingFieldValueCriterion artifactExistingFieldValueCriterion,
                                                                  EnrichedArtifact enrichedArtifact) {
        FieldDefinition fieldDefinition = getFieldDefinitionOrNull(artifactExistingFieldValueCriterion, enrichedArtifact);
        if (fieldDefinition == null) {
            return false;
        }
        // note: in case of list field values, we strictly compare all list entries to ensure that the criterion value matches exactly the field value
        Object fieldValue = getFieldValue(artifactExistingFieldValueCriterion, enrichedArtifact);
        // We have to coerce to the field type, or GSON might use a different default numerical type like 0 == 0.0 which will be false when we use Objects.equals
        JsonElement criterionValue = coerceCriterionValueToFieldType(fieldDefinition.fieldType, artifactExistingFieldValueCriterion.value);
        return !Objects.equals(criterionValue, JSON.toJsonElement(fieldValue));
    }

    /**
     * The criterion must be a JSON array, and the whole field value is compared with each of its
     * entries. For example, with the criterion ["a","b"], a field value of "b" complies and a
     * value of "c" does not.
     */
    public static boolean doFieldValueRuleInOperatorComply(ArtifactExistingFieldValueCriterion artifactExistingFieldValueCriterion,
                                                            EnrichedArtifact enrichedArtifact) {
        FieldDefinition fieldDefinition = getFieldDefinitionOrNull(artifactExistingFieldValueCriterion, enrichedArtifact);
        if (fieldDefinition == null) {
            return false;
        }
        // note: in case of list field values, we strictly compare all list entries to ensure that the criterion value matches exactly the field value
        Object fieldValue = getFieldValue(artifactExistingFieldValueCriterion, enrichedArtifact);
        JsonElement jsonFieldValue = JSON.toJsonElement(fieldValue);
        // We have to coerce to the field type, or GSON might use a different default numerical type like 0 == 0.0
        JsonElement criterionValue = coerceCriterionValueToFieldType(fieldDefinition.fieldType, artifactExistingFieldValueCriterion.value);
        // A single scalar criterion is never treated as a one-item list, so it fails here.
        if (!criterionValue.isJsonArray()) {
            return false;
        }
        JsonArray providedList = criterionValue.getAsJsonArray();
        // An empty array fails before the stream is checked.
        return providedList.size() != 0 && StreamSupport.stream(providedList.spliterator(), false).anyMatch(item -> Objects.equals(item, jsonFieldValue));
    }

    /**
     * This is the negation of the in check only for non-empty arrays: a non-array criterion or an
     * empty array gives false for both in and not in.
     */
    public static boolean doFieldValueRuleNotInOperatorComply(ArtifactExistingFieldValueCriterion artifactExistingFieldValueCriterion,
                                                      EnrichedArtifact enrichedArtifact) {
        FieldDefinition fieldDefinition = getFieldDefinitionOrNull(artifactExistingFieldValueCriterion, enrichedArtifact);
        if (fieldDefinition == null) {
            return false;
        }
        // note: in case of list field values, we strictly compare all list entries to ensure that the criterion value matches exactly the field value
        Object fieldValue = getFieldValue(artifactExistingFieldValueCriterion, enrichedArtifact);
        JsonElement jsonFieldValue = JSON.toJsonElement(fieldValue);
        // We have to coerce to the field type, or GSON might use a different default numerical type like 0 == 0.0
        JsonElement criterionValue = coerceCriterionValueToFieldType(fieldDefinition.fieldType, artifactExistingFieldValueCriterion.value);
        if (!criterionValue.isJsonArray()) {
            return false;
        }
        JsonArray providedList = criterionValue.getAsJsonArray();
        return providedList.size() != 0 && !StreamSupport.stream(providedList.spliterator(), false).anyMatch(item -> Objects.equals(item, jsonFieldValue));
    }

    /**
     * A local visitor is dispatched on the field definition so that text fields use substring
     * matching and list values use membership. Any other combination of field type and value
     * leaves comply false.
     */
    public static boolean doFieldValueRuleContainsOperatorComply(ArtifactExistingFieldValueCriterion artifactExistingFieldValueCriterion,
                                                          EnrichedArtifact enrichedArtifact) {
        FieldDefinition fieldDefinition = getFieldDefinitionOrNull(artifactExistingFieldValueCriterion, enrichedArtifact);
        if (fieldDefinition == null) {
            return false;
        }
        Object fieldValue = getFieldValue(artifactExistingFieldValueCriterion, enrichedArtifact);
        // We have to coerce to the field type, or GSON might use a different default numerical type like 0 == 0.0
        JsonElement criterionValue = coerceCriterionValueToFieldType(fieldDefinition.fieldType, artifactExistingFieldValueCriterion.value);
        // handle text and list of values
        class ComplyChecker extends HierarchicalFieldDefinitionVisitor {
            /**
             * The flag starts false and is set only by the value callbacks below, so a value shape
             * with no overridden callback yields false.
             */
            public boolean comply = false;

            @Override
            public void visit(FieldDefinition fieldDefinition, String fieldId) {
                super.visit(fieldDefinition, fieldId);
                // For a list value, the result is true when any entry's JSON equals the coerced
                // criterion. For example, the list ["x","y"] with the criterion "y" complies.
                new IFieldValueVisitor() {
                    @Override
                    public void visit(List<Object> listFieldValue) {
                        // note: in case of list field values, any list entry must match exactly the criterion value
                        comply = listFieldValue.stream().anyMatch(o -> Objects.equals(JSON.toJsonElement(o), criterionValue));
                    }
                }.visit(fieldValue);
            }

            @Override
            public void visit(TextFieldDefinition fieldDefinition, String fieldId) {
                super.visit(fieldDefinition, fieldId);
                new IFieldValueVisitor() {
                    @Override
                    public void visit(String stringFieldValue) {
                        // Only a JSON string criterion is used for a text field. Numbers,
                        // booleans, arrays and null leave comply false.
                        if (criterionValue == null || !criterionValue.isJsonPrimitive() || !criterionValue.getAsJsonPrimitive().isString()) {
                            return;
                        }
                        String providedStringValue = criterionValue.getAsJsonPrimitive().getAsString();
                        if (StringUtils.isBlank(providedStringValue)) {  // terminate if empty provided string value
                            return;
                        }
                        // Matching is case-sensitive. For example, "release-notes" contains
                        // "notes" and complies, but it does not contain "Notes".
                        comply = StringUtils.isNotBlank(stringFieldValue) && StringUtils.contains(stringFieldValue, providedStringValue);
                    }
                }.visit(fieldValue);
            }
        }
        ComplyChecker visitor = new ComplyChecker();
        // The definition chooses which visit overload runs, and the field id is passed on to the
        // visitor.
        fieldDefinition.accept(visitor, artifactExistingFieldValueCriterion.fieldId);
        return visitor.comply;
    }

    /**
     * For lists, this mirrors contains. For text, it negates only the substring test, so a blank
     * criterion or a blank field value gives false for both contains and not contains.
     */
    public static boolean doFieldValueRuleNotContainsOperatorComply(ArtifactExistingFieldValueCriterion artifactExistingFieldValueCriterion,
                                                             EnrichedArtifact enrichedArtifact) {
        FieldDefinition fieldDefinition = getFieldDefinitionOrNull(artifactExistingFieldValueCriterion, enrichedArtifact);
        if (fieldDefinition == null) {
            return false;
        }
        Object fieldValue = getFieldValue(artifactExistingFieldValueCriterion, enrichedArtifact);
        // We have to coerce to the field type, or GSON might use a different default numerical type like 0 == 0.0
        JsonElement criterionValue = coerceCriterionValueToFieldType(fieldDefinition.fieldType, artifactExistingFieldValueCriterion.value);
        // handle text and list of values
        class ComplyChecker extends HierarchicalFieldDefinitionVisitor {
            public boolean comply = false;

            @Override
            public void visit(FieldDefinition fieldDefinition, String fieldId) {
                super.visit(fieldDefinition, fieldId);
                // noneMatch is true on an empty list, so an artifact whose list field has no
                // entries complies.
                new IFieldValueVisitor() {
                    @Override
                    public void visit(List<Object> listFieldValue) {
                        // note: in case of list field values, no list entry may match exactly the criterion value
                        comply = listFieldValue.stream().noneMatch(o -> Objects.equals(JSON.toJsonElement(o), criterionValue));
                    }
                }.visit(fieldValue);
            }

            @Override
            public void visit(TextFieldDefinition fieldDefinition, String fieldId) {
                super.visit(fieldDefinition, fieldId);
                new IFieldValueVisitor() {
                    @Override
                    public void visit(String stringFieldValue) {
                        if (criterionValue == null || !criterionValue.isJsonPrimitive() || !criterionValue.getAsJsonPrimitive().isString()) {
                            return;
                        }
                        String providedStringValue = criterionValue.getAsJsonPrimitive().getAsString();
                        if (StringUtils.isBlank(providedStringValue)) {  // terminate if empty provided string value
                            return;
                        }
                        // A blank field value gives false here, although it does not contain the
                        // criterion.
                        comply = StringUtils.isNotBlank(stringFieldValue) && !StringUtils.contains(stringFieldValue, providedStringValue);
                    }
                }.visit(fieldValue);
            }
        }
        ComplyChecker visitor = new ComplyChecker();
        fieldDefinition.accept(visitor, artifactExistingFieldValueCriterion.fieldId);
        return visitor.comply;
    }

    /**
     * The criterion value is ignored. An absent or null field value complies as soon as the field
     * definition exists.
     */
    public static boolean doFieldValueRuleIsEmptyOperatorComply(ArtifactExistingFieldValueCriterion artifactExistingFieldValueCriterion,
                                                         EnrichedArtifact enrichedArtifact) {
        FieldDefinition fieldDefinition = getFieldDefinitionOrNull(artifactExistingFieldValueCriterion, enrichedArtifact);
        if (fieldDefinition == null) {
            return false;
        }
        Object fieldValue = getFieldValue(artifactExistingFieldValueCriterion, enrichedArtifact);
        if (fieldValue == null) {
            return true;
        }
        // handle text and list of values
        class ComplyChecker extends HierarchicalFieldDefinitionVisitor {
            public boolean comply = false;

            @Override
            public void visit(FieldDefinition fieldDefinition, String fieldId) {
                super.visit(fieldDefinition, fieldId);
                new IFieldValueVisitor() {
                    @Override
                    public void visit(List<Object> listFieldValue) {
                        // CollectionUtils treats a null list as empty.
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
                        // Whitespace-only text counts as empty.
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
     * This is not the exact complement of is empty. A missing definition gives false for both, and
     * so does a non-null value that is neither a list nor text.
     */
    public static boolean doFieldValueRuleIsNotEmptyOperatorComply(ArtifactExistingFieldValueCriterion artifactExistingFieldValueCriterion,
                                                            EnrichedArtifact enrichedArtifact) {
        FieldDefinition fieldDefinition = getFieldDefinitionOrNull(artifactExistingFieldValueCriterion, enrichedArtifact);
        if (fieldDefinition == null) {
            return false;
        }
        Object fieldValue = getFieldValue(artifactExistingFieldValueCriterion, enrichedArtifact);
        if (fieldValue == null) {
            return false;
        }
        // handle text and list of values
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

    // Required for things like boolean "false" in UI will be boolean false in field definition
    private static JsonElement coerceCriterionValueToFieldType(FieldType fieldType, @Nullable JsonElement jsonElement) {
        // A null criterion becomes JsonNull so that callers can call methods on the result without
        // a null check.
        if (jsonElement == null) {
            return JsonNull.INSTANCE;
        }
        if (jsonElement.isJsonPrimitive()) {
            JsonPrimitive jsonPrimitive = jsonElement.getAsJsonPrimitive();
            // A BOOLEAN field accepts the strings "true" and "false" in any case. For example,
            // "TRUE" becomes the boolean true, while "yes" passes through unchanged and then fails
            // to match.
            if (fieldType == FieldType.BOOLEAN && !jsonPrimitive.isBoolean()) {
                String criterionValueAsString = jsonElement.getAsString();
                if ("true".equalsIgnoreCase(criterionValueAsString) || "false".equalsIgnoreCase(criterionValueAsString)) {
                    return JSON.toJsonElement("true".equalsIgnoreCase(criterionValueAsString));
                }
            }
            if (fieldType == FieldType.NUMBER && !jsonPrimitive.isNumber()) {
                try {
                    // For a NUMBER field, a string such as "42" becomes the double 42.0. A
                    // non-numeric string or a boolean throws NumberFormatException and is returned
                    // as it was.
                    return JSON.toJsonElement(jsonElement.getAsDouble());
                } catch (NumberFormatException e) {
                    return jsonElement;
                }
            }
        } else if (jsonElement.isJsonArray()) {
            // Arrays are coerced entry by entry with the same field type, which is what lets the
            // in and not in operators compare each entry with a typed field value.
            List<JsonElement> elements = (List<JsonElement>) StreamSupport.stream(jsonElement.getAsJsonArray().spliterator(), false).map(e -> coerceCriterionValueToFieldType(fieldType, e)).collect(Collectors.toList());
            return JSON.toJsonArray(elements);
        }
        return jsonElement;
    }

    /**
     * This returns null for a blank field id, or when the blueprint version defines no field under
     * that id. Every operator treats null as non-compliance.
     */
    @Nullable
    private static FieldDefinition getFieldDefinitionOrNull(ArtifactExistingFieldValueCriterion artifactExistingFieldValueCriterion,
                                                            EnrichedArtifact enrichedArtifact) {
        if (StringUtils.isBlank(artifactExistingFieldValueCriterion.fieldId)) {  // the fieldId can be blank
            return null;
        }
        return enrichedArtifact.blueprintVersion.fieldDefinitions.get(artifactExistingFieldValueCriterion.fieldId);
    }

    /**
     * Callers reach this only after a definition was found. The value may still be null when the
     * artifact has no entry for the field.
     */
    @Nullable
    private static Object getFieldValue(ArtifactExistingFieldValueCriterion artifactExistingFieldValueCriterion,
                                        EnrichedArtifact enrichedArtifact) {
        return enrichedArtifact.artifact.fields.get(artifactExistingFieldValueCriterion.fieldId);
    }

    private static final DKULogger logger = DKULogger.getLogger("gh.services.blueprint-role-assignments-operators");
}
