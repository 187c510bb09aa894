/*
 * Records, step by step, how roles were assigned to a user and which permissions followed, for one
 * blueprint, blueprint version, existing artifact or deleted artifact. A caller starts from one of
 * four static factories, each of which sets the computation level and the known ids. It then fills
 * the tree through add* and declare* methods, which create child nodes that share the same
 * AuditConfiguration and return them so more can be recorded into them. byUserAudit creates one
 * sub-audit per login on first use; each starts from a copy of the top-level level and ids, with
 * its own empty maps. AuditConfiguration.shouldBreak tells evaluation code whether it may stop
 * early or must run every check so the record is complete.
 */
package com.daltetra.gh.core.models.roles.audit;

import com.daltetra.dip.utils.polyjson.Mapping;
import com.daltetra.dip.utils.polyjson.PolyJSON;
import com.daltetra.gh.core.models.blueprints.BlueprintVersionId;
import com.daltetra.gh.core.models.enriched.EnrichedArtifact;
import com.daltetra.gh.core.models.enriched.EnrichedBlueprint;
import com.daltetra.gh.core.models.enriched.EnrichedBlueprintVersion;
import com.daltetra.gh.core.models.enriched.EnrichedDeletedArtifact;
import com.daltetra.gh.core.models.fields.definitions.FieldDefinition;
import com.daltetra.gh.core.models.roles.AssignedRolesAndPermissionsCtx;
import com.daltetra.gh.core.models.roles.assignments.criteria.Criterion;
import com.daltetra.gh.core.models.roles.permissions.ArtifactPermissionsItem;
import com.daltetra.gh.core.models.roles.permissions.BlueprintPermissions;
import com.daltetra.gh.core.models.roles.permissions.FieldPermissionsItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * Top-level audit; its permissionsAudit and assignedRolesAndPermissionsCtx hold the result not
 * tied to one login, while byUserAuditMap holds one separate sub-audit per login.
 */
public class RolesAndPermissionsAudit {
    public final AuditConfiguration auditConfiguration;
    public final RolesAssignmentsAudit rolesAssignmentsAudit;
    public final PermissionsAudit permissionsAudit;
    /**
     * Not final and set by no constructor or factory here, so it is null until the computing code
     * assigns the resulting context.
     */
    public AssignedRolesAndPermissionsCtx assignedRolesAndPermissionsCtx;

    /**
     * Keyed by login and filled only through byUserAudit; a plain HashMap, so concurrent calls to
     * byUserAudit are not coordinated.
     */
    public final Map<String, ByUserAudit> byUserAuditMap = new HashMap<>();

    /**
     * Private, so instances come only from the build* factories below; the PermissionsAudit is
     * always new, so each audit starts with no permission reasons recorded.
     */
    private RolesAndPermissionsAudit(final AuditConfiguration auditConfiguration,
                                     final RolesAssignmentsAudit rolesAssignmentsAudit) {
        this.auditConfiguration = auditConfiguration;
        this.rolesAssignmentsAudit = rolesAssignmentsAudit;
        this.permissionsAudit = new PermissionsAudit(auditConfiguration);
    }

    /**
     * Level BLUEPRINT: only the blueprint id is set, and the version and artifact ids stay null.
     */
    public static RolesAndPermissionsAudit buildAtBlueprintLevel(final AuditConfiguration auditConfiguration,
                                                                 final EnrichedBlueprint enrichedBlueprint) {
        return new RolesAndPermissionsAudit(auditConfiguration,
            RolesAssignmentsAudit.buildAtBlueprintLevel(auditConfiguration, enrichedBlueprint));
    }

    /**
     * Level BLUEPRINT_VERSION: both the version id and the blueprint id taken from it are set, and
     * the artifact id stays null.
     */
    public static RolesAndPermissionsAudit buildAtBlueprintVersionLevel(final AuditConfiguration auditConfiguration,
                                                                        final EnrichedBlueprintVersion enrichedBlueprintVersion) {
        return new RolesAndPermissionsAudit(auditConfiguration,
            RolesAssignmentsAudit.buildAtBlueprintVersionLevel(auditConfiguration, enrichedBlueprintVersion));
    }

    /**
     * Level ARTIFACT_EXISTING with blueprint, version and artifact ids all read from the enriched
     * artifact.
     */
    public static RolesAndPermissionsAudit buildAtArtifactExistingLevel(final AuditConfiguration auditConfiguration,
                                                                        final EnrichedArtifact enrichedArtifact) {
        return new RolesAndPermissionsAudit(auditConfiguration,
            RolesAssignmentsAudit.buildAtArtifactExistingLevel(auditConfiguration, enrichedArtifact));
    }

