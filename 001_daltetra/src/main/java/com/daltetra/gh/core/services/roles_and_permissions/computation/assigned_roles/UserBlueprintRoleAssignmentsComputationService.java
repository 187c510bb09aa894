/*
 * Computes the set of role ids the authenticated caller holds on a blueprint, a blueprint version,
 * an existing artifact or a deleted artifact, by evaluating role assignment rules and following
 * role inheritance. Each public entry point first checks the user roles cache, then runs two
 * phases over a fresh RolesComputationContext. In the pre-assemblage phase, each element's own
 * roles are computed from its rules, and the ids it inherits from are recorded; inherited
 * blueprints and artifacts are loaded and processed recursively. In the assembly phase, self roles
 * are unioned along those recorded links, with visited sets cutting cycles. When a cache context
 * is active, every element collected during the first phase is assembled and written to the cache,
 * and the requested result is read back from it.
 */
package com.daltetra.gh.core.services.roles_and_permissions.computation.assigned_roles;

import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.gh.core.models.blueprints.BlueprintVersionId;
import com.daltetra.gh.core.models.enriched.EnrichedArtifact;
import com.daltetra.gh.core.models.enriched.EnrichedBlueprint;
import com.daltetra.gh.core.models.enriched.EnrichedBlueprintVersion;
import com.daltetra.gh.core.models.enriched.EnrichedDeletedArtifact;
import com.daltetra.gh.core.models.fields.definitions.FieldDefinition;
import com.daltetra.gh.core.models.fields.definitions.types.reference.ReferenceFieldDefinition;
import com.daltetra.gh.core.models.roles.assignments.ArtifactRoleAssignments;
import com.daltetra.gh.core.models.roles.assignments.BlueprintRoleAssignments;
import com.daltetra.gh.core.models.roles.assignments.RoleAssignmentsRule;
import com.daltetra.gh.core.models.roles.assignments.criteria.Criterion;
import com.daltetra.gh.core.models.roles.audit.RolesAndPermissionsAudit;
import com.daltetra.gh.core.models.security.GlobalAPIKeyUsersContainer;
import com.daltetra.gh.core.models.security.GroupUsersContainer;
import com.daltetra.gh.core.models.security.UserUsersContainer;
import com.daltetra.gh.core.models.security.UsersContainer;
import com.daltetra.gh.core.services.artifacts.IArtifactsDataService;
import com.daltetra.gh.core.services.blueprints.IBlueprintsDataService;
import com.daltetra.gh.core.services.roles_and_permissions.context.UserRolesCacheContext;
import com.daltetra.gh.core.services.system.SystemProvidedConstants;
import com.daltetra.gh.core.services.utils.GHMandatoryTransaction;
import com.daltetra.gh.core.visitors.HierarchicalFieldDefinitionVisitor;
import com.daltetra.gh.core.visitors.IFieldAndListValueVisitor;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiPredicate;

import javax.annotation.Nullable;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Roles computation:
 * - at blueprint level
 * - at blueprint version level
 * - at artifact existing level (artifact + blueprint + resolved blueprint inheritance + resolved artifact inheritance)
 * - at artifact deleted level (artifact + current blueprint if any + resolved blueprint inheritance based on the current blueprint)
 */
@Service
public class UserBlueprintRoleAssignmentsComputationService implements IUserBlueprintRoleAssignmentsComputationService {

    /**
     * Loads the blueprints named in inheritance lists when neither the user roles cache nor the
     * current computation context already holds them.
     */
    @Autowired
    private IBlueprintsDataService blueprintsDataService;
    /**
     * Loads inherited artifacts, and the artifacts referenced by reference-field values when users
     * are matched implicitly through fields.
     */
    @Autowired
    private IArtifactsDataService artifactsDataService;

    /**
     * Builds a blueprint-level audit from the shortcut configuration and delegates to the
     * three-argument overload, for callers that do not need a full audit trail.
     */
    @Override
    @GHMandatoryTransaction
    public Set<String> computeRolesAtBlueprintLevel(AuthCtx authCtx, EnrichedBlueprint enrichedBlueprint) throws IOException {
        // Default: audit with shortcuts
        RolesAndPermissionsAudit.RolesAssignmentsAudit rolesAssignmentsAudit = RolesAndPermissionsAudit.RolesAssignmentsAudit.buildAtBlueprintLevel(RolesAndPermissionsAudit.AuditConfiguration.buildWithShortcuts(), enrichedBlueprint);
        return computeRolesAtBlueprintLevel(authCtx, enrichedBlueprint, rolesAssignmentsAudit);
    }

    /**
     * Computes through the two phases, pre-assemblage then assembly, on a context local to this
     * call, after first trying the user roles cache.
     */
    @Override
    @GHMandatoryTransaction
    public Set<String> computeRolesAtBlueprintLevel(AuthCtx authCtx, EnrichedBlueprint enrichedBlueprint, RolesAndPermissionsAudit.RolesAssignmentsAudit rolesAssignmentsAudit) throws IOException {
        // A cached set is already fully assembled with inheritance, so it is returned as is, and
        // neither the rules nor the audit are evaluated.
        Set<String> cachedRoles = UserRolesCacheContext.getBlueprintLevelRolesOrNull(enrichedBlueprint.blueprint.id);
        if (cachedRoles != null) {
            return cachedRoles;
        }
        // Every element reached through inheritance during this call is collected here, once per
        // id.
        RolesComputationContext context = new RolesComputationContext();
        preAssemblageRolesComputationAtBlueprintLevel(authCtx, context, enrichedBlueprint, rolesAssignmentsAudit);

        // With a cache context, all collected elements are assembled and cached, not only the
        // requested one, so later lookups of inherited blueprints hit the cache directly.
        if(UserRolesCacheContext.hasContext()){ /*user roles cache, assemble at the end (when all the roles will have been computed) */
            // assemble all
            assembleAllRolesWithInheritanceAndFillCache(context);
            // The requested blueprint was put into context.bpLevel by pre-assemblage, so the
            // assembly pass should have cached it; the exception covers a cache that did not keep
            // the entry.
            return Optional.ofNullable(UserRolesCacheContext.getBlueprintLevelRolesOrNull(enrichedBlueprint.blueprint.id))
                    .orElseThrow(() -> new IllegalStateException("Roles computation has failed at blueprint level: " + enrichedBlueprint.blueprint.id));
        }
        // no user roles cache, assembly at the end
        return assembleRolesWithInheritanceAtBlueprintLevel(context, enrichedBlueprint.blueprint.id);
    }

