/*
 * Works out which user logins and global API key ids hold each role on an existing artifact, and
 * records why in an audit tree. The first phase gathers unresolved users containers (logins, group
 * names, global API key ids) per role id into one map. It follows the artifact's inherited
 * blueprints and inherited artifacts recursively, then evaluates the blueprint's and the
 * artifact's own role assignment rules. Visited-id sets are shared across that recursion, so each
 * blueprint or artifact contributes at most once and cycles end. The second phase loads all users
 * and global API keys, expands groups into member logins and keeps only ids that exist.
 */
package com.daltetra.gh.core.services.roles_and_permissions.computation.assigned_roles;

import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.gh.core.models.enriched.EnrichedArtifact;
import com.daltetra.gh.core.models.enriched.EnrichedBlueprint;
import com.daltetra.gh.core.models.fields.definitions.FieldDefinition;
import com.daltetra.gh.core.models.fields.definitions.types.reference.ReferenceFieldDefinition;
import com.daltetra.gh.core.models.roles.Role;
import com.daltetra.gh.core.models.roles.assignments.BlueprintRoleAssignments;
import com.daltetra.gh.core.models.roles.assignments.RoleAssignmentsRule;
import com.daltetra.gh.core.models.roles.assignments.criteria.Criterion;
import com.daltetra.gh.core.models.roles.audit.RolesAndPermissionsAudit;
import com.daltetra.gh.core.models.security.UsersContainersExtraction;
import com.daltetra.gh.core.services.artifacts.IArtifactsDataService;
import com.daltetra.gh.core.services.blueprints.IBlueprintsDataService;
import com.daltetra.gh.core.services.system.SystemProvidedConstants;
import com.daltetra.gh.core.services.utils.GHMandatoryTransaction;
import com.daltetra.gh.core.services.validation.extractor.UsersContainerExtractor;
import com.daltetra.gh.core.storage.roles.IRoleDAO;
import com.daltetra.gh.core.visitors.HierarchicalFieldDefinitionVisitor;
import com.daltetra.gh.core.visitors.IFieldAndListValueVisitor;
import com.daltetra.gh.dao.UsersDAO;
import com.daltetra.gh.server.api.auth.PublicAPIKeysService;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiPredicate;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Besides the injected collaborators this service keeps no state. The result maps, visited-id sets
 * and audit nodes of one computation are all passed along as parameters.
 */
@Service
public class UsersAndAPIKeysBlueprintRoleAssignmentsComputationService implements IUsersAndAPIKeysBlueprintRoleAssignmentsComputationService {

    @Autowired
    private IRoleDAO roleDAO;

    @Autowired
    private IBlueprintsDataService blueprintsDataService;

    @Autowired
    private IArtifactsDataService artifactsDataService;

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private UsersDAO usersDAO;

    @Autowired
    private PublicAPIKeysService publicAPIKeysService;

    @Override
    @GHMandatoryTransaction
    public List<IUserBlueprintRoleAssignmentsComputationService.UserLoginsAndAPIKeyIdsForRole> computeUserLoginsAndAPIKeyIdsForRolesAtArtifactExistingLevel(EnrichedArtifact enrichedArtifact) throws IOException {
        // Builds a fresh audit rooted at the artifact-existing level, using the shortcuts
        // configuration, and hands it to the two-argument overload. The caller never sees that
        // audit.
        return computeUserLoginsAndAPIKeyIdsForRolesAtArtifactExistingLevel(enrichedArtifact, RolesAndPermissionsAudit.buildAtArtifactExistingLevel(RolesAndPermissionsAudit.AuditConfiguration.buildWithShortcuts(), enrichedArtifact));
    }

    @Override
    @GHMandatoryTransaction
    public List<IUserBlueprintRoleAssignmentsComputationService.UserLoginsAndAPIKeyIdsForRole> computeUserLoginsAndAPIKeyIdsForRolesAtArtifactExistingLevel(EnrichedArtifact enrichedArtifact,
                                                                                                                                                                RolesAndPermissionsAudit rolesAndPermissionsAudit) throws IOException {
        // Only the rolesAssignmentsAudit subtree is filled while rules are evaluated. The full
        // audit is passed on so that per-user assignments can be recorded afterwards.
        final Map<String, UsersContainersExtraction> usersDefinitionsForRoles = computeUsersDefinitionsForRolesAtArtifactExistingLevel(enrichedArtifact,
                rolesAndPermissionsAudit.rolesAssignmentsAudit);
        return buildUserLoginsAndAPIKeyIdsForRole(usersDefinitionsForRoles, rolesAndPermissionsAudit);
    }