    /**
     * Level ARTIFACT_DELETED: ids come from the last known state of the artifact, and
     * blueprintExists is false when the deleted artifact has no current blueprint.
     */
    public static RolesAndPermissionsAudit buildAtArtifactDeletedLevel(final AuditConfiguration auditConfiguration,
                                                                       final EnrichedDeletedArtifact enrichedDeletedArtifact) {
        return new RolesAndPermissionsAudit(auditConfiguration,
            RolesAssignmentsAudit.buildAtArtifactDeletedLevel(auditConfiguration, enrichedDeletedArtifact));
    }

    /**
     * Creates the per-login audit on the first request and returns the same object afterwards.
     * buildFromExisting copies the level, the flag and the ids but gives the copy new, empty
     * inheritance and role maps, so per-user records never mix with the top-level ones. For
     * example, two calls with "alice" return one object, while "bob" gets a separate one.
     */
    public ByUserAudit byUserAudit(final String login) {
        return byUserAuditMap.computeIfAbsent(login, __ -> new ByUserAudit(auditConfiguration,
            RolesAssignmentsAudit.buildFromExisting(rolesAssignmentsAudit)));
    }

    /* ********  Enums & classes definitions ******** */

    /* Various class to see the whole process */

    public static class ByUserAudit {
        public final AuditConfiguration auditConfiguration;
        public final RolesAssignmentsAudit rolesAssignmentsAudit;
        public final PermissionsAudit permissionsAudit;
        /**
         * Null until the computing code assigns it, as with the field of the same name on the
         * outer class.
         */
        public AssignedRolesAndPermissionsCtx assignedRolesAndPermissionsCtx;

        public ByUserAudit(final AuditConfiguration auditConfiguration, final RolesAssignmentsAudit rolesAssignmentsAudit) {
            this.auditConfiguration = auditConfiguration;
            this.rolesAssignmentsAudit = rolesAssignmentsAudit;
            this.permissionsAudit = new PermissionsAudit(auditConfiguration);
        }
    }

    /**
     * One instance is passed by reference to every node built in the tree, so all of them share
     * the same shortcut setting.
     */
    public static class AuditConfiguration {
        /**
         * True lets evaluation stop as soon as an outcome is known; false asks for every check to
         * run so the audit shows all steps.
         */
        public final boolean withComputationShortcuts;

        private AuditConfiguration(final boolean withComputationShortcuts) {
            this.withComputationShortcuts = withComputationShortcuts;
        }

        public static AuditConfiguration buildWithShortcuts() {
            return new AuditConfiguration(true);
        }

        public static AuditConfiguration buildWithNoShortcuts() {
            return new AuditConfiguration(false);
        }

        /**
         * Unconditional form: answers only whether shortcuts are allowed at all.
         */
        public boolean shouldBreak() {
            return withComputationShortcuts;
        }

        /**
         * With shortcuts on and breakCondition true this returns true. With shortcuts off it
         * returns false whatever the condition is, so the caller carries on and records every
         * remaining step.
         */
        public boolean shouldBreak(final boolean breakCondition) {
            return withComputationShortcuts && breakCondition;
        }
    }

    /**
     * Role-assignment record for one target level. It can hold child audits of the same type for
     * each inherited blueprint or artifact, which gives a recursive tree.
     */
    public static class RolesAssignmentsAudit {
        public final AuditConfiguration auditConfiguration;

        public final RoleAssignmentComputationLevel roleAssignmentComputationLevel;
        /**
         * Every factory passes true except the deleted-artifact one, where the value depends on
         * whether a current blueprint still exists.
         */
        public final boolean blueprintExists;
        /**
         * Null for the artifact-existing level built from an id alone.
         */
        @Nullable
        public final String blueprintId;
        /**
         * Set only at blueprint-version and artifact levels; null for blueprint-level audits and
         * for artifacts built from an id alone.
         */
        @Nullable
        public final BlueprintVersionId blueprintVersionId;
        /**
         * Null for blueprint and blueprint-version levels.
         */
        @Nullable
        public final String artifactId;

        public final BlueprintsInheritanceLookupAudit blueprintsInheritanceLookupAudit;
        public final ArtifactsInheritanceLookupAudit artifactsInheritanceLookupAudit;