    /**
     * The blueprint's entry is stored in context.bpLevel before inheritance is followed. If A
     * inherits B and B inherits A, the lookup for A then finds A in the context and adds only a
     * link, instead of recursing again.
     */
    private void preAssemblageRolesComputationAtBlueprintLevel(AuthCtx authCtx, RolesComputationContext context, EnrichedBlueprint enrichedBlueprint, RolesAndPermissionsAudit.RolesAssignmentsAudit rolesAssignmentsAudit) throws IOException {
        // Blueprint-level criteria need no element data, so a method reference is enough, whereas
        // the other levels capture their version or artifact in a lambda.
        BiPredicate<Criterion, RolesAndPermissionsAudit.CriterionAudit> criterionPredicate = RoleAssignmentsComputationUtils::doCriterionComplyAtBlueprintLevel;

        // self
        Set<String> selfRolesIds = computeRolesFromRules(enrichedBlueprint.blueprintRoleAssignments, null, criterionPredicate, authCtx, null, rolesAssignmentsAudit);
        // Holds only the self roles for now; handleBlueprintInheritance appends the inherited
        // blueprint ids to this same result object.
        RolesComputationContext.RolesComputationResult currentRolesComputationResult = RolesComputationContext.RolesComputationResult.build(selfRolesIds);
        context.bpLevel.put(enrichedBlueprint.blueprint.id, currentRolesComputationResult);

        // blueprint inheritance
        handleBlueprintInheritance(authCtx, context, currentRolesComputationResult, enrichedBlueprint.blueprintRoleAssignments, rolesAssignmentsAudit);
    }

    /**
     * Builds a version-level audit with the shortcut configuration and delegates to the
     * three-argument overload.
     */
    @Override
    @GHMandatoryTransaction
    public Set<String> computeRolesAtBlueprintVersionLevel(AuthCtx authCtx, EnrichedBlueprintVersion enrichedBlueprintVersion) throws IOException {
        // Default: audit with shortcuts
        RolesAndPermissionsAudit.RolesAssignmentsAudit rolesAssignmentsAudit = RolesAndPermissionsAudit.RolesAssignmentsAudit.buildAtBlueprintVersionLevel(RolesAndPermissionsAudit.AuditConfiguration.buildWithShortcuts(), enrichedBlueprintVersion);
        return computeRolesAtBlueprintVersionLevel(authCtx, enrichedBlueprintVersion, rolesAssignmentsAudit);
    }

    /**
     * Same cache-then-compute flow as the blueprint level. The version's own entry lives in
     * bpvLevel, keyed by BlueprintVersionId, while the blueprints it inherits from go into
     * bpLevel.
     */
    @Override
    @GHMandatoryTransaction
    public Set<String> computeRolesAtBlueprintVersionLevel(AuthCtx authCtx, EnrichedBlueprintVersion enrichedBlueprintVersion, RolesAndPermissionsAudit.RolesAssignmentsAudit rolesAssignmentsAudit) throws IOException {
        // Cached version roles already include the roles inherited from blueprints.
        Set<String> cachedRoles = UserRolesCacheContext.getBlueprintVersionLevelRolesOrNull(enrichedBlueprintVersion.blueprintVersion.id);
        if (cachedRoles != null) {
            return cachedRoles;
        }
        RolesComputationContext context = new RolesComputationContext();
        preAssemblageRolesComputationAtBlueprintVersionLevel(authCtx, context, enrichedBlueprintVersion, rolesAssignmentsAudit);

        // Assembles and caches every collected blueprint as well as the version itself, then reads
        // the version's roles back from the cache.
        if(UserRolesCacheContext.hasContext()){ /*user roles cache, assemble at the end (when all the roles will have been computed) */
            // assemble all
            assembleAllRolesWithInheritanceAndFillCache(context);
            return Optional.ofNullable(UserRolesCacheContext.getBlueprintVersionLevelRolesOrNull(enrichedBlueprintVersion.blueprintVersion.id))
                    .orElseThrow(() -> new IllegalStateException("Roles computation has failed at blueprint version level: " + enrichedBlueprintVersion.blueprintVersion.id));
        }
        // no user roles cache, assembly at the end
        return assembleRolesWithInheritanceAtBlueprintVersionLevel(context, enrichedBlueprintVersion.blueprintVersion.id);
    }

    /**
     * Evaluates the version's own rules, with criteria checked against this version, then follows
     * its blueprint inheritance list; versions have no artifact inheritance.
     */
    private void preAssemblageRolesComputationAtBlueprintVersionLevel(AuthCtx authCtx, RolesComputationContext context, EnrichedBlueprintVersion enrichedBlueprintVersion, RolesAndPermissionsAudit.RolesAssignmentsAudit rolesAssignmentsAudit) throws IOException {
        // Captures the version, so that each criterion is judged against this specific version.
        BiPredicate<Criterion, RolesAndPermissionsAudit.CriterionAudit> criterionPredicate = (criterion, audit) -> RoleAssignmentsComputationUtils.doCriterionComplyAtBlueprintVersionLevel(criterion, enrichedBlueprintVersion, audit);

        // self
        Set<String> selfRolesIds = computeRolesFromRules(enrichedBlueprintVersion.blueprintRoleAssignments, null, criterionPredicate, authCtx, null, rolesAssignmentsAudit);
        RolesComputationContext.RolesComputationResult currentRolesComputationResult = RolesComputationContext.RolesComputationResult.build(selfRolesIds);
        context.bpvLevel.put(enrichedBlueprintVersion.blueprintVersion.id, currentRolesComputationResult);

        // blueprint inheritance
        handleBlueprintInheritance(authCtx, context, currentRolesComputationResult, enrichedBlueprintVersion.blueprintRoleAssignments, rolesAssignmentsAudit);
    }