    /**
     * Turns per-role containers into concrete logins and key ids. Logins come from direct logins
     * plus members of the named groups, and both are kept only if they belong to a listed user.
     * Key ids are kept only if they are listed global API keys. Roles that resolve to nothing are
     * left out of the returned list.
     */
    private List<IUserBlueprintRoleAssignmentsComputationService.UserLoginsAndAPIKeyIdsForRole> buildUserLoginsAndAPIKeyIdsForRole(Map<String, UsersContainersExtraction> usersDefinitionsForRoles,
                                                                                                                                   RolesAndPermissionsAudit rolesAndPermissionsAudit) throws IOException {
        List<UsersDAO.User> allUsers;
        Set<String> allGlobalScopePublicAPIKeyIds;
        // The read transaction covers only the user and API key listing; the role lookups in the
        // loop below run after it has closed.
        try (Transaction t = transactionService.beginRead()) {
            allUsers = usersDAO.listUsers();
            allGlobalScopePublicAPIKeyIds = publicAPIKeysService.listGlobalAPIKeys().stream().map(gapi -> gapi.id).collect(Collectors.toSet());
        }
        Set<String> allUserLogins = allUsers.stream().map(u -> u.login).collect(Collectors.toSet());
        // Inverts user-to-groups into group-to-logins. For example, alice in g1 and g2 plus bob in
        // g1 gives {g1:{alice,bob}, g2:{alice}}; a user with no groups appears in no entry.
        Map<String, Set<String>> allUserLoginsPerGroup = allUsers.stream()
                .flatMap(u -> u.groups.stream().map(gN -> ImmutablePair.of(u.login, gN)))
                .collect(Collectors.groupingBy(ImmutablePair::getRight, Collectors.mapping(ImmutablePair::getLeft, Collectors.toSet())));
        List<IUserBlueprintRoleAssignmentsComputationService.UserLoginsAndAPIKeyIdsForRole> userLoginsAndAPIKeyIdsForRoles = new ArrayList<>();

        for (Map.Entry<String, UsersContainersExtraction> entry : usersDefinitionsForRoles.entrySet()) {
            String roleId = entry.getKey();
            UsersContainersExtraction usersContainersExtraction = entry.getValue();
            // The role is looked up for every role id that has a non-empty extraction, even if it
            // later resolves to no users or keys.
            Role role = roleDAO.getMandatory(roleId);
            // Copied into a new mutable set because the group logins are added to it next.
            // Example: extraction logins {alice, carol} with listed users {alice, bob} keeps
            // {alice}; group g1 then adds bob, giving {alice, bob}.
            Set<String> userLogins = Sets.newHashSet(Sets.intersection(allUserLogins, usersContainersExtraction.logins));
            // A group name with no members among the listed users has no map entry, so the get
            // yields null and is filtered out.
            usersContainersExtraction.groupNames.stream()
                    .map(allUserLoginsPerGroup::get)
                    .filter(Objects::nonNull)
                    .forEach(userLogins::addAll);
            Set<String> apiKeyIds = Sets.newHashSet(Sets.intersection(allGlobalScopePublicAPIKeyIds, usersContainersExtraction.globalAPIKeyIds));
            IUserBlueprintRoleAssignmentsComputationService.UserLoginsAndAPIKeyIdsForRole userLoginsAndAPIKeyIdsForRole = IUserBlueprintRoleAssignmentsComputationService.UserLoginsAndAPIKeyIdsForRole.build(role, userLogins, apiKeyIds);
            // Each resolved login gets an assigned mark for this role in its own per-user audit.
            // API key ids are not recorded in the audit here.
            userLoginsAndAPIKeyIdsForRole.userLogins.forEach(userLogin -> rolesAndPermissionsAudit.byUserAudit(userLogin).rolesAssignmentsAudit.addRoleAssignmentAudit(role.id).declareRoleAssigned());
            if (!userLoginsAndAPIKeyIdsForRole.isEmpty()) {
                userLoginsAndAPIKeyIdsForRoles.add(userLoginsAndAPIKeyIdsForRole);
            }
        }
        return userLoginsAndAPIKeyIdsForRoles;
    }