        /**
         * Keyed by inherited blueprint id through addBlueprintInheritance, which uses put, so a
         * repeated id replaces the earlier child.
         */
        public final Map<String, RolesAssignmentsAudit> rolesAssignmentsBlueprintInheritanceAudits = new HashMap<>();
        /**
         * Keyed by inherited artifact id through addArtifactInheritance, with the same
         * replace-on-repeat behaviour.
         */
        public final Map<String, RolesAssignmentsAudit> rolesAssignmentsArtifactInheritanceAudits = new HashMap<>();

        /**
         * Keyed by role id through computeIfAbsent, so a repeated role id reuses its existing
         * record.
         */
        public final Map<String, RoleAssignmentAudit> roleAssignmentAudits = new HashMap<>();

        private RolesAssignmentsAudit(final AuditConfiguration auditConfiguration,
                                      final RoleAssignmentComputationLevel roleAssignmentComputationLevel,
                                      final boolean blueprintExists, @Nullable final String blueprintId,
                                      @Nullable final BlueprintVersionId blueprintVersionId, @Nullable final String artifactId) {
            this.auditConfiguration = auditConfiguration;
            this.roleAssignmentComputationLevel = roleAssignmentComputationLevel;
            this.blueprintExists = blueprintExists;
            this.blueprintId = blueprintId;
            this.blueprintVersionId = blueprintVersionId;
            this.artifactId = artifactId;
            // Each audit, including each copy from buildFromExisting, gets its own lookup audits
            // rather than sharing them.
            this.blueprintsInheritanceLookupAudit = new BlueprintsInheritanceLookupAudit(auditConfiguration);
            this.artifactsInheritanceLookupAudit = new ArtifactsInheritanceLookupAudit(auditConfiguration);
        }

        /**
         * Copies only the configuration, the level, the flag and the ids; every map and lookup
         * audit in the result is new and empty.
         */
        public static RolesAssignmentsAudit buildFromExisting(final RolesAssignmentsAudit rolesAssignmentsAudit) {
            return new RolesAssignmentsAudit(rolesAssignmentsAudit.auditConfiguration,
                rolesAssignmentsAudit.roleAssignmentComputationLevel, rolesAssignmentsAudit.blueprintExists,
                rolesAssignmentsAudit.blueprintId, rolesAssignmentsAudit.blueprintVersionId, rolesAssignmentsAudit.artifactId);
        }

        /**
         * Always builds a new blueprint-level child. Because put overwrites, a second call with
         * the same blueprint id drops whatever the first child had recorded.
         */
        public RolesAssignmentsAudit addBlueprintInheritance(final String blueprintId) {
            final RolesAssignmentsAudit rolesAssignmentsBlueprintInheritanceAudit =
                RolesAssignmentsAudit.buildAtBlueprintLevel(auditConfiguration, blueprintId);
            rolesAssignmentsBlueprintInheritanceAudits.put(blueprintId, rolesAssignmentsBlueprintInheritanceAudit);
            return rolesAssignmentsBlueprintInheritanceAudit;
        }

        /**
         * The child is built from the artifact id alone, so its blueprintId and blueprintVersionId
         * are null; a repeated id replaces the earlier child.
         */
        public RolesAssignmentsAudit addArtifactInheritance(final String artifactId) {
            final RolesAssignmentsAudit rolesAssignmentsArtifactInheritanceAudit =
                RolesAssignmentsAudit.buildAtArtifactExistingLevel(auditConfiguration, artifactId);
            rolesAssignmentsArtifactInheritanceAudits.put(artifactId, rolesAssignmentsArtifactInheritanceAudit);
            return rolesAssignmentsArtifactInheritanceAudit;
        }

        /**
         * Unlike the inheritance adders, a repeated role id returns the existing record, so its
         * rule audits keep accumulating.
         */
        public RoleAssignmentAudit addRoleAssignmentAudit(final String roleId) {
            return roleAssignmentAudits.computeIfAbsent(roleId, id -> new RoleAssignmentAudit(auditConfiguration));
        }

        public static RolesAssignmentsAudit buildAtBlueprintLevel(final AuditConfiguration auditConfiguration,
                                                                  final EnrichedBlueprint enrichedBlueprint) {
            // Takes the id from the enriched blueprint and delegates to the id-based overload.
            return buildAtBlueprintLevel(auditConfiguration, enrichedBlueprint.blueprint.id);
        }

        public static RolesAssignmentsAudit buildAtBlueprintLevel(final AuditConfiguration auditConfiguration,
                                                                  final String blueprintId) {
            return new RolesAssignmentsAudit(auditConfiguration, RoleAssignmentComputationLevel.BLUEPRINT, true,
                blueprintId, null, null);
        }