    /**
     * Builds an existing-artifact audit with the shortcut configuration and delegates to the
     * three-argument overload.
     */
    @Override
    @GHMandatoryTransaction
    public Set<String> computeRolesAtArtifactExistingLevel(AuthCtx authCtx, EnrichedArtifact enrichedArtifact) throws IOException {
        // Default: audit with shortcuts
        RolesAndPermissionsAudit.RolesAssignmentsAudit rolesAssignmentsAudit = RolesAndPermissionsAudit.RolesAssignmentsAudit.buildAtArtifactExistingLevel(RolesAndPermissionsAudit.AuditConfiguration.buildWithShortcuts(), enrichedArtifact);
        return computeRolesAtArtifactExistingLevel(authCtx, enrichedArtifact, rolesAssignmentsAudit);
    }

    /**
     * The existing-artifact level combines blueprint and artifact rules, user matching through the
     * artifact's reference fields, blueprint inheritance and artifact inheritance.
     */
    @Override
    @GHMandatoryTransaction
    public Set<String> computeRolesAtArtifactExistingLevel(AuthCtx authCtx, EnrichedArtifact enrichedArtifact, RolesAndPermissionsAudit.RolesAssignmentsAudit rolesAssignmentsAudit) throws IOException {
        // Cached artifact roles already include both blueprint and artifact inheritance.
        Set<String> cachedRoles = UserRolesCacheContext.getArtifactExistingLevelRolesOrNull(enrichedArtifact.artifact.id);
        if (cachedRoles != null) {
            return cachedRoles;
        }
        RolesComputationContext context = new RolesComputationContext();
        preAssemblageRolesComputationAtArtifactExistingLevel(authCtx, context, enrichedArtifact, rolesAssignmentsAudit);

        // Assembles every artifact and blueprint reached during pre-assemblage and caches each one
        // under its own level.
        if(UserRolesCacheContext.hasContext()){ /*user roles cache, assemble at the end (when all the roles will have been computed) */
            // assemble all
            assembleAllRolesWithInheritanceAndFillCache(context);
            return Optional.ofNullable(UserRolesCacheContext.getArtifactExistingLevelRolesOrNull(enrichedArtifact.artifact.id))
                    .orElseThrow(() -> new IllegalStateException("Roles computation has failed at artifact existing level: " + enrichedArtifact.artifact.id));
        }
        // no user roles cache, assembly at the end
        return assembleRolesWithInheritanceAtArtifactExistingLevel(context, enrichedArtifact.artifact.id);
    }

    /**
     * The order matters: self roles are stored under the artifact id first, then blueprint links,
     * then artifact links. Because the entry is stored first, an artifact chain that loops back to
     * this artifact finds it in artifactExistingLevel and stops.
     */
    private void preAssemblageRolesComputationAtArtifactExistingLevel(AuthCtx authCtx, RolesComputationContext context, EnrichedArtifact enrichedArtifact, RolesAndPermissionsAudit.RolesAssignmentsAudit rolesAssignmentsAudit) throws IOException {

        // Captures the artifact, so that criteria are evaluated against its own data.
        BiPredicate<Criterion, RolesAndPermissionsAudit.CriterionAudit> criterionPredicate = (criterion, audit) -> RoleAssignmentsComputationUtils.doCriterionComplyAtExistingArtifactLevel(criterion, enrichedArtifact, audit);

        // self
        Set<String> selfRolesIds = computeRolesFromRules(enrichedArtifact.blueprintRoleAssignments, enrichedArtifact.artifactRoleAssignments, criterionPredicate, authCtx, enrichedArtifact, rolesAssignmentsAudit);
        RolesComputationContext.RolesComputationResult currentRolesComputationResult = RolesComputationContext.RolesComputationResult.build(selfRolesIds);
        // The key is the artifact id, which is also the key that assembly and the cache read back.
        context.artifactExistingLevel.put(enrichedArtifact.artifact.id, currentRolesComputationResult);

        // blueprint inheritance
        handleBlueprintInheritance(authCtx, context, currentRolesComputationResult, enrichedArtifact.blueprintRoleAssignments, rolesAssignmentsAudit);

        // artifact inheritance
        handleArtifactInheritance(authCtx, context, currentRolesComputationResult, enrichedArtifact, rolesAssignmentsAudit);
    }

    /**
     * Builds a deleted-artifact audit with the shortcut configuration and delegates to the
     * three-argument overload.
     */
    @Override
    @GHMandatoryTransaction
    public Set<String> computeRolesAtArtifactDeletedLevel(AuthCtx authCtx, EnrichedDeletedArtifact enrichedDeletedArtifact) throws IOException {
        // Default: audit with shortcuts
        RolesAndPermissionsAudit.RolesAssignmentsAudit rolesAssignmentsAudit = RolesAndPermissionsAudit.RolesAssignmentsAudit.buildAtArtifactDeletedLevel(RolesAndPermissionsAudit.AuditConfiguration.buildWithShortcuts(), enrichedDeletedArtifact);
        return computeRolesAtArtifactDeletedLevel(authCtx, enrichedDeletedArtifact, rolesAssignmentsAudit);
    }

    @Override
    @GHMandatoryTransaction
    public Set<String> computeRolesAtArtifactDeletedLevel(AuthCtx authCtx, EnrichedDeletedArtifact enrichedDeletedArtifact, RolesAndPermissionsAudit.RolesAssignmentsAudit rolesAssignmentsAudit) throws IOException {
        // A deleted artifact is keyed by the id of its last known state, both in the cache and in
        // artifactDeletedLevel.
        String artifactId = enrichedDeletedArtifact.lastKnownEnrichedArtifact.artifact.id;
        Set<String> cachedRoles = UserRolesCacheContext.getArtifactDeletedLevelRolesOrNull(artifactId);
        if (cachedRoles != null) {
            return cachedRoles;
        }
        RolesComputationContext context = new RolesComputationContext();
        preAssemblageRolesComputationAtArtifactDeletedLevel(authCtx, context, enrichedDeletedArtifact, rolesAssignmentsAudit);

        // Assembles every collected entry and caches it, then returns the deleted-level roles for
        // this id.
        if (UserRolesCacheContext.hasContext()) { /*user roles cache, assemble at the end (when all the roles will have been computed) */
            // assemble all
            assembleAllRolesWithInheritanceAndFillCache(context);
            return Optional.ofNullable(UserRolesCacheContext.getArtifactDeletedLevelRolesOrNull(artifactId))
                    .orElseThrow(() -> new IllegalStateException("Roles computation has failed at artifact deleted level: " + artifactId));
        }
        // no user roles cache, assembly at the end
        return assembleRolesWithInheritanceAtArtifactDeletedLevel(context, artifactId);
    }