    /**
     * Recursively collects containers from a blueprint's role assignments. Inherited blueprints
     * are merged first, then this blueprint's own rules. visitedBlueprintIds is shared across the
     * whole computation and is mutated here.
     */
    private Map<String, UsersContainersExtraction> computeUsersDefinitionsForRolesAtBlueprintLevel(EnrichedBlueprint enrichedBlueprint,
                                                                                                   RolesAndPermissionsAudit.RolesAssignmentsAudit rolesAssignmentsAudit,
                                                                                                   Set<String> visitedBlueprintIds) throws IOException {
        if (enrichedBlueprint.blueprintRoleAssignments == null) {
            // A blueprint without role assignments contributes nothing and inherits nothing.
            return Maps.newHashMap();
        }

        Map<String, UsersContainersExtraction> usersDefinitionsForRoles = Maps.newHashMap();

        List<EnrichedBlueprint> inheritEnrichedBlueprints = getInheritEnrichedBlueprints(enrichedBlueprint.blueprintRoleAssignments, rolesAssignmentsAudit.blueprintsInheritanceLookupAudit);
        for (EnrichedBlueprint inheritEnrichedBlueprint : inheritEnrichedBlueprints) {
            if (visitedBlueprintIds.contains(inheritEnrichedBlueprint.blueprint.id)) {
                continue;
            }
            // Marking the id before recursing is what stops a loop such as A inherits B inherits
            // A. It also means a blueprint reachable by two paths is only counted under the first
            // one.
            visitedBlueprintIds.add(inheritEnrichedBlueprint.blueprint.id);
            RolesAndPermissionsAudit.RolesAssignmentsAudit rolesAssignmentsBlueprintInheritanceAudit = rolesAssignmentsAudit.addBlueprintInheritance(inheritEnrichedBlueprint.blueprint.id);
            mergeUsersDefinitionsForRoles(usersDefinitionsForRoles, computeUsersDefinitionsForRolesAtBlueprintLevel(inheritEnrichedBlueprint, rolesAssignmentsBlueprintInheritanceAudit, visitedBlueprintIds));
        }

        for (Map.Entry<String, List<RoleAssignmentsRule>> entry : enrichedBlueprint.blueprintRoleAssignments.roleAssignmentsRules.entrySet()) {
            String roleId = entry.getKey();
            RolesAndPermissionsAudit.RoleAssignmentAudit roleAssignmentAudit = rolesAssignmentsAudit.addRoleAssignmentAudit(roleId);
            for (RoleAssignmentsRule rar : entry.getValue()) {
                RolesAndPermissionsAudit.RoleAssignmentRuleAudit roleAssignmentRuleAudit = roleAssignmentAudit.addRoleAssignmentRuleAudit();
                // At blueprint level there is no artifact, so criteria are checked through the
                // blueprint-level predicate alone.
                BiPredicate<Criterion, RolesAndPermissionsAudit.CriterionAudit> criterionPredicate = RoleAssignmentsComputationUtils::doCriterionComplyAtBlueprintLevel;
                if (RoleAssignmentsComputationUtils.doRuleCriteriaComply(rar, criterionPredicate, roleAssignmentRuleAudit)) {
                    roleAssignmentRuleAudit.declareValid();
                    // Passing null restricts the extraction to the rule's static users containers;
                    // field-referenced users are skipped because there is no artifact whose field
                    // values could be read.
                    UsersContainersExtraction usersContainersExtraction = getAssignedUsersContainersExtraction(rar, null);
                    mergeUsersDefinitionsForRoles(usersDefinitionsForRoles, roleId, usersContainersExtraction);
                } else {
                    roleAssignmentRuleAudit.declareNotValid();
                }
            }
        }

        return usersDefinitionsForRoles;
    }