        public static RolesAssignmentsAudit buildAtBlueprintVersionLevel(final AuditConfiguration auditConfiguration,
                                                                         final EnrichedBlueprintVersion enrichedBlueprintVersion) {
            return buildAtBlueprintVersionLevel(auditConfiguration, enrichedBlueprintVersion.blueprintVersion.id);
        }

        public static RolesAssignmentsAudit buildAtBlueprintVersionLevel(final AuditConfiguration auditConfiguration,
                                                                         final BlueprintVersionId blueprintVersionId) {
            // The blueprint id is read from the version id, so both are set for this level.
            return new RolesAssignmentsAudit(auditConfiguration, RoleAssignmentComputationLevel.BLUEPRINT_VERSION, true,
                blueprintVersionId.blueprintId, blueprintVersionId, null);
        }

        public static RolesAssignmentsAudit buildAtArtifactExistingLevel(final AuditConfiguration auditConfiguration,
                                                                         final String artifactId) {
            // Only the artifact id is known here; addArtifactInheritance uses this for inherited
            // artifacts.
            return new RolesAssignmentsAudit(auditConfiguration, RoleAssignmentComputationLevel.ARTIFACT_EXISTING, true,
                null, null, artifactId);
        }

        public static RolesAssignmentsAudit buildAtArtifactExistingLevel(final AuditConfiguration auditConfiguration,
                                                                         final EnrichedArtifact enrichedArtifact) {
            return new RolesAssignmentsAudit(auditConfiguration, RoleAssignmentComputationLevel.ARTIFACT_EXISTING, true,
                enrichedArtifact.blueprint.id, enrichedArtifact.blueprintVersion.id, enrichedArtifact.artifact.id);
        }

        public static RolesAssignmentsAudit buildAtArtifactDeletedLevel(final AuditConfiguration auditConfiguration,
                                                                        final EnrichedDeletedArtifact enrichedDeletedArtifact) {
            // The second argument is false when no current enriched blueprint exists; the ids
            // still come from the last known artifact state.
            return new RolesAssignmentsAudit(auditConfiguration, RoleAssignmentComputationLevel.ARTIFACT_DELETED,
                enrichedDeletedArtifact.currentEnrichedBlueprint != null,
                enrichedDeletedArtifact.lastKnownEnrichedArtifact.blueprint.id,
                enrichedDeletedArtifact.lastKnownEnrichedArtifact.blueprintVersion.id,
                enrichedDeletedArtifact.lastKnownEnrichedArtifact.artifact.id);
        }
    }

    /**
     * Kind of target the assignments were computed for; each factory fixes it once and it is never
     * changed.
     */
    public enum RoleAssignmentComputationLevel {
        BLUEPRINT,
        BLUEPRINT_VERSION,
        ARTIFACT_EXISTING,
        ARTIFACT_DELETED
    }

    /**
     * Record for one role: the rules tried for it and the final status.
     */
    public static class RoleAssignmentAudit {
        public final AuditConfiguration auditConfiguration;

        /**
         * Filled in call order by addRoleAssignmentRuleAudit, so the list order follows the order
         * in which the rules were evaluated.
         */
        public final List<RoleAssignmentRuleAudit> roleAssignmentRuleAudits = new ArrayList<>();
        /**
         * Null until one of the declare methods runs; each call overwrites the previous status, so
         * the last call wins.
         */
        public RoleAssignmentStatus roleAssignmentStatus;

        private RoleAssignmentAudit(final AuditConfiguration auditConfiguration) {
            this.auditConfiguration = auditConfiguration;
        }

        public void declareRoleAlreadyAssigned() {
            roleAssignmentStatus = RoleAssignmentStatus.ROLE_ALREADY_ASSIGNED;
        }

        public void declareRoleAssigned() {
            roleAssignmentStatus = RoleAssignmentStatus.ASSIGNED;
        }

        public void declareRoleNotAssigned() {
            roleAssignmentStatus = RoleAssignmentStatus.NOT_ASSIGNED;
        }

        /**
         * Appends a new rule record that shares this configuration and returns it for the caller
         * to fill.
         */
        public RoleAssignmentRuleAudit addRoleAssignmentRuleAudit() {
            final RoleAssignmentRuleAudit roleAssignmentRuleAudit = new RoleAssignmentRuleAudit(auditConfiguration);
            roleAssignmentRuleAudits.add(roleAssignmentRuleAudit);
            return roleAssignmentRuleAudit;
        }
    }