    /**
     * Rules come from the blueprint as it exists now, if there still is one, plus the current
     * artifact role assignments. Criteria are checked against the last known blueprint version id.
     * No artifact is passed, so field-based user matching is skipped, and artifact inheritance is
     * not followed.
     */
    private void preAssemblageRolesComputationAtArtifactDeletedLevel(AuthCtx authCtx, RolesComputationContext context, EnrichedDeletedArtifact enrichedDeletedArtifact, RolesAndPermissionsAudit.RolesAssignmentsAudit rolesAssignmentsAudit) throws IOException {
        // Criteria are evaluated against the version the artifact had when last known, not against
        // the current blueprint.
        BiPredicate<Criterion, RolesAndPermissionsAudit.CriterionAudit> criterionPredicate = (criterion, audit) -> RoleAssignmentsComputationUtils.doCriterionComplyAtArtifactDeletedLevel(criterion, enrichedDeletedArtifact.lastKnownEnrichedArtifact.blueprintVersion.id, audit);

        // self (with current blueprint if it exists)
        Set<String> selfRolesIds = computeRolesFromRules(enrichedDeletedArtifact.currentEnrichedBlueprint != null ? enrichedDeletedArtifact.currentEnrichedBlueprint.blueprintRoleAssignments : null,
                enrichedDeletedArtifact.currentArtifactRoleAssignments, criterionPredicate, authCtx, null, rolesAssignmentsAudit);
        RolesComputationContext.RolesComputationResult currentRolesComputationResult = RolesComputationContext.RolesComputationResult.build(selfRolesIds);
        // The result is stored under the same id that the entry point later reads back.
        context.artifactDeletedLevel.put(enrichedDeletedArtifact.lastKnownEnrichedArtifact.artifact.id, currentRolesComputationResult);

        // blueprint inheritance
        if (enrichedDeletedArtifact.currentEnrichedBlueprint != null) {
            // Without a current blueprint there is no inheritance list, so only the current
            // artifact rules contribute roles.
            handleBlueprintInheritance(authCtx, context, currentRolesComputationResult, enrichedDeletedArtifact.currentEnrichedBlueprint.blueprintRoleAssignments, rolesAssignmentsAudit);
        }
    }

    /**
     * For each inherited blueprint id, adds a link on the current result and makes sure the
     * blueprint has an entry in context.bpLevel. It tries, in turn, the user roles cache, this
     * computation's context, and finally the data service.
     */
    private void handleBlueprintInheritance(AuthCtx authCtx, RolesComputationContext context, RolesComputationContext.RolesComputationResult currentRolesComputationResult, @Nullable BlueprintRoleAssignments blueprintRoleAssignments, RolesAndPermissionsAudit.RolesAssignmentsAudit rolesAssignmentsAudit) throws IOException {
        // A null assignment object or an empty inheritance list means no links, and the current
        // result keeps only its self roles.
        if(blueprintRoleAssignments == null || CollectionUtils.isEmpty(blueprintRoleAssignments.inheritBlueprintIds)){
            return;
        }
        for (String inheritBlueprintId : blueprintRoleAssignments.inheritBlueprintIds) {
            // The lookup audit entry is created before the blank check, so blank ids still appear
            // in the audit but are never linked.
            RolesAndPermissionsAudit.BlueprintInheritanceLookupAudit blueprintInheritanceLookupAudit = rolesAssignmentsAudit.blueprintsInheritanceLookupAudit.addBlueprintInheritanceLookupAudit(inheritBlueprintId);

            if (StringUtils.isBlank(inheritBlueprintId)) {
                continue;
            }
            // Cached roles are final assembled sets for that blueprint, so its rules and
            // inheritance are not evaluated again.
            Set<String> cachedRoles = UserRolesCacheContext.getBlueprintLevelRolesOrNull(inheritBlueprintId);
            if (cachedRoles != null) {
                currentRolesComputationResult.inheritBlueprintIds.add(inheritBlueprintId);
                blueprintInheritanceLookupAudit.inheritanceValidAndFound = true;
                // A result built from cached roles has empty inheritance lists, so assembly
                // returns exactly the cached set for this id without walking further.
                RolesComputationContext.RolesComputationResult cachedRolesComputationResult = RolesComputationContext.RolesComputationResult.build(cachedRoles);
                context.bpLevel.put(inheritBlueprintId, cachedRolesComputationResult);
            } else if (context.bpLevel.get(inheritBlueprintId) != null) {
                currentRolesComputationResult.inheritBlueprintIds.add(inheritBlueprintId);
                blueprintInheritanceLookupAudit.inheritanceValidAndFound = true;
            } else {
                // An unknown id gives null: the lookup is marked not found and no link is added,
                // so a dangling reference grants nothing.
                EnrichedBlueprint inheritEnrichedBlueprint = blueprintsDataService.getBlueprintOrNull(inheritBlueprintId);
                blueprintInheritanceLookupAudit.inheritanceValidAndFound = inheritEnrichedBlueprint != null;
                if (inheritEnrichedBlueprint != null) {
                    // A separate child audit records how the inherited blueprint's own rules were
                    // evaluated, distinct from the lookup audit above.
                    RolesAndPermissionsAudit.RolesAssignmentsAudit rolesAssignmentsBlueprintInheritanceAudit = rolesAssignmentsAudit.addBlueprintInheritance(inheritBlueprintId);

                    // The link is added before recursing; the recursive call then puts the
                    // blueprint into bpLevel, so assembly finds it.
                    currentRolesComputationResult.inheritBlueprintIds.add(inheritBlueprintId);
                    preAssemblageRolesComputationAtBlueprintLevel(authCtx, context, inheritEnrichedBlueprint, rolesAssignmentsBlueprintInheritanceAudit);
                }
            }
        }
    }