    private Map<String, UsersContainersExtraction> computeUsersDefinitionsForRolesAtArtifactExistingLevel(EnrichedArtifact enrichedArtifact,
                                                                                                          RolesAndPermissionsAudit.RolesAssignmentsAudit rolesAssignmentsAudit) throws IOException {
        // Starts with no visited blueprints, but the artifact's own id is already marked visited,
        // so an inheritance chain that leads back to it is skipped.
        return computeUsersDefinitionsForRolesAtArtifactExistingLevel(enrichedArtifact, rolesAssignmentsAudit, Sets.newHashSet(), Sets.newHashSet(enrichedArtifact.artifact.id));
    }

    private Map<String, UsersContainersExtraction> computeUsersDefinitionsForRolesAtArtifactExistingLevel(EnrichedArtifact enrichedArtifact,
                                                                                                          RolesAndPermissionsAudit.RolesAssignmentsAudit rolesAssignmentsAudit,
                                                                                                          Set<String> visitedBlueprintIds,
                                                                                                          Set<String> visitedArtifactIds) throws IOException {
        Map<String, UsersContainersExtraction> usersDefinitionsForRoles = Maps.newHashMap();

        // Blueprint-derived rules and inheritance are merged first, then the artifact's own rules,
        // all into the same map.
        computeUsersDefinitionsForRolesAtArtifactExistingLevelUsingBlueprintRAR(usersDefinitionsForRoles, enrichedArtifact, rolesAssignmentsAudit, visitedBlueprintIds, visitedArtifactIds);
        computeUsersDefinitionsForRolesAtArtifactExistingLevelUsingArtifactRAR(usersDefinitionsForRoles, enrichedArtifact, rolesAssignmentsAudit);

        return usersDefinitionsForRoles;
    }

    /**
     * Handles the artifact's blueprint role assignments in three steps. It merges inherited
     * blueprints at blueprint level, then inherited artifacts through a full artifact-level
     * recursion that includes their own rules. Last, it evaluates the blueprint rules against this
     * artifact.
     */
    private void computeUsersDefinitionsForRolesAtArtifactExistingLevelUsingBlueprintRAR(Map<String, UsersContainersExtraction> usersDefinitionsForRoles,
                                                                                         EnrichedArtifact enrichedArtifact,
                                                                                         RolesAndPermissionsAudit.RolesAssignmentsAudit rolesAssignmentsAudit,
                                                                                         Set<String> visitedBlueprintIds,
                                                                                         Set<String> visitedArtifactIds) throws IOException {
        if (enrichedArtifact.blueprintRoleAssignments == null) {
            // Artifact inheritance is also reached only through this method, so without blueprint
            // role assignments no inherited artifacts are followed either.
            return;
        }

        List<EnrichedBlueprint> inheritEnrichedBlueprints = getInheritEnrichedBlueprints(enrichedArtifact.blueprintRoleAssignments, rolesAssignmentsAudit.blueprintsInheritanceLookupAudit);
        for (EnrichedBlueprint inheritEnrichedBlueprint : inheritEnrichedBlueprints) {
            if (visitedBlueprintIds.contains(inheritEnrichedBlueprint.blueprint.id)) {
                continue;
            }
            visitedBlueprintIds.add(inheritEnrichedBlueprint.blueprint.id);
            RolesAndPermissionsAudit.RolesAssignmentsAudit rolesAssignmentsBlueprintInheritanceAudit = rolesAssignmentsAudit.addBlueprintInheritance(inheritEnrichedBlueprint.blueprint.id);
            mergeUsersDefinitionsForRoles(usersDefinitionsForRoles, computeUsersDefinitionsForRolesAtBlueprintLevel(inheritEnrichedBlueprint, rolesAssignmentsBlueprintInheritanceAudit, visitedBlueprintIds));
        }

        List<EnrichedArtifact> inheritEnrichedArtifacts = getInheritEnrichedArtifacts(enrichedArtifact, rolesAssignmentsAudit.artifactsInheritanceLookupAudit);
        for (EnrichedArtifact inheritEnrichedArtifact : inheritEnrichedArtifacts) {
            if (visitedArtifactIds.contains(inheritEnrichedArtifact.artifact.id)) {
                continue;
            }
            visitedArtifactIds.add(inheritEnrichedArtifact.artifact.id);
            RolesAndPermissionsAudit.RolesAssignmentsAudit rolesAssignmentsArtifactInheritanceAudit = rolesAssignmentsAudit.addArtifactInheritance(inheritEnrichedArtifact.artifact.id);
            // The recursion shares both visited sets, so a blueprint first reached under an
            // inherited artifact is not processed again here or elsewhere.
            mergeUsersDefinitionsForRoles(usersDefinitionsForRoles, computeUsersDefinitionsForRolesAtArtifactExistingLevel(inheritEnrichedArtifact, rolesAssignmentsArtifactInheritanceAudit, visitedBlueprintIds, visitedArtifactIds));
        }

        evaluateRoleAssignmentsRulesAndFillUsersExtraction(usersDefinitionsForRoles, enrichedArtifact, enrichedArtifact.blueprintRoleAssignments.roleAssignmentsRules, rolesAssignmentsAudit);
    }