    public enum RoleAssignmentStatus {
        ROLE_ALREADY_ASSIGNED,
        ASSIGNED,
        NOT_ASSIGNED
    }

    /**
     * Ordered log of blueprint inheritance lookups; repeated blueprint ids are kept as separate
     * entries.
     */
    public static class BlueprintsInheritanceLookupAudit {
        public final AuditConfiguration auditConfiguration;
        /**
         * Not final, so the whole list can be replaced from outside.
         */
        public List<BlueprintInheritanceLookupAudit> blueprintInheritanceLookupAudits = new ArrayList<>();

        private BlueprintsInheritanceLookupAudit(final AuditConfiguration auditConfiguration) {
            this.auditConfiguration = auditConfiguration;
        }

        /**
         * Appends a new lookup entry and returns it so the caller can later set
         * inheritanceValidAndFound.
         */
        public BlueprintInheritanceLookupAudit addBlueprintInheritanceLookupAudit(final String blueprintId) {
            final BlueprintInheritanceLookupAudit newBPAudit = new BlueprintInheritanceLookupAudit(auditConfiguration, blueprintId);
            blueprintInheritanceLookupAudits.add(newBPAudit);
            return newBPAudit;
        }
    }

    public static class BlueprintInheritanceLookupAudit {
        public final AuditConfiguration auditConfiguration;
        public final String blueprintId;
        /**
         * Stays false unless the caller sets it after a successful lookup.
         */
        public boolean inheritanceValidAndFound = false;

        private BlueprintInheritanceLookupAudit(final AuditConfiguration auditConfiguration, final String blueprintId) {
            this.auditConfiguration = auditConfiguration;
            this.blueprintId = blueprintId;
        }
    }

    /**
     * Artifact inheritance lookups, kept in two maps: one by field id, for the fields used to find
     * parent artifacts, and one by artifact id.
     */
    public static class ArtifactsInheritanceLookupAudit {
        public final AuditConfiguration auditConfiguration;
        /**
         * Keyed by field id; addArtifactInheritanceLookupFieldAudit uses put, so a repeated field
         * id replaces the earlier entry.
         */
        public final Map<String, ArtifactInheritanceLookupFieldAudit> artifactInheritanceLookupFieldAudits = new HashMap<>();
        /**
         * Keyed by artifact id, also replaced on a repeated id.
         */
        public final Map<String, ArtifactInheritanceLookupAudit> artifactInheritanceLookupAudits = new HashMap<>();


        private ArtifactsInheritanceLookupAudit(final AuditConfiguration auditConfiguration) {
            this.auditConfiguration = auditConfiguration;
        }

        /**
         * Always creates a new field entry, even when one exists for this field id.
         */
        public ArtifactInheritanceLookupFieldAudit addArtifactInheritanceLookupFieldAudit(final String fieldId) {
            final ArtifactInheritanceLookupFieldAudit fieldAudit = new ArtifactInheritanceLookupFieldAudit(auditConfiguration, fieldId);
            artifactInheritanceLookupFieldAudits.put(fieldId, fieldAudit);
            return fieldAudit;
        }

        /**
         * Always creates a new entry with inheritanceValidAndFound false and overwrites any
         * earlier entry for the same artifact id.
         */
        public ArtifactInheritanceLookupAudit addArtifactInheritanceAudit(final String artifactId) {
            final ArtifactInheritanceLookupAudit artifactInheritanceAudit = new ArtifactInheritanceLookupAudit(auditConfiguration, artifactId);
            artifactInheritanceLookupAudits.put(artifactId, artifactInheritanceAudit);
            return artifactInheritanceAudit;
        }
    }

    /**
     * Records one field read during artifact inheritance lookup: its definition, its value and the
     * artifact ids resolved from it.
     */
    public static class ArtifactInheritanceLookupFieldAudit {
        public final AuditConfiguration auditConfiguration;
        public final String fieldId;
        /**
         * Nullable, so it may be left unset, for example when the field has no definition.
         */
        @Nullable
        public FieldDefinition fieldDefinition;
        @Nullable
        public Object fieldValue;
        /**
         * Not final and empty at creation; the caller appends the resolved ids.
         */
        public List<String> resolvedArtifactIds = new ArrayList<>();

        private ArtifactInheritanceLookupFieldAudit(final AuditConfiguration auditConfiguration, final String fieldId) {
            this.auditConfiguration = auditConfiguration;
            this.fieldId = fieldId;
        }
    }

    public static class ArtifactInheritanceLookupAudit {
        public final AuditConfiguration auditConfiguration;
        public final String artifactId;
        /**
         * Stays false unless the caller sets it.
         */
        public boolean inheritanceValidAndFound = false;