    /**
     * Mirrors handleBlueprintInheritance for artifacts. The ids to inherit from come from
     * RoleAssignmentsComputationUtils, which also records its lookup in the audit.
     */
    private void handleArtifactInheritance(AuthCtx authCtx, RolesComputationContext context, RolesComputationContext.RolesComputationResult currentRolesComputationResult, EnrichedArtifact enrichedArtifact, RolesAndPermissionsAudit.RolesAssignmentsAudit rolesAssignmentsAudit) throws IOException {
        Set<String> inheritArtifactIds = RoleAssignmentsComputationUtils.getInheritArtifactIds(enrichedArtifact, rolesAssignmentsAudit.artifactsInheritanceLookupAudit);
        if (CollectionUtils.isEmpty(inheritArtifactIds)) {
            return;
        }
        for (String inheritArtifactId : inheritArtifactIds) {
            RolesAndPermissionsAudit.ArtifactInheritanceLookupAudit artifactInheritanceLookupAudit = rolesAssignmentsAudit.artifactsInheritanceLookupAudit.addArtifactInheritanceAudit(inheritArtifactId);

            // A cache hit is already an assembled set for that artifact, including its own
            // inheritance.
            Set<String> cachedRoles = UserRolesCacheContext.getArtifactExistingLevelRolesOrNull(inheritArtifactId);
            if (cachedRoles != null) {
                currentRolesComputationResult.inheritArtifactIds.add(inheritArtifactId);
                artifactInheritanceLookupAudit.inheritanceValidAndFound = true;
                // Empty inheritance lists on this rebuilt result keep assembly from expanding the
                // cached artifact again.
                RolesComputationContext.RolesComputationResult cachedRolesComputationResult = RolesComputationContext.RolesComputationResult.build(cachedRoles);
                context.artifactExistingLevel.put(inheritArtifactId, cachedRolesComputationResult);
            } else if (context.artifactExistingLevel.get(inheritArtifactId) != null) {
                currentRolesComputationResult.inheritArtifactIds.add(inheritArtifactId);
                artifactInheritanceLookupAudit.inheritanceValidAndFound = true;
            } else {
                EnrichedArtifact inheritEnrichedArtifact = artifactsDataService.getArtifactOrNull(inheritArtifactId);
                artifactInheritanceLookupAudit.inheritanceValidAndFound = inheritEnrichedArtifact != null;
                // inheritEnrichedArtifact can be null when no artifact matches the id
                if (inheritEnrichedArtifact != null) {
                    RolesAndPermissionsAudit.RolesAssignmentsAudit rolesAssignmentsArtifactInheritanceAudit = rolesAssignmentsAudit.addArtifactInheritance(inheritArtifactId);

                    currentRolesComputationResult.inheritArtifactIds.add(inheritArtifactId);
                    // Recursing at the existing-artifact level means the inherited artifact
                    // contributes its own rules, field matches, blueprint inheritance and further
                    // artifact inheritance.
                    preAssemblageRolesComputationAtArtifactExistingLevel(authCtx, context, inheritEnrichedArtifact, rolesAssignmentsArtifactInheritanceAudit);
                }
            }
        }
    }

    /**
     * Assemble all the roles with inheritance, from the pre-assemblage context, and fill the cache with the results.
     * /!\ To be called after the pre-assemblage phase.
     */
    private void assembleAllRolesWithInheritanceAndFillCache(RolesComputationContext context) {
        // Each map is walked in full, including entries copied from the cache, which are re-added
        // with their cached roles. Assembly only reads the context, so the order of the four
        // passes does not change any result.
        context.bpLevel.forEach((bpId, rc) -> {
            Set<String> roles = assembleRolesWithInheritanceAtBlueprintLevel(context, bpId);
            UserRolesCacheContext.addBlueprintLevelRoles(bpId, roles);
        });
        // Versions are assembled from the bpLevel entries filled during pre-assemblage.
        context.bpvLevel.forEach((bpvId, rc) -> {
            Set<String> roles = assembleRolesWithInheritanceAtBlueprintVersionLevel(context, bpvId);
            UserRolesCacheContext.addBlueprintVersionLevelRoles(bpvId, roles);
        });
        // Covers the requested artifact and every artifact reached through artifact inheritance.
        context.artifactExistingLevel.forEach((artifactId, rc) -> {
            Set<String> roles = assembleRolesWithInheritanceAtArtifactExistingLevel(context, artifactId);
            UserRolesCacheContext.addArtifactExistingLevelRoles(artifactId, roles);
        });
        // Only the requested deleted artifact can be here, since inheritance never adds
        // deleted-level entries.
        context.artifactDeletedLevel.forEach((artifactId, rc) -> {
            Set<String> roles = assembleRolesWithInheritanceAtArtifactDeletedLevel(context, artifactId);
            UserRolesCacheContext.addArtifactDeletedLevelRoles(artifactId, roles);
        });
    }

    /**
     * Marks the root as visited up front, so an inheritance path leading back to it is cut.
     */
    private Set<String> assembleRolesWithInheritanceAtBlueprintLevel(RolesComputationContext context, String blueprintId) {
        return assembleRolesWithInheritanceAtBlueprintLevel(context, blueprintId, Sets.newHashSet(blueprintId));
    }

    /**
     * Depth-first union of self roles along the blueprint links, with one visited set shared
     * across the whole walk. Example: A has {r1} and inherits B; B has {r2} and inherits A and C;
     * C has {r3}. Starting with visited {A}, B is added, B's walk skips A and adds C, and the
     * result is {r1,r2,r3}.
     */
    private Set<String> assembleRolesWithInheritanceAtBlueprintLevel(RolesComputationContext context, String blueprintId, Set<String> visitedBlueprintIds) {
        // Every id in an inheritBlueprintIds list was put into bpLevel during pre-assemblage, so
        // this lookup finds an entry.
        RolesComputationContext.RolesComputationResult computationForBP = context.bpLevel.get(blueprintId);
        // Copies the set, so the selfRoles stored in the context stay unchanged while inherited
        // roles are added.
        Set<String> rolesWithInheritance = new HashSet<>(computationForBP.selfRoles);
        // blueprint inheritance
        for (String inheritBlueprintId : computationForBP.inheritBlueprintIds) {
            if (inheritBlueprintId != null && !visitedBlueprintIds.contains(inheritBlueprintId)) {
                visitedBlueprintIds.add(inheritBlueprintId);
                rolesWithInheritance.addAll(assembleRolesWithInheritanceAtBlueprintLevel(context, inheritBlueprintId, visitedBlueprintIds));
            }
        }
        return rolesWithInheritance;
    }