    private void computeUsersDefinitionsForRolesAtArtifactExistingLevelUsingArtifactRAR(Map<String, UsersContainersExtraction> usersDefinitionsForRoles,
                                                                                        EnrichedArtifact enrichedArtifact,
                                                                                        RolesAndPermissionsAudit.RolesAssignmentsAudit rolesAssignmentsAudit) throws IOException {
        if (enrichedArtifact.artifactRoleAssignments == null) {
            return;
        }

        // The artifact's own rules use the same evaluation as the blueprint rules, with criteria
        // checked against this artifact.
        evaluateRoleAssignmentsRulesAndFillUsersExtraction(usersDefinitionsForRoles, enrichedArtifact, enrichedArtifact.artifactRoleAssignments.roleAssignmentsRules, rolesAssignmentsAudit);
    }

    /**
     * Adds one audit node per role id and one per rule. Each rule's criteria are checked against
     * the given artifact, and the rule is marked valid or not valid. For a valid rule, its static
     * containers and the users referenced by its fields are merged into the map under that role
     * id.
     */
    private void evaluateRoleAssignmentsRulesAndFillUsersExtraction(Map<String, UsersContainersExtraction> usersDefinitionsForRoles,
                                                                    EnrichedArtifact enrichedArtifact,
                                                                    Map<String, List<RoleAssignmentsRule>> rules,
                                                                    RolesAndPermissionsAudit.RolesAssignmentsAudit rolesAssignmentsAudit) throws IOException {
        for (Map.Entry<String, List<RoleAssignmentsRule>> entry : rules.entrySet()) {
            String roleId = entry.getKey();
            RolesAndPermissionsAudit.RoleAssignmentAudit roleAssignmentAudit = rolesAssignmentsAudit.addRoleAssignmentAudit(roleId);
            for (RoleAssignmentsRule rar : entry.getValue()) {
                RolesAndPermissionsAudit.RoleAssignmentRuleAudit roleAssignmentRuleAudit = roleAssignmentAudit.addRoleAssignmentRuleAudit();
                // The lambda captures the artifact so that the shared criteria evaluator can check
                // artifact field values.
                BiPredicate<Criterion, RolesAndPermissionsAudit.CriterionAudit> criterionPredicate = (criterion, audit) -> RoleAssignmentsComputationUtils.doCriterionComplyAtExistingArtifactLevel(criterion, enrichedArtifact, audit);
                if (RoleAssignmentsComputationUtils.doRuleCriteriaComply(rar, criterionPredicate, roleAssignmentRuleAudit)) {
                    roleAssignmentRuleAudit.declareValid();
                    UsersContainersExtraction usersContainersExtraction = getAssignedUsersContainersExtraction(rar, enrichedArtifact);
                    mergeUsersDefinitionsForRoles(usersDefinitionsForRoles, roleId, usersContainersExtraction);
                } else {
                    roleAssignmentRuleAudit.declareNotValid();
                }
            }
        }
    }