        private ArtifactInheritanceLookupAudit(final AuditConfiguration auditConfiguration, final String artifactId) {
            this.auditConfiguration = auditConfiguration;
            this.artifactId = artifactId;
        }
    }

    /**
     * Record for one assignment rule: the user matches, the field-based matches, the criteria and
     * the overall result.
     */
    public static class RoleAssignmentRuleAudit {
        public final AuditConfiguration auditConfiguration;
        public final List<UserMatchAudit> userMatchAudits = new ArrayList<>();
        public final List<FieldUserMatchAudit> fieldUserMatchAudits = new ArrayList<>();
        /**
         * Java default false until declareUserMatched is called.
         */
        public boolean userMatch;
        public final List<CriterionAudit> criterionAudits = new ArrayList<>();
        /**
         * Null until declareValid or declareNotValid runs; the last call wins.
         */
        public RoleAssignmentRuleStatus ruleResult;

        private RoleAssignmentRuleAudit(final AuditConfiguration auditConfiguration) {
            this.auditConfiguration = auditConfiguration;
        }

        /**
         * Appends an empty match entry; the caller then sets its type and its match result.
         */
        public UserMatchAudit addUserMatchAudit() {
            final UserMatchAudit userMatchAudit = new UserMatchAudit();
            userMatchAudits.add(userMatchAudit);
            return userMatchAudit;
        }

        /**
         * Sets fieldId and fieldValue at creation; the type and the match flag are set later
         * through the entry's declare methods.
         */
        public FieldUserMatchAudit addFieldUserMatchAudit(final String fieldId, final Object fieldValue) {
            final FieldUserMatchAudit fieldUserMatchAudit = new FieldUserMatchAudit();
            fieldUserMatchAudit.fieldId = fieldId;
            fieldUserMatchAudit.fieldValue = fieldValue;
            fieldUserMatchAudits.add(fieldUserMatchAudit);
            return fieldUserMatchAudit;
        }

        /**
         * The criterion is set after the entry is added; the list holds the same reference, so the
         * order of these steps does not change the result.
         */
        public CriterionAudit addCriterionAudit(final Criterion criterion) {
            final CriterionAudit criterionAudit = new CriterionAudit();
            criterionAudits.add(criterionAudit);
            criterionAudit.criterion = criterion;
            return criterionAudit;
        }

        public void declareValid() {
            this.ruleResult = RoleAssignmentRuleStatus.VALID;
        }

        public void declareNotValid() {
            this.ruleResult = RoleAssignmentRuleStatus.NOT_VALID;
        }

        public void declareUserMatched() {
            this.userMatch = true;
        }
        public void declareUserNotMatched() {
            this.userMatch = false;
        }
    }

    /**
     * One tested user, group or global API key and whether it matched; private constructor, so
     * entries come only from addUserMatchAudit.
     */
    public static class UserMatchAudit {
        public UserMatchType type;
        public String value;
        /**
         * Java default false until declareMatched is called.
         */
        public boolean match;

        private UserMatchAudit() {}

        /**
         * Each declareType method sets the type and stores its argument in value; calling another
         * one overwrites both.
         */
        public void declareTypeUser(final String user) {
            this.type = UserMatchType.USER;
            this.value = user;
        }

        public void declareTypeGroup(final String group) {
            this.type = UserMatchType.GROUP;
            this.value = group;
        }

        public void declareTypeGlobalAPIKey(final String apiKey) {
            this.type = UserMatchType.GLOBAL_API_KEY;
            this.value = apiKey;
        }

        public void declareMatched() {
            this.match = true;
        }

        public void declareNotMatched() {
            this.match = false;
        }
    }

    /**
     * Match through an artifact field. Its declareType methods take no value because the tested
     * value is already in fieldValue.
     */
    public static class FieldUserMatchAudit {
        public String fieldId;
        public Object fieldValue;
        public UserMatchType type;
        public boolean match;

        private FieldUserMatchAudit() {}

        /**
         * Marks a field that does not exist, the one case of UserMatchType without a user-side
         * match.
         */
        public void declareTypeNotExistingField() {
            this.type = UserMatchType.NOT_EXISTING_FIELD;
        }

        public void declareTypeUser() {
            this.type = UserMatchType.USER;
        }

        public void declareTypeGroup() {
            this.type = UserMatchType.GROUP;
        }

        public void declareTypeAPIKey() {
            this.type = UserMatchType.GLOBAL_API_KEY;
        }