    /**
     * Versions do not inherit from other versions, so only blueprint links are followed. The
     * visited set starts empty because the version id is not a blueprint id.
     */
    private Set<String> assembleRolesWithInheritanceAtBlueprintVersionLevel(RolesComputationContext context, BlueprintVersionId blueprintVersionId) {
        RolesComputationContext.RolesComputationResult rc = context.bpvLevel.get(blueprintVersionId);
        Set<String> roles = new HashSet<>(rc.selfRoles);
        Set<String> visitedBlueprintIds = Sets.newHashSet();
        // blueprint inheritance
        for (String inheritBlueprintId : rc.inheritBlueprintIds) {
            if (!visitedBlueprintIds.contains(inheritBlueprintId)) {
                visitedBlueprintIds.add(inheritBlueprintId);
                roles.addAll(assembleRolesWithInheritanceAtBlueprintLevel(context, inheritBlueprintId, visitedBlueprintIds));
            }
        }
        return roles;
    }

    /**
     * Blueprint ids and artifact ids are tracked in separate visited sets because they index
     * different maps; the root artifact is marked visited up front.
     */
    private Set<String> assembleRolesWithInheritanceAtArtifactExistingLevel(RolesComputationContext context, String artifactId) {
        return assembleRolesWithInheritanceAtArtifactExistingLevel(context, artifactId, Sets.newHashSet(), Sets.newHashSet(artifactId));
    }

    /**
     * Both visited sets are shared across the whole walk, so a blueprint inherited through several
     * artifacts in the chain is expanded once, and artifact cycles terminate.
     */
    private Set<String> assembleRolesWithInheritanceAtArtifactExistingLevel(RolesComputationContext context, String artifactId, Set<String> visitedBlueprintIds, Set<String> visitedArtifactsIds) {
        RolesComputationContext.RolesComputationResult computationForArtifact = context.artifactExistingLevel.get(artifactId);
        // Starts from a copy of the artifact's own roles, which combine its blueprint rules and
        // artifact rules.
        Set<String> rolesWithInheritance = new HashSet<>(computationForArtifact.selfRoles);
        // blueprint inheritance
        for (String inheritBlueprintId : computationForArtifact.inheritBlueprintIds) {
            if (inheritBlueprintId != null && !visitedBlueprintIds.contains(inheritBlueprintId)) {
                visitedBlueprintIds.add(inheritBlueprintId);
                rolesWithInheritance.addAll(assembleRolesWithInheritanceAtBlueprintLevel(context, inheritBlueprintId, visitedBlueprintIds));
            }
        }

        // inherit artifact
        for (String inheritArtifactId : computationForArtifact.inheritArtifactIds) {
            // Recursing passes both visited sets down, so blueprints already expanded higher in
            // the chain are not expanded again.
            if (inheritArtifactId != null && !visitedArtifactsIds.contains(inheritArtifactId)) {
                visitedArtifactsIds.add(inheritArtifactId);
                rolesWithInheritance.addAll(assembleRolesWithInheritanceAtArtifactExistingLevel(context, inheritArtifactId, visitedBlueprintIds, visitedArtifactsIds));
            }
        }
        return rolesWithInheritance;
    }

    /**
     * Deleted artifacts carry only blueprint links, taken from the current blueprint.
     */
    private Set<String> assembleRolesWithInheritanceAtArtifactDeletedLevel(RolesComputationContext context, String artifactId) {
        // The entry was stored under this id by the deleted-level pre-assemblage.
        RolesComputationContext.RolesComputationResult rc = context.artifactDeletedLevel.get(artifactId);
        Set<String> roles = new HashSet<>(rc.selfRoles);
        Set<String> visitedBlueprintIds = Sets.newHashSet();
        // blueprint inheritance
        for (String inheritBlueprintId : rc.inheritBlueprintIds) {
            if (!visitedBlueprintIds.contains(inheritBlueprintId)) {
                visitedBlueprintIds.add(inheritBlueprintId);
                roles.addAll(assembleRolesWithInheritanceAtBlueprintLevel(context, inheritBlueprintId, visitedBlueprintIds));
            }
        }
        return roles;
    }

    /**
     * Blueprint rules are evaluated first, then artifact rules, into one set. A role already
     * granted by the blueprint rules reaches the artifact-rule pass as already assigned. Either
     * source may be null, and with both null the set is empty.
     */
    private Set<String> computeRolesFromRules(@Nullable BlueprintRoleAssignments blueprintRoleAssignments, @Nullable ArtifactRoleAssignments artifactRoleAssignments, BiPredicate<Criterion, RolesAndPermissionsAudit.CriterionAudit> criterionPredicate, AuthCtx authCtx, @Nullable EnrichedArtifact enrichedArtifact, RolesAndPermissionsAudit.RolesAssignmentsAudit rolesAssignmentsAudit) throws IOException {
        Set<String> rolesIds = new HashSet<>();
        if (blueprintRoleAssignments != null) {
            computeRolesFromRules(rolesIds, blueprintRoleAssignments.roleAssignmentsRules, criterionPredicate, authCtx, enrichedArtifact, rolesAssignmentsAudit);
        }
        if (artifactRoleAssignments != null) {
            computeRolesFromRules(rolesIds, artifactRoleAssignments.roleAssignmentsRules, criterionPredicate, authCtx, enrichedArtifact, rolesAssignmentsAudit);
        }

        return rolesIds;
    }

