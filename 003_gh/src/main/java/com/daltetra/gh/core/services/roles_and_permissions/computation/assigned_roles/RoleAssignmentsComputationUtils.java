/*
 * Decides whether role-assignment rules apply to an artifact at different stages and records each
 * decision in an audit. doRuleCriteriaComply ANDs a rule's criteria through a caller-supplied
 * predicate. The per-level checks decide a single criterion given nothing but the criterion, a
 * blueprint version, an existing artifact, or the last known version id of a deleted artifact.
 * Each level answers by criterion kind, writing the compared value into the criterion's audit
 * where one exists; unknown kinds are logged and fail. getInheritArtifactIds separately collects
 * the artifact ids referenced by the fields the blueprint lists for inheritance.
 */
package com.daltetra.gh.core.services.roles_and_permissions.computation.assigned_roles;

import com.daltetra.dip.utils.DKULogger;
import com.daltetra.gh.core.models.blueprints.BlueprintVersionId;
import com.daltetra.gh.core.models.enriched.EnrichedArtifact;
import com.daltetra.gh.core.models.enriched.EnrichedBlueprintVersion;
import com.daltetra.gh.core.models.fields.definitions.FieldDefinition;
import com.daltetra.gh.core.models.fields.definitions.types.reference.ReferenceFieldDefinition;
import com.daltetra.gh.core.models.roles.assignments.RoleAssignmentsRule;
import com.daltetra.gh.core.models.roles.assignments.criteria.ArtifactDeletedCriterion;
import com.daltetra.gh.core.models.roles.assignments.criteria.ArtifactExistingCriterion;
import com.daltetra.gh.core.models.roles.assignments.criteria.ArtifactExistingFieldValueCriterion;
import com.daltetra.gh.core.models.roles.assignments.criteria.ArtifactExistingStatusCriterion;
import com.daltetra.gh.core.models.roles.assignments.criteria.BlueprintVersionIdCriterion;
import com.daltetra.gh.core.models.roles.assignments.criteria.Criterion;
import com.daltetra.gh.core.models.roles.audit.RolesAndPermissionsAudit;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BiPredicate;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class RoleAssignmentsComputationUtils {


    /**
     * For each listed field id, an audit entry is added first, then the field's definition and
     * value are stored in it. Ids come only from reference fields, either a single string value or
     * the string items of a list; other item types are skipped. Example: values ["a", "b", 7] and
     * "a" in two reference fields give {"a", "b"}. The early empty-set returns are immutable,
     * unlike the HashSet built otherwise.
     */
    public static Set<String> getInheritArtifactIds(EnrichedArtifact enrichedArtifact, RolesAndPermissionsAudit.ArtifactsInheritanceLookupAudit artifactsInheritanceLookupAudit) {
        if (enrichedArtifact.blueprintRoleAssignments == null) {
            return Collections.emptySet();
        }
        List<String> fieldIds = enrichedArtifact.blueprintRoleAssignments.inheritArtifactFieldIds;
        if (CollectionUtils.isEmpty(fieldIds)) {
            return Collections.emptySet();
        }
        Set<String> resolvedArtifactIds = new HashSet<>();
        for (String fieldId : fieldIds) {
            RolesAndPermissionsAudit.ArtifactInheritanceLookupFieldAudit fieldAudit = artifactsInheritanceLookupAudit.addArtifactInheritanceLookupFieldAudit(fieldId);
            // The chained assignments record definition and value in the audit even when they are
            // null or not a reference, so the audit also shows fields that resolved nothing.
            FieldDefinition fieldDefinition = fieldAudit.fieldDefinition = enrichedArtifact.blueprintVersion.fieldDefinitions.get(fieldId);
            Object fieldValue = fieldAudit.fieldValue = enrichedArtifact.artifact.fields.get(fieldId);
            Set<String> fieldResolvedArtifactIds = new HashSet<>();
            if (fieldDefinition instanceof ReferenceFieldDefinition && fieldValue != null) {
                if (fieldValue instanceof List) {
                    for (Object valItem : (List) fieldValue) {
                        if (valItem instanceof String) {
                            fieldResolvedArtifactIds.add((String) valItem);
                        }
                    }
                } else if (fieldValue instanceof String) {
                    fieldResolvedArtifactIds.add((String) fieldValue);
                }
            }
            fieldAudit.resolvedArtifactIds.addAll(fieldResolvedArtifactIds);
            // The HashSet union drops ids repeated across fields and does not keep field order.
            resolvedArtifactIds.addAll(fieldResolvedArtifactIds);
        }
        return resolvedArtifactIds;
    }


    /**
     * @param criterionPredicate <p>a criterion predicate expecting 2 parameters:</p><ul>
     *                           <li> the {@link Criterion} to test</li>
     *                           <li> the {@link RolesAndPermissionsAudit.CriterionAudit} already created, linked to the provided Criterion, and set within the RoleAssignmentRuleAudit</li>
     *                           </ul>
     */
    public static boolean doRuleCriteriaComply(RoleAssignmentsRule roleAssignmentsRule,
                                               // the RuleAudit is filled during processing: criteria matches { true/false }
                                               BiPredicate<Criterion, RolesAndPermissionsAudit.CriterionAudit> criterionPredicate,
                                               RolesAndPermissionsAudit.RoleAssignmentRuleAudit roleAssignmentRuleAudit) {
        // Starts true, so a rule with no criteria complies.
        boolean ruleComplies = true;
        for (Criterion criterion : roleAssignmentsRule.criteria) {
            // The audit entry is created before the predicate runs because the predicate receives
            // it and may write the tested value into it.
            RolesAndPermissionsAudit.CriterionAudit criterionAudit = roleAssignmentRuleAudit.addCriterionAudit(criterion);
            boolean criterionComplies = criterionPredicate.test(criterion, criterionAudit);
            criterionAudit.complies = criterionComplies;
            if (criterionComplies) {
                //to continue to next criterion
                continue;
            } else {
                ruleComplies = false;
                // When the audit configuration asks to break, criteria after the first failure are
                // neither tested nor given audit entries. Otherwise every criterion is evaluated
                // so each audit entry gets a result. The returned value is the same either way.
                if (roleAssignmentRuleAudit.auditConfiguration.shouldBreak()) {
                    //break: no need to check other conditions
                    break;
                }
            }
        }
        return ruleComplies;
    }

    /**
     * Every known criterion kind fails at blueprint level, so any rule with at least one criterion
     * does not apply there. Unknown kinds are logged as errors and also fail.
     */
    public static boolean doCriterionComplyAtBlueprintLevel(Criterion criterion, RolesAndPermissionsAudit.CriterionAudit criterionAudit) {
        if (criterion instanceof BlueprintVersionIdCriterion) {
            return false;
        } else if (criterion instanceof ArtifactExistingCriterion) {
            return false;
        } else if (criterion instanceof ArtifactExistingStatusCriterion) {
            return false;
        } else if (criterion instanceof ArtifactExistingFieldValueCriterion) {
            return false;
        } else if (criterion instanceof ArtifactDeletedCriterion) {
            return false;
        } else {
            logger.error("Criterion unknown : " + criterion.getClass().getSimpleName());
            return false;
        }
    }

    /**
     * Only the version id criterion can pass at this level. It uses null-safe StringUtils.equals,
     * so two null ids count as equal.
     */
    public static boolean doCriterionComplyAtBlueprintVersionLevel(Criterion criterion,
                                                                   EnrichedBlueprintVersion enrichedBlueprintVersion,
                                                                   RolesAndPermissionsAudit.CriterionAudit criterionAudit) {
        if (criterion instanceof BlueprintVersionIdCriterion) {
            criterionAudit.testedValue = enrichedBlueprintVersion.blueprintVersion.id.versionId;
            return StringUtils.equals(
                    enrichedBlueprintVersion.blueprintVersion.id.versionId,
                    ((BlueprintVersionIdCriterion) criterion).versionId);
        } else if (criterion instanceof ArtifactExistingCriterion) {
            // Artifact doesn't exist yet at blueprint version level
            return false;
        } else if (criterion instanceof ArtifactExistingStatusCriterion) {
            // Artifact doesn't exist yet at blueprint version level, we don't know its status
            return false;
        } else if (criterion instanceof ArtifactExistingFieldValueCriterion) {
            // Artifact doesn't exist yet at blueprint version level, we don't know its field values
            return false;
        } else if (criterion instanceof ArtifactDeletedCriterion) {
            // Artifact doesn't exist yet at blueprint version level, we can't know if it will ever be deleted or not
            return false;
        } else {
            logger.error("Criterion unknown : " + criterion.getClass().getSimpleName());
            return false;
        }
    }

    /**
     * For an existing artifact, version id and workflow step are compared with null-safe equality
     * after the compared value is stored in the audit. The existence criterion always passes and
     * the deleted criterion always fails. Field value criteria are delegated to their operator's
     * predicate.
     */
    public static boolean doCriterionComplyAtExistingArtifactLevel(Criterion criterion,
                                                                   EnrichedArtifact enrichedArtifact,
                                                                   RolesAndPermissionsAudit.CriterionAudit criterionAudit) {
        if (criterion instanceof BlueprintVersionIdCriterion) {
            criterionAudit.testedValue = enrichedArtifact.blueprintVersion.id.versionId;
            return StringUtils.equals(
                    enrichedArtifact.blueprintVersion.id.versionId,
                    ((BlueprintVersionIdCriterion) criterion).versionId);
        } else if (criterion instanceof ArtifactExistingCriterion) {
            // Artifact exists, rule applies
            return true;
        } else if (criterion instanceof ArtifactExistingStatusCriterion) {
            // If the artifact has no ongoing step and the criterion's step id is also null,
            // StringUtils.equals returns true.
            String currentOngoingWorkflowStepId = enrichedArtifact.getCurrentOngoingWorkflowStepId();
            criterionAudit.testedValue = currentOngoingWorkflowStepId;
            return StringUtils.equals(
                    currentOngoingWorkflowStepId,
                    ((ArtifactExistingStatusCriterion) criterion).stepId);
        } else if (criterion instanceof ArtifactExistingFieldValueCriterion) {
            ArtifactExistingFieldValueCriterion artifactExistingFieldValueCriterion = (ArtifactExistingFieldValueCriterion) criterion;
            // The audit stores the raw value from the fields map, read before the operator runs,
            // or null when the field is absent.
            criterionAudit.testedValue = enrichedArtifact.artifact.fields.get(artifactExistingFieldValueCriterion.fieldId);
            return artifactExistingFieldValueCriterion.operator.predicate.doComply(artifactExistingFieldValueCriterion, enrichedArtifact);
        } else if (criterion instanceof ArtifactDeletedCriterion) {
            // Artifact exists and is not deleted
            return false;
        } else {
            logger.error("Criterion unknown : " + criterion.getClass().getSimpleName());
            return false;
        }
    }


    /**
     * For a deleted artifact, only the last known blueprint version id is available. The version
     * id criterion compares against it, the deleted criterion passes, and existence, status and
     * field value criteria fail. lastKnownBlueprintVersionId is dereferenced for version id
     * criteria, so it must be non-null then.
     */
    public static boolean doCriterionComplyAtArtifactDeletedLevel(Criterion criterion,
                                                                  BlueprintVersionId lastKnownBlueprintVersionId,
                                                                  RolesAndPermissionsAudit.CriterionAudit criterionAudit) {
        if (criterion instanceof BlueprintVersionIdCriterion) {
            criterionAudit.testedValue = lastKnownBlueprintVersionId.versionId;
            return StringUtils.equals(
                    lastKnownBlueprintVersionId.versionId,
                    ((BlueprintVersionIdCriterion) criterion).versionId);
        } else if (criterion instanceof ArtifactExistingCriterion) {
            return false;
        } else if (criterion instanceof ArtifactExistingStatusCriterion) {
            return false;
        } else if (criterion instanceof ArtifactExistingFieldValueCriterion) {
            return false;
        } else if (criterion instanceof ArtifactDeletedCriterion) {
            return true;
        } else {
            logger.error("Criterion unknown : " + criterion.getClass().getSimpleName());
            return false;
        }
    }


    /**
     * Uses the same logger name as CriterionOperatorsUtils.
     */
    private static final DKULogger logger = DKULogger.getLogger("gh.services.blueprint-role-assignments-operators");
}