        public void declareMatched() {
            this.match = true;
        }

        public void declareNotMatched() {
            this.match = false;
        }
    }

    /**
     * One criterion check: the criterion, the value tested against it and whether that value
     * complied.
     */
    public static class CriterionAudit {
        @Nullable
        public Object testedValue;
        public Criterion criterion;
        /**
         * Java default false, so an entry the caller never updates reads as not complying.
         */
        public boolean complies;

        private CriterionAudit() {}
    }

    /**
     * Shared by UserMatchAudit and FieldUserMatchAudit; NOT_EXISTING_FIELD is set only by
     * FieldUserMatchAudit.
     */
    public enum UserMatchType {
        USER,
        GROUP,
        GLOBAL_API_KEY,
        NOT_EXISTING_FIELD
    }

    public enum RoleAssignmentRuleStatus {
        VALID,
        NOT_VALID
    }

    /**
     * Record of the permissions computed after role assignment: which blueprint permissions were
     * used, the artifact-level reasons and the reasons for each field.
     */
    public static class PermissionsAudit {
        public final AuditConfiguration auditConfiguration;

        /**
         * Null until a declareUsed method runs; usedBlueprintPermissions has no setter and is
         * assigned directly.
         */
        public BlueprintPermissionsUsed usedBlueprintPermissionsType;
        public BlueprintPermissions usedBlueprintPermissions;

        public final ArtifactPermissionsAudit artifactPermissionsAudit;
        public final Map<String, FieldPermissionAudit> fieldPermissionAuditMap = new HashMap<>();

        private PermissionsAudit(final AuditConfiguration auditConfiguration) {
            this.auditConfiguration = auditConfiguration;
            this.artifactPermissionsAudit = new ArtifactPermissionsAudit(auditConfiguration);
        }

        public void declareUsedDefaultPermissions() {
            usedBlueprintPermissionsType = BlueprintPermissionsUsed.DEFAULT;
        }

        public void declareUsedBPPermissions() {
            usedBlueprintPermissionsType = BlueprintPermissionsUsed.CONFIGURED;
        }

        /**
         * computeIfAbsent returns the existing record for a repeated field id, so its reasons keep
         * accumulating.
         */
        public FieldPermissionAudit addFieldPermissionAudit(final String fieldId) {
            return fieldPermissionAuditMap.computeIfAbsent(fieldId, id -> new FieldPermissionAudit(auditConfiguration));
        }
    }

    public enum BlueprintPermissionsUsed {
        CONFIGURED,
        DEFAULT
    }

    /**
     * For each of read, write, create, delete and admin, the list of reasons that granted it, plus
     * two flags set directly by the caller.
     */
    public static class ArtifactPermissionsAudit {
        public final AuditConfiguration auditConfiguration;

        public boolean systemLocked;
        public boolean isGovernArchitect;

        public final List<PermissionReason> artifactReadReasons = new ArrayList<>();
        public final List<PermissionReason> artifactWriteReasons = new ArrayList<>();
        public final List<PermissionReason> artifactCreateReasons = new ArrayList<>();
        public final List<PermissionReason> artifactDeleteReasons = new ArrayList<>();
        public final List<PermissionReason> artifactAdminReasons = new ArrayList<>();

        private ArtifactPermissionsAudit(final AuditConfiguration auditConfiguration) {
            this.auditConfiguration = auditConfiguration;
        }

        /**
         * Adds the shared singleton reason, so every everyone entry in the lists is the same
         * object.
         */
        public void addEveryonePermissions(final ArtifactPermissionsItem permissionsItem) {
            addReason(permissionsItem, EveryonePermissionReason.INSTANCE);
        }

        /**
         * Builds a new reason carrying the role id on each call.
         */
        public void addRolePermissions(final ArtifactPermissionsItem permissionsItem, final String role) {
            addReason(permissionsItem, RolePermissionReason.build(role));
        }

        /**
         * Appends the reason to the list of each permission the item grants. For example, an item
         * granting read and write only adds it to the read and write lists and leaves the create,
         * delete and admin lists unchanged. Nothing removes duplicates, so the same role added
         * twice appears twice.
         */
        private void addReason(final ArtifactPermissionsItem permissionsItem, final PermissionReason reason) {
            if (permissionsItem.hasReadPermission()) {
                artifactReadReasons.add(reason);
            }
            if (permissionsItem.hasWritePermission()) {
                artifactWriteReasons.add(reason);
            }
            if (permissionsItem.hasCreatePermission()) {
                artifactCreateReasons.add(reason);
            }
            if (permissionsItem.hasDeletePermission()) {
                artifactDeleteReasons.add(reason);
            }
            if (permissionsItem.hasAdminPermission()) {
                artifactAdminReasons.add(reason);
            }
        }
    }