    /**
     * Each map key is a role id mapped to its rules. A role is granted when at least one rule both
     * matches the current user and has criteria that comply. Granted ids are added to rolesIds in
     * place.
     */
    private void computeRolesFromRules(Set<String> rolesIds, Map<String, List<RoleAssignmentsRule>> roleAssignmentsRules, BiPredicate<Criterion, RolesAndPermissionsAudit.CriterionAudit> criterionPredicate, AuthCtx authCtx, @Nullable EnrichedArtifact enrichedArtifact, RolesAndPermissionsAudit.RolesAssignmentsAudit rolesAssignmentsAudit) throws IOException {
        for (Map.Entry<String, List<RoleAssignmentsRule>> entry : roleAssignmentsRules.entrySet()) {
            String roleId = entry.getKey();
            // An audit entry is created for every role, including roles that end up skipped or not
            // assigned.
            RolesAndPermissionsAudit.RoleAssignmentAudit roleAssignmentAudit = rolesAssignmentsAudit.addRoleAssignmentAudit(roleId);

            // Whether a role already present in rolesIds is skipped is decided by the audit
            // configuration, which receives the containment result.
            if (/* already assigned with another rule */
                    rolesAssignmentsAudit.auditConfiguration.shouldBreak(rolesIds.contains(roleId))) {
                roleAssignmentAudit.declareRoleAlreadyAssigned();
                continue;
            }
            // Becomes true if any evaluated rule grants the role; the role is added only after the
            // loop.
            boolean assignedRole = false;
            for (RoleAssignmentsRule rar : entry.getValue()) {
                // Each rule gets its own audit entry, recording the user match and then the
                // validity of its criteria.
                RolesAndPermissionsAudit.RoleAssignmentRuleAudit roleAssignmentRuleAudit = roleAssignmentAudit.addRoleAssignmentRuleAudit();

                // The user match is checked first, so criteria are evaluated only for rules whose
                // users include the caller.
                if (/* user does not match */
                        !isCurrentUserMatchedByBlueprintRoleAssignments(authCtx, rar, enrichedArtifact, roleAssignmentRuleAudit)) {
                    roleAssignmentRuleAudit.declareUserNotMatched();
                    continue;
                }
                roleAssignmentRuleAudit.declareUserMatched();

                // Criteria are judged through the level-specific predicate built by the
                // pre-assemblage method.
                if (/* criteria not valid */
                        !RoleAssignmentsComputationUtils.doRuleCriteriaComply(rar, criterionPredicate, roleAssignmentRuleAudit)) {
                    roleAssignmentRuleAudit.declareNotValid();
                    continue;
                }

                roleAssignmentRuleAudit.declareValid();
                assignedRole = true;
                // Once a rule grants the role, the remaining rules only add to the audit; the
                // configuration decides whether they are still evaluated.
                if (/* found first True */
                        rolesAssignmentsAudit.auditConfiguration.shouldBreak()) {
                    break;
                }
            }

            // A role with no matching rules, or with an empty rule list, is declared not assigned
            // and left out of the set.
            if (assignedRole) {
                roleAssignmentAudit.declareRoleAssigned();
                rolesIds.add(roleId);
            } else {
                roleAssignmentAudit.declareRoleNotAssigned();
            }
        }
    }

    /**
     * A rule matches when any explicit users container, or any user-reference field of the
     * artifact, represents the caller. Field matching is skipped when the artifact is null, as at
     * blueprint, version and deleted levels.
     */
    private boolean isCurrentUserMatchedByBlueprintRoleAssignments(AuthCtx authCtx, RoleAssignmentsRule roleAssignmentsRule, @Nullable EnrichedArtifact enrichedArtifact, RolesAndPermissionsAudit.RoleAssignmentRuleAudit roleAssignmentRuleAudit) throws IOException {
        boolean isCurrentUserMatched = false;

        /* match explicit users */
        for (UsersContainer usersContainer : roleAssignmentsRule.userContainers) {
            // Each container gets a user-match audit entry, so a full audit shows every container
            // that was checked.
            RolesAndPermissionsAudit.UserMatchAudit userMatchAudit = roleAssignmentRuleAudit.addUserMatchAudit();
            if (isCurrentUserMatchedByUserContainer(usersContainer, authCtx, userMatchAudit)) {
                isCurrentUserMatched = true;
                if (roleAssignmentRuleAudit.auditConfiguration.shouldBreak()) {
                    return true;
                }
            }
        }

        /* match implicit users */
        if (enrichedArtifact != null) {
            // Field ids name reference fields whose values point to user, group or API key
            // artifacts.
            for (String fieldId : roleAssignmentsRule.fieldIds) {
                if (isCurrentUserMatchedByFieldId(fieldId, authCtx, enrichedArtifact, roleAssignmentRuleAudit)) {
                    isCurrentUserMatched = true;
                    if (roleAssignmentRuleAudit.auditConfiguration.shouldBreak()) {
                        return true;
                    }
                }
            }
        }

        return isCurrentUserMatched;
    }

    /**
     * Dispatches on the container subtype; any other subtype counts as not matched. A group
     * matches only when the context is groups-aware and contains that group. An API key matches
     * when the identifier equals "api:" plus the key id; for example, id k1 is compared as api:k1.
     */
    private boolean isCurrentUserMatchedByUserContainer(UsersContainer usersContainer, AuthCtx authCtx, RolesAndPermissionsAudit.UserMatchAudit userMatchAudit) {
        boolean userMatched = false;
        if (usersContainer instanceof UserUsersContainer) {
            userMatchAudit.declareTypeUser(((UserUsersContainer) usersContainer).login);
            // Compares the container's login with the user associated with the authentication
            // context.
            if (StringUtils.equals(authCtx.getAssociatedDSSUser(), ((UserUsersContainer) usersContainer).login)) {
                userMatched = true;
            }
        } else if (usersContainer instanceof GroupUsersContainer) {
            userMatchAudit.declareTypeGroup(((GroupUsersContainer) usersContainer).groupName);
            if (authCtx.isGroupsAware()
                    && authCtx.isInGroup(((GroupUsersContainer) usersContainer).groupName)) {
                userMatched = true;
            }
        } else if (usersContainer instanceof GlobalAPIKeyUsersContainer) {
            // The same "api:" prefix is applied when keys are matched through artifact fields, so
            // both paths compare the same form.
            String apiKeyValue = "api:" + ((GlobalAPIKeyUsersContainer) usersContainer).globalAPIKeyId;
            userMatchAudit.declareTypeGlobalAPIKey(apiKeyValue);
            if (authCtx.isGlobalApiKey()
                    && StringUtils.equals(authCtx.getIdentifier(), apiKeyValue)) {
                userMatched = true;
            }
        }

        // Every container's audit entry ends with an explicit match or no-match decision.
        if (userMatched) {
            userMatchAudit.declareMatched();
        } else {
            userMatchAudit.declareNotMatched();
        }
        return userMatched;
    }