    /**
     * @return the enriched blueprints that are potentially being inherited, never null
     */
    private List<EnrichedBlueprint> getInheritEnrichedBlueprints(BlueprintRoleAssignments blueprintRoleAssignments,
                                                                 RolesAndPermissionsAudit.BlueprintsInheritanceLookupAudit blueprintsInheritanceLookupAudit) throws IOException {
        List<EnrichedBlueprint> enrichedBlueprints = new ArrayList<>();
        for (String inheritBlueprintId : blueprintRoleAssignments.inheritBlueprintIds) {
            // An audit entry is created for every listed id, blank ones included. For blank ids,
            // inheritanceValidAndFound is left unset because the loop moves on before the lookup.
            RolesAndPermissionsAudit.BlueprintInheritanceLookupAudit blueprintInheritanceLookupAudit = blueprintsInheritanceLookupAudit.addBlueprintInheritanceLookupAudit(inheritBlueprintId);
            if (StringUtils.isBlank(inheritBlueprintId)) {
                continue;
            }
            EnrichedBlueprint inheritEnrichedBlueprint = blueprintsDataService.getBlueprintOrNull(inheritBlueprintId);
            // An id that names no existing blueprint is recorded as not found and dropped from the
            // result without an error.
            blueprintInheritanceLookupAudit.inheritanceValidAndFound = inheritEnrichedBlueprint != null;
            if (inheritEnrichedBlueprint != null) {
                enrichedBlueprints.add(inheritEnrichedBlueprint);
            }
        }
        return enrichedBlueprints;
    }

    /**
     * @return the enriched artifacts that are potentially being inherited, never null
     */
    private List<EnrichedArtifact> getInheritEnrichedArtifacts(EnrichedArtifact enrichedArtifact,
                                                               RolesAndPermissionsAudit.ArtifactsInheritanceLookupAudit artifactsInheritanceLookupAudit) throws IOException {
        List<EnrichedArtifact> enrichedArtifacts = new ArrayList<>();
        Set<String> inheritArtifactIds = RoleAssignmentsComputationUtils.getInheritArtifactIds(enrichedArtifact, artifactsInheritanceLookupAudit);
        for (String inheritArtifactId : inheritArtifactIds) {
            // Unlike the blueprint lookup there is no blank check here. Every id returned by
            // getInheritArtifactIds is looked up, and missing artifacts are recorded as not found
            // and dropped.
            RolesAndPermissionsAudit.ArtifactInheritanceLookupAudit artifactInheritanceLookupFieldAudit = artifactsInheritanceLookupAudit.addArtifactInheritanceAudit(inheritArtifactId);
            EnrichedArtifact inheritEnrichedArtifact = artifactsDataService.getArtifactOrNull(inheritArtifactId);
            artifactInheritanceLookupFieldAudit.inheritanceValidAndFound = inheritEnrichedArtifact != null;
            if (inheritEnrichedArtifact != null) {
                enrichedArtifacts.add(inheritEnrichedArtifact);
            }
        }
        return enrichedArtifacts;
    }