    /**
     * Read and write reasons for one field, with flags the caller sets directly.
     */
    public static class FieldPermissionAudit {
        public final AuditConfiguration auditConfiguration;

        public boolean isGovernArchitect;
        public boolean isArtifactAdmin;

        public final List<PermissionReason> readReasons = new ArrayList<>();
        public final List<PermissionReason> writeReasons = new ArrayList<>();

        private FieldPermissionAudit(final AuditConfiguration auditConfiguration) {
            this.auditConfiguration = auditConfiguration;
        }

        public void addEveryonePermissions(final FieldPermissionsItem permissionsItem) {
            addReason(permissionsItem, EveryonePermissionReason.INSTANCE);
        }

        /**
         * Same as addEveryonePermissions, but tagged with the field-default reason so default
         * grants can be told apart from configured ones.
         */
        public void addEveryoneFieldDefaultPermissions(final FieldPermissionsItem permissionsItem) {
            addReason(permissionsItem, EveryoneFieldDefaultPermissionReason.INSTANCE);
        }

        public void addRolePermissions(final FieldPermissionsItem permissionsItem, final String role) {
            addReason(permissionsItem, RolePermissionReason.build(role));
        }

        /**
         * Role-based counterpart of the field-default reason; builds a new reason carrying the
         * role id.
         */
        public void addRoleDefaultPermissions(final FieldPermissionsItem permissionsItem, final String role) {
            addReason(permissionsItem, RoleDefaultPermissionReason.build(role));
        }

        /**
         * Appends the reason only to the lists whose permission the item grants. For example, a
         * read-only item adds it to readReasons and leaves writeReasons unchanged.
         */
        private void addReason(final FieldPermissionsItem permissionsItem, final PermissionReason reason) {
            if (permissionsItem.hasReadPermission()) {
                readReasons.add(reason);
            }
            if (permissionsItem.hasWritePermission()) {
                writeReasons.add(reason);
            }
        }
    }

    /**
     * Registers each concrete reason class with its TYPE string; a new subclass has no mapping
     * unless an entry is added here.
     */
    @PolyJSON({
        @Mapping(value = EveryonePermissionReason.class, type = EveryonePermissionReason.TYPE),
        @Mapping(value = EveryoneFieldDefaultPermissionReason.class, type = EveryoneFieldDefaultPermissionReason.TYPE),
        @Mapping(value = RolePermissionReason.class, type = RolePermissionReason.TYPE),
        @Mapping(value = RoleDefaultPermissionReason.class, type = RoleDefaultPermissionReason.TYPE)
    })
    public static abstract class PermissionReason {}
    /**
     * Holds no state, so the single shared INSTANCE, with its private constructor, serves every
     * use.
     */
    public static class EveryonePermissionReason extends PermissionReason {
        public static final String TYPE = "everyone";
        public static final EveryonePermissionReason INSTANCE = new EveryonePermissionReason();

        private EveryonePermissionReason() {}
    }

    /**
     * Stateless singleton as well, kept apart from EveryonePermissionReason by its own TYPE.
     */
    public static class EveryoneFieldDefaultPermissionReason extends PermissionReason {
        public static final String TYPE = "everyone-field-default";
        public static final EveryoneFieldDefaultPermissionReason INSTANCE = new EveryoneFieldDefaultPermissionReason();

        private EveryoneFieldDefaultPermissionReason() {}
    }

    /**
     * Carries the role that granted the permission; build returns a new instance on each call.
     */
    public static class RolePermissionReason extends PermissionReason {
        public static final String TYPE = "role";

        public String roleId;

        private RolePermissionReason() {}

        public static RolePermissionReason build(final String roleId) {
            final RolePermissionReason reason = new RolePermissionReason();
            reason.roleId = roleId;
            return reason;
        }
    }

    /**
     * Same shape as RolePermissionReason but with its own TYPE, used for default field permissions
     * granted by a role.
     */
    public static class RoleDefaultPermissionReason extends PermissionReason {
        public static final String TYPE = "role-default";

        public String roleId;

        private RoleDefaultPermissionReason() {}

        public static RoleDefaultPermissionReason build(final String roleId) {
            final RoleDefaultPermissionReason reason = new RoleDefaultPermissionReason();
            reason.roleId = roleId;
            return reason;
        }
    }
}