    private boolean isCurrentUserMatchedByFieldId(String fieldId, AuthCtx authCtx, EnrichedArtifact enrichedArtifact, RolesAndPermissionsAudit.RoleAssignmentRuleAudit roleAssignmentRuleAudit) throws IOException {
        // The definition comes from the artifact's blueprint version, and the value from the
        // artifact's own fields under the same id.
        FieldDefinition fieldDefinition = enrichedArtifact.blueprintVersion.fieldDefinitions.get(fieldId);
        Object fieldValue = enrichedArtifact.artifact.fields.get(fieldId);
        RolesAndPermissionsAudit.FieldUserMatchAudit fieldUserMatchAudit = roleAssignmentRuleAudit.addFieldUserMatchAudit(fieldId, fieldValue);
        // A field id missing from the version's definitions is audited as a non-existing field; an
        // unset value simply does not match.
        if (fieldDefinition == null) {
            fieldUserMatchAudit.declareTypeNotExistingField();
            return false;
        } else if (fieldValue == null) {
            fieldUserMatchAudit.declareNotMatched();
            return false;
        }

        try {
            // The visitor is a local class, so it can capture authCtx and the audit and expose
            // matchingUser. Only reference field definitions are acted upon, so other field types
            // leave matchingUser false.
            class MatchingUserChecker extends HierarchicalFieldDefinitionVisitor {
                public boolean matchingUser;

                @Override
                public void visit(ReferenceFieldDefinition fieldDefinition, String fieldId) {
                    // Calls super first to keep the hierarchical traversal behaviour of the base
                    // visitor.
                    super.visit(fieldDefinition, fieldId);

                    // Each string reached in the field value is taken as an artifact id and
                    // checked. Once matchingUser is true it stays true, while later values are
                    // still checked and audited.
                    new IFieldAndListValueVisitor() {
                        @Override
                        public void visit(String stringFieldValue) {
                            // The visitor method cannot throw a checked IOException, so it is
                            // wrapped here and unwrapped by the outer catch.
                            try {
                                if (isCurrentUserRepresentedByArtifactId(authCtx, stringFieldValue, fieldUserMatchAudit)) {
                                    fieldUserMatchAudit.declareMatched();
                                    matchingUser = true;
                                } else {
                                    fieldUserMatchAudit.declareNotMatched();
                                }
                            } catch (IOException e) {
                                /* wrapped here, unwrapped and rethrown outside of the visitor */
                                throw new UncheckedIOException(e);
                            }
                        }
                    }.visit(fieldValue);
                }
            }

            MatchingUserChecker checker = new MatchingUserChecker();
            // The definition dispatches to the matching visit overload; for reference fields that
            // runs the value check above.
            fieldDefinition.accept(checker, fieldId);
            return checker.matchingUser;
        } catch (UncheckedIOException uncheckedIOException) {
            // Rethrows the original IOException, so callers see the declared checked exception
            // instead of the wrapper.
            throw uncheckedIOException.getCause();
        }
    }

    /**
     * Loads the referenced artifact and classifies it by blueprint id: user artifacts match by
     * login, group artifacts by group membership, API key artifacts by the "api:"-prefixed id. A
     * blank login, group name or key id never matches.
     */
    private boolean isCurrentUserRepresentedByArtifactId(AuthCtx authCtx, String artifactId, RolesAndPermissionsAudit.FieldUserMatchAudit fieldUserMatchAudit) throws IOException {
        EnrichedArtifact enrichedArtifact = artifactsDataService.getArtifact(artifactId);

        if (StringUtils.equals(enrichedArtifact.blueprint.id, SystemProvidedConstants.USER.blueprintId)) {
            fieldUserMatchAudit.declareTypeUser();
            // Requires a non-blank login equal to the user associated with the authentication
            // context.
            return StringUtils.isNotBlank(enrichedArtifact.enrichedArtifactDetails.userLogin) && StringUtils.equals(authCtx.getAssociatedDSSUser(), enrichedArtifact.enrichedArtifactDetails.userLogin);
        } else if (StringUtils.equals(enrichedArtifact.blueprint.id, SystemProvidedConstants.GROUP.blueprintId)) {
            fieldUserMatchAudit.declareTypeGroup();
            // Group membership is checked only when the context is groups-aware.
            return StringUtils.isNotBlank(enrichedArtifact.enrichedArtifactDetails.groupName) && authCtx.isGroupsAware() && authCtx.isInGroup(enrichedArtifact.enrichedArtifactDetails.groupName);
        } else if (StringUtils.equals(enrichedArtifact.blueprint.id, SystemProvidedConstants.GLOBAL_API_KEY.blueprintId)) {
            fieldUserMatchAudit.declareTypeAPIKey();
            // The caller must be authenticated by a global API key whose identifier equals "api:"
            // plus the stored key id.
            return StringUtils.isNotBlank(enrichedArtifact.enrichedArtifactDetails.globalAPIKeyId) && authCtx.isGlobalApiKey() && StringUtils.equals(authCtx.getIdentifier(), "api:" + enrichedArtifact.enrichedArtifactDetails.globalAPIKeyId);
        } else {
            // Artifacts of any other blueprint do not represent a user, and this branch declares
            // no type in the audit.
            return false;
        }
    }

    /**
     * Working state for one computation: one map per level, each from an element id to its
     * pre-assemblage result. Pre-assemblage fills the maps, and assembly only reads them.
     */
    private static class RolesComputationContext {
        public Map<String, RolesComputationResult> bpLevel = new HashMap<>();
        public Map<BlueprintVersionId, RolesComputationResult> bpvLevel = new HashMap<>();
        public Map<String, RolesComputationResult> artifactExistingLevel = new HashMap<>();
        public Map<String, RolesComputationResult> artifactDeletedLevel = new HashMap<>();

        /**
         * Holds one element's self roles and the ids it inherits from; the links are resolved into
         * roles during assembly.
         */
        private static class RolesComputationResult {
            /* self-roles found from the regular roles assignments rules */
            public Set<String> selfRoles;
            /* list of blueprint Ids that this element inherits the roles from */
            public List<String> inheritBlueprintIds = new ArrayList<>();
            /* list of artifacts Ids that this artifact inherits the roles from */
            public List<String> inheritArtifactIds = new ArrayList<>();

            /**
             * New results start with empty inheritance lists; callers append links after storing
             * the result in the context.
             */
            public static RolesComputationResult build(Set<String> selfRoles) {
                RolesComputationResult rc = new RolesComputationResult();
                rc.selfRoles = selfRoles;
                return rc;
            }
        }
    }

    /**
     * Logger under this service's own category name.
     */
    private final static DKULogger logger = DKULogger.getLogger("gh.services.blueprint-role-assignments-computation");
}
