/*
 * Static helpers for role-assignment computation. One collects the artifact ids that an artifact
 * inherits from: it reads the reference fields listed in its blueprint role assignments and
 * records each field's definition, value and resolved ids in an inheritance lookup audit.
 * doRuleCriteriaComply evaluates a rule's criteria through a caller-supplied predicate and writes
 * each criterion's outcome into the rule audit. The four doCriterionComply methods each judge one
 * criterion at a given stage: blueprint, blueprint version, existing artifact or deleted artifact.
 * Each accepts or rejects a criterion type according to what that stage knows. Unknown criterion
 * types are logged and treated as not complying.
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
     * Only reference fields with a non-null value contribute ids. A list value contributes its
     * String elements and skips anything else, a String contributes itself, and other values
     * contribute nothing. Example: field ids [owner, team], where owner is a reference holding
     * [a1, a2, 7] and team is not a reference. The owner audit gets {a1, a2}, the team audit stays
     * empty, and the result is {a1, a2}. An id found in several fields appears once.
     */
    public static Set<String> getInheritArtifactIds(EnrichedArtifact enrichedArtifact,
                                                    RolesAndPermissionsAudit.ArtifactsInheritanceLookupAudit artifactsInheritanceLookupAudit) {
        // The empty results are immutable sets while a non-empty result is a HashSet, so callers
        // should not rely on modifying the returned set.
        if (enrichedArtifact.blueprintRoleAssignments == null) return Collections.emptySet();
        List<String> fieldIds = enrichedArtifact.blueprintRoleAssignments.inheritArtifactFieldIds;
        if (CollectionUtils.isEmpty(fieldIds)) return Collections.emptySet();
        final Set<String> resolvedArtifactIds = new HashSet<>();
        for (String fieldId : fieldIds) {
            // The audit entry is added before any lookup, so fields that resolve nothing are still
            // listed in the audit.
            RolesAndPermissionsAudit.ArtifactInheritanceLookupFieldAudit fieldAudit = artifactsInheritanceLookupAudit.addArtifactInheritanceLookupFieldAudit(
                    fieldId);
            // The chained assignment stores the definition in both the audit and the local. A
            // field id with no definition yields null, which fails the instanceof check below and
            // resolves nothing.
            final FieldDefinition fieldDefinition = fieldAudit.fieldDefinition = enrichedArtifact.blueprintVersion.fieldDefinitions.get(
                    fieldId);
            final Object fieldValue = fieldAudit.fieldValue = enrichedArtifact.artifact.fields.get(fieldId);
            // A separate per-field set lets the field audit show only this field's ids, while the
            // outer set accumulates the union.
            final Set<String> fieldResolvedArtifactIds = new HashSet<>();
            if (fieldDefinition instanceof ReferenceFieldDefinition && fieldValue != null) {
                if (fieldValue instanceof List) {
                    for (final Object valItem : (List<?>) fieldValue) {
                        if (valItem instanceof String) {
                            fieldResolvedArtifactIds.add((String) valItem);
                        }
                    }
                } else if (fieldValue instanceof String) {
                    fieldResolvedArtifactIds.add((String) fieldValue);
                }
            }
            fieldAudit.resolvedArtifactIds.addAll(fieldResolvedArtifactIds);
            resolvedArtifactIds.addAll(fieldResolvedArtifactIds);
        }
        return resolvedArtifactIds;
    }

    /**
     * The result is a logical AND over all criteria, so an empty criteria list returns true. Each
     * criterion gets its audit entry before it is tested, which lets the predicate record a
     * testedValue into it. Example: criteria [A passes, B fails, C passes]. With shouldBreak true,
     * only A and B are audited; with it false, all three are. The result is false in both cases.
     */
    public static boolean doRuleCriteriaComply(RoleAssignmentsRule roleAssignmentsRule,
                                               BiPredicate<Criterion, RolesAndPermissionsAudit.CriterionAudit> criterionPredicate,
                                               RolesAndPermissionsAudit.RoleAssignmentRuleAudit roleAssignmentRuleAudit) {
        boolean ruleComplies = true;
        for (Criterion criterion : roleAssignmentsRule.criteria) {
            RolesAndPermissionsAudit.CriterionAudit criterionAudit = roleAssignmentRuleAudit.addCriterionAudit(
                    criterion);
            final boolean criterionComplies = criterionPredicate.test(criterion, criterionAudit);
            criterionAudit.complies = criterionComplies;
            if (!criterionComplies) {
                ruleComplies = false;
                // Whether the remaining criteria are still evaluated and audited after a failure
                // depends only on the audit configuration; the returned value is the same either
                // way.
                if (roleAssignmentRuleAudit.auditConfiguration.shouldBreak()) {
                    break;
                }
            }
        }
        return ruleComplies;
    }

    public static boolean doCriterionComplyAtBlueprintLevel(Criterion criterion,
                                                            RolesAndPermissionsAudit.CriterionAudit criterionAudit) {
        // At blueprint level every known criterion type fails and no testedValue is recorded, so a
        // rule with any criterion cannot comply here.
        if (criterion instanceof BlueprintVersionIdCriterion) {
            return false;
        } else
        // Not applicable on new artifacts
        if (criterion instanceof ArtifactExistingCriterion) {
            return false;
        } else
        if (criterion instanceof ArtifactExistingStatusCriterion) {
            return false;
        } else
        if (criterion instanceof ArtifactExistingFieldValueCriterion) {
            return false;
        } else
        // Not applicable on new artifacts
        if (criterion instanceof ArtifactDeletedCriterion) {
            return false;
        }
        // Reached only for a Criterion subclass not matched above; it is logged by simple class
        // name and rejected.
        logger.error("Criterion unknown : " + criterion.getClass().getSimpleName());
        return false;
    }

    public static boolean doCriterionComplyAtBlueprintVersionLevel(Criterion criterion,
                                                                   EnrichedBlueprintVersion enrichedBlueprintVersion,
                                                                   RolesAndPermissionsAudit.CriterionAudit criterionAudit) {
        // The version id is recorded before comparing. StringUtils.equals is null-safe and treats
        // two nulls as equal.
        if (criterion instanceof BlueprintVersionIdCriterion) {
            criterionAudit.testedValue = enrichedBlueprintVersion.blueprintVersion.id.versionId;
            return StringUtils.equals(enrichedBlueprintVersion.blueprintVersion.id.versionId,
                    ((BlueprintVersionIdCriterion) criterion).versionId);
        } else
        // Not applicable on new artifacts
        if (criterion instanceof ArtifactExistingCriterion) {
            return false;
        } else
        if (criterion instanceof ArtifactExistingStatusCriterion) {
            return false;
        } else
        if (criterion instanceof ArtifactExistingFieldValueCriterion) {
            return false;
        } else
        // Not applicable on new artifacts
        if (criterion instanceof ArtifactDeletedCriterion) {
            return false;
        }
        // Unknown types are logged and rejected as in the other level methods.
        logger.error("Criterion unknown : " + criterion.getClass().getSimpleName());
        return false;
    }

    public static boolean doCriterionComplyAtExistingArtifactLevel(Criterion criterion,
                                                                   EnrichedArtifact enrichedArtifact,
                                                                   RolesAndPermissionsAudit.CriterionAudit criterionAudit) {
        // Uses the version of the blueprint the artifact is bound to.
        if (criterion instanceof BlueprintVersionIdCriterion) {
            criterionAudit.testedValue = enrichedArtifact.blueprintVersion.id.versionId;
            return StringUtils.equals(enrichedArtifact.blueprintVersion.id.versionId,
                    ((BlueprintVersionIdCriterion) criterion).versionId);
        } else
        if (criterion instanceof ArtifactExistingCriterion) {
            // Holds unconditionally because this method is the one for artifacts that exist.
            return true;
        } else
        if (criterion instanceof ArtifactExistingStatusCriterion) {
            // Compares the artifact's current ongoing workflow step id with the criterion's step
            // id, null-safely; the step id is recorded as the tested value.
            final String currentOngoingWorkflowStepId = enrichedArtifact.getCurrentOngoingWorkflowStepId();
            criterionAudit.testedValue = currentOngoingWorkflowStepId;
            return StringUtils.equals(currentOngoingWorkflowStepId,
                    ((ArtifactExistingStatusCriterion) criterion).stepId);
        } else
        if (criterion instanceof ArtifactExistingFieldValueCriterion) {
            final ArtifactExistingFieldValueCriterion artifactExistingFieldValueCriterion = (ArtifactExistingFieldValueCriterion) criterion;
            // The raw field value is recorded only for the audit; the decision is delegated to the
            // operator's predicate, which receives the whole criterion and artifact.
            criterionAudit.testedValue = enrichedArtifact.artifact.fields.get(artifactExistingFieldValueCriterion.fieldId);
            return artifactExistingFieldValueCriterion.operator.predicate.doComply(
                    artifactExistingFieldValueCriterion,
                    enrichedArtifact);
        } else
        // Not applicable on existing artifacts
        if (criterion instanceof ArtifactDeletedCriterion) {
            return false;
        }
        // Unknown types are logged and rejected as in the other level methods.
        logger.error("Criterion unknown : " + criterion.getClass().getSimpleName());
        return false;
    }

    /**
     * For deleted artifacts only the last known blueprint version id can be checked, so only the
     * version-id and deleted criteria can hold.
     */
    public static boolean doCriterionComplyAtArtifactDeletedLevel(Criterion criterion,
                                                                  BlueprintVersionId lastKnownBlueprintVersionId,
                                                                  RolesAndPermissionsAudit.CriterionAudit criterionAudit) {
        if (criterion instanceof BlueprintVersionIdCriterion) {
            criterionAudit.testedValue = lastKnownBlueprintVersionId.versionId;
            // Same null-safe string comparison as at the other levels, applied to the last known
            // version id passed in by the caller.
            return StringUtils.equals(lastKnownBlueprintVersionId.versionId,
                    ((BlueprintVersionIdCriterion) criterion).versionId);
        } else
        // Not applicable on deleted artifacts
        if (criterion instanceof ArtifactExistingCriterion) {
            return false;
        } else
        // Not applicable on deleted artifacts
        if (criterion instanceof ArtifactExistingStatusCriterion) {
            return false;
        } else
        // Not applicable on deleted artifacts
        if (criterion instanceof ArtifactExistingFieldValueCriterion) {
            return false;
        } else
        if (criterion instanceof ArtifactDeletedCriterion) {
            // The deleted criterion holds unconditionally, as this method is the one for deleted
            // artifacts.
            return true;
        }
        logger.error("Criterion unknown : " + criterion.getClass().getSimpleName());
        return false;
    }

    /**
     * Shared by the unknown-criterion branches of all four level methods.
     */
    private static final DKULogger logger = DKULogger.getLogger("gh.services.blueprint-role-assignments-operators");

}