    /**
     * Starts from the rule's static users containers. With an artifact, it then adds the users,
     * groups and global API keys referenced through the rule's listed fields on that artifact.
     */
    private UsersContainersExtraction getAssignedUsersContainersExtraction(RoleAssignmentsRule roleAssignmentsRule, @Nullable EnrichedArtifact enrichedArtifact) throws IOException {
        UsersContainersExtraction extraction = roleAssignmentsRule.userContainers.stream().collect(new UsersContainerExtractor());
        if (enrichedArtifact == null) {
            return extraction;
        }

        try {
            for (String fieldId : roleAssignmentsRule.fieldIds) {
                FieldDefinition fieldDefinition = enrichedArtifact.blueprintVersion.fieldDefinitions.get(fieldId);
                Object fieldValue = enrichedArtifact.artifact.fields.get(fieldId);
                // A field id unknown to the artifact's blueprint version, or with no stored value,
                // adds nothing.
                if (fieldDefinition == null || fieldValue == null) {
                    continue;
                }

                // The local visitor reacts only to reference field definitions; super.visit keeps
                // the hierarchical traversal intact. The value visitor then receives each string
                // value as the id of a referenced artifact.
                class UserGroupKeysCollector extends HierarchicalFieldDefinitionVisitor {
                    @Override
                    public void visit(ReferenceFieldDefinition fieldDefinition, String fieldId) {
                        super.visit(fieldDefinition, fieldId);
                        new IFieldAndListValueVisitor() {
                            @Override
                            public void visit(String stringFieldValue) {
                                EnrichedArtifact enrichedArtifact;
                                try {
                                    enrichedArtifact = artifactsDataService.getArtifact(stringFieldValue);
                                } catch (IOException e) {
                                    // The visitor methods cannot throw checked exceptions, so the
                                    // IOException is wrapped here and unwrapped by the outer
                                    // catch.
                                    throw new UncheckedIOException(e);
                                }
                                // The referenced artifact is classified by its blueprint id: the
                                // user blueprint adds a login, the group blueprint adds a group
                                // name and the global API key blueprint adds a key id. Any other
                                // blueprint, or a blank detail value, adds nothing.
                                if (StringUtils.equals(enrichedArtifact.blueprint.id, SystemProvidedConstants.USER.blueprintId) && StringUtils.isNotBlank(enrichedArtifact.enrichedArtifactDetails.userLogin)) {
                                    extraction.addLogin(enrichedArtifact.enrichedArtifactDetails.userLogin);
                                } else if (StringUtils.equals(enrichedArtifact.blueprint.id, SystemProvidedConstants.GROUP.blueprintId) && StringUtils.isNotBlank(enrichedArtifact.enrichedArtifactDetails.groupName)) {
                                    extraction.addGroupName(enrichedArtifact.enrichedArtifactDetails.groupName);
                                } else if (StringUtils.equals(enrichedArtifact.blueprint.id, SystemProvidedConstants.GLOBAL_API_KEY.blueprintId) && StringUtils.isNotBlank(enrichedArtifact.enrichedArtifactDetails.globalAPIKeyId)) {
                                    extraction.addGlobalApiKey(enrichedArtifact.enrichedArtifactDetails.globalAPIKeyId);
                                }
                            }
                        }.visit(fieldValue);
                    }
                }
                UserGroupKeysCollector userGroupKeysCollector = new UserGroupKeysCollector();
                // Dispatching through accept lets the hierarchical visitor reach the reference
                // definitions in this field's definition.
                fieldDefinition.accept(userGroupKeysCollector, fieldId);
            }
        } catch (UncheckedIOException uncheckedIOException) {
            // Rethrows the original IOException, so callers see the method's declared checked
            // exception rather than the wrapper.
            throw uncheckedIOException.getCause();
        }

        return extraction;
    }


    /**
     * Merges a whole role map entry by entry; a null or empty map is ignored.
     */
    private void mergeUsersDefinitionsForRoles(Map<String, UsersContainersExtraction> usersDefinitionsForRoles, Map<String, UsersContainersExtraction> additionalUsersDefinitionsForRoles) {
        if (MapUtils.isNotEmpty(additionalUsersDefinitionsForRoles)) {
            for (Map.Entry<String, UsersContainersExtraction> entry : additionalUsersDefinitionsForRoles.entrySet()) {
                mergeUsersDefinitionsForRoles(usersDefinitionsForRoles, entry.getKey(), entry.getValue());
            }
        }
    }

    private void mergeUsersDefinitionsForRoles(Map<String, UsersContainersExtraction> usersDefinitionsForRoles, String additionalRoleId, UsersContainersExtraction additionalUsersContainersExtraction) {
        // Empty extractions are never stored, so every role id in the result maps to a non-empty
        // extraction.
        if (additionalUsersContainersExtraction.isEmpty()) {
            return;
        }

        // The existing entry is found by comparing keys with StringUtils.equals while scanning the
        // entries.
        Optional<UsersContainersExtraction> newUsersContainersExtract = usersDefinitionsForRoles.entrySet().stream()
                .filter(e -> StringUtils.equals(e.getKey(), additionalRoleId))
                .map(Map.Entry::getValue)
                .findFirst();
        if (newUsersContainersExtract.isPresent()) {
            // An existing extraction is mutated in place. For example, existing logins {alice}
            // plus added logins {bob} leave the stored extraction holding {alice, bob}.
            newUsersContainersExtract.get().addAll(additionalUsersContainersExtraction);
        } else {
            // The incoming extraction object itself is stored, not a copy, so a later merge into
            // this role mutates it.
            usersDefinitionsForRoles.put(additionalRoleId, additionalUsersContainersExtraction);
        }
    }
}
