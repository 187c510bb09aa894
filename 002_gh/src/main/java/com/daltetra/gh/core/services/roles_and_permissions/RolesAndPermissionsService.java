/*
 * Computes which roles an identity holds and the effective permissions that follow on a blueprint,
 * a blueprint version, a live artifact or a deleted artifact, and a keyed permission map for a
 * live artifact. Each level has a compute entry point that takes an AuthCtx and returns a context,
 * and an audit entry point that resolves an identifier and an object id itself and returns the
 * filled audit record. Both entry points of a level share one private helper. The helper runs two
 * steps in a fixed order: role assignment, then effective permissions from those roles. It stores
 * the assembled context on the audit record as well as returning it.
 */
package com.daltetra.gh.core.services.roles_and_permissions;

import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.gh.core.models.blueprints.BlueprintVersionId;
import com.daltetra.gh.core.models.enriched.EnrichedArtifact;
import com.daltetra.gh.core.models.enriched.EnrichedBlueprint;
import com.daltetra.gh.core.models.enriched.EnrichedBlueprintVersion;
import com.daltetra.gh.core.models.enriched.EnrichedDeletedArtifact;
import com.daltetra.gh.core.models.roles.AssignedRolesAndPermissionsCtx;
import com.daltetra.gh.core.models.roles.audit.RolesAndPermissionsAudit;
import com.daltetra.gh.core.models.roles.permissions.EffectivePermissionsItem;
import com.daltetra.gh.core.services.artifacts.IArtifactHistoryAwareService;
import com.daltetra.gh.core.services.artifacts.IArtifactsDataService;
import com.daltetra.gh.core.services.blueprints.IBlueprintsDataService;
import com.daltetra.gh.core.services.roles_and_permissions.computation.assigned_roles.IUserBlueprintRoleAssignmentsComputationService;
import com.daltetra.gh.core.services.roles_and_permissions.computation.assigned_roles.IUsersAndAPIKeysBlueprintRoleAssignmentsComputationService;
import com.daltetra.gh.core.services.roles_and_permissions.computation.effective_permissions.IEffectivePermissionsComputationService;
import com.daltetra.gh.core.services.system.SystemProvidedConstants;
import com.daltetra.gh.core.services.utils.GHReadonlyTransaction;
import com.daltetra.gh.core.services.validation.errors.ValidationException;
import com.daltetra.gh.core.utils.Either;
import com.daltetra.gh.security.AuthCtxCreationService;
import com.daltetra.gh.security.PermissionsService;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Holds no per-call state: apart from the injected collaborators and a static logger, every audit
 * record and result is created inside a call and handed back.
 */
@Service
public class RolesAndPermissionsService implements IRolesAndPermissionsService {

	/* Injected fields */

	@Autowired
	private IUserBlueprintRoleAssignmentsComputationService blueprintRoleAssignmentsComputationService;
	/**
	 * Used only by the keyed artifact path, which works with per-role
	 * UserLoginsAndAPIKeyIdsForRole entries instead of one caller's role set.
	 */
	@Autowired
	private IUsersAndAPIKeysBlueprintRoleAssignmentsComputationService usersAndAPIKeysBlueprintRoleAssignmentsComputationService;
	/**
	 * Used only by the live-artifact audit, to load the artifact from its id.
	 */
	@Autowired
	private IArtifactsDataService artifactsDataService;
	/**
	 * Loads the blueprint or blueprint version for the two blueprint-side audit entry points.
	 */
	@Autowired
	private IBlueprintsDataService blueprintsDataService;
	/**
	 * Used by the deleted-artifact audit, whose lookup can return either a live or a deleted
	 * artifact.
	 */
	@Autowired
	private IArtifactHistoryAwareService artifactHistoryAwareService;
	/**
	 * Each audit entry point turns its identifier string into an AuthCtx here, so an audit can be
	 * run for any identifier passed in rather than for an existing context.
	 */
	@Autowired
	private AuthCtxCreationService authCtxCreationService;
	/**
	 * Supplies the governance-architect flag for a single AuthCtx; the keyed artifact path takes
	 * that flag from its caller instead.
	 */
	@Autowired
	private PermissionsService permissionsService;
	/**
	 * Second step of every computation: combines a role set, blueprint permissions and flags into
	 * an EffectivePermissionsItem.
	 */
	@Autowired
	private IEffectivePermissionsComputationService effectivePermissionsComputationService;


	/* Compute assigned roles and permissions: at blueprint level */

	@Override
	@GHReadonlyTransaction
	public AssignedRolesAndPermissionsCtx computeAssignedRolesAndPermissionsCtxAtBlueprintLevel(
			final AuthCtx authCtx,
			final EnrichedBlueprint enrichedBlueprint) throws IOException {
		// Compute entry points use the shortcut audit configuration, while the audit entry points
		// use the no-shortcut one; the helper that does the work is the same in both cases.
		final RolesAndPermissionsAudit rolesAndPermissionsAudit = RolesAndPermissionsAudit.buildAtBlueprintLevel(
				RolesAndPermissionsAudit.AuditConfiguration.buildWithShortcuts(),
				enrichedBlueprint);
		// The audit record stays local here; only the assembled context reaches the caller.
		return computeAssignedRolesAndPermissionsCtxAtBlueprintLevelWithAudit(authCtx, enrichedBlueprint, rolesAndPermissionsAudit);
	}

	/**
	 * Blueprint-level audit: takes an identifier and a blueprint id, and returns the audit record
	 * instead of the context.
	 */
	@Override
	@GHReadonlyTransaction
	public RolesAndPermissionsAudit auditAssignedRolesAndPermissionsCtxAtBlueprintLevel(
			final String authIdentifier,
			final String blueprintId) throws IOException, DKUSecurityException {
		final AuthCtx userAuthCtx = authCtxCreationService.create_autoTxn(authIdentifier);
		final EnrichedBlueprint enrichedBlueprint = blueprintsDataService.getBlueprint(blueprintId);
		final RolesAndPermissionsAudit rolesAndPermissionsAudit = RolesAndPermissionsAudit.buildAtBlueprintLevel(
				RolesAndPermissionsAudit.AuditConfiguration.buildWithNoShortcuts(),
				enrichedBlueprint);
		// The returned context is discarded because the helper has already stored it on the audit
		// record returned below.
		computeAssignedRolesAndPermissionsCtxAtBlueprintLevelWithAudit(userAuthCtx, enrichedBlueprint, rolesAndPermissionsAudit);
		return rolesAndPermissionsAudit;
	}

	/**
	 * Passes the record's rolesAssignmentsAudit part to role assignment and its permissionsAudit
	 * part to permission computation, then builds the context.
	 */
	private AssignedRolesAndPermissionsCtx computeAssignedRolesAndPermissionsCtxAtBlueprintLevelWithAudit(
			final AuthCtx authCtx,
			final EnrichedBlueprint enrichedBlueprint,
			final RolesAndPermissionsAudit rolesAndPermissionsAudit) throws IOException {
		// Roles are computed first because the permission step takes this set as its input.
		final Set<String> assignedRoles = blueprintRoleAssignmentsComputationService.computeRolesAtBlueprintLevel(
				authCtx,
				enrichedBlueprint,
				rolesAndPermissionsAudit.rolesAssignmentsAudit);
		// At blueprint level no version exists, so null goes where the version and artifact levels
		// pass a blueprint version. The lock flag is looked up by blueprint id, and the fourth
		// flag is a literal true, as on every live object.
		final EffectivePermissionsItem effectivePermissionsItem = effectivePermissionsComputationService.computeEffectivePermissionsAtBlueprintLevel(
				assignedRoles,
				permissionsService.isGovernArchitect(authCtx),
				SystemProvidedConstants.isArtifactsSystemLockEnabledForBlueprint(enrichedBlueprint.blueprint.id),
				true,
				enrichedBlueprint.blueprintPermissions,
				null,
				rolesAndPermissionsAudit.permissionsAudit);
		final AssignedRolesAndPermissionsCtx assignedRolesAndPermissionsCtx = new AssignedRolesAndPermissionsCtx();
		assignedRolesAndPermissionsCtx.assignedRoles = assignedRoles;
		assignedRolesAndPermissionsCtx.effectivePermissionsItem = effectivePermissionsItem;
		// Storing the context on the record lets audit callers see the final roles and permissions
		// next to the trace that produced them.
		rolesAndPermissionsAudit.assignedRolesAndPermissionsCtx = assignedRolesAndPermissionsCtx;
		return assignedRolesAndPermissionsCtx;
	}


	/* Compute assigned roles and permissions: at blueprint version level */

	@Override
	@GHReadonlyTransaction
	public AssignedRolesAndPermissionsCtx computeAssignedRolesAndPermissionsCtxAtBlueprintVersionLevel(
			final AuthCtx authCtx,
			final EnrichedBlueprintVersion enrichedBlueprintVersion) throws IOException {
		// Same pattern as the blueprint level, with the audit record built for a blueprint
		// version.
		final RolesAndPermissionsAudit rolesAndPermissionsAudit = RolesAndPermissionsAudit.buildAtBlueprintVersionLevel(
				RolesAndPermissionsAudit.AuditConfiguration.buildWithShortcuts(),
				enrichedBlueprintVersion);
		return computeAssignedRolesAndPermissionsCtxAtBlueprintVersionLevelWithAudit(authCtx, enrichedBlueprintVersion, rolesAndPermissionsAudit);
	}

	/**
	 * Blueprint-version audit: identifier and version id in, filled audit record out.
	 */
	@Override
	@GHReadonlyTransaction
	public RolesAndPermissionsAudit auditAssignedRolesAndPermissionsCtxAtBlueprintVersionLevel(
			final String authIdentifier,
			final BlueprintVersionId blueprintVersionId) throws IOException, DKUSecurityException {
		final AuthCtx userAuthCtx = authCtxCreationService.create_autoTxn(authIdentifier);
		final EnrichedBlueprintVersion enrichedBlueprintVersion = blueprintsDataService.getBlueprintVersion(blueprintVersionId);
		final RolesAndPermissionsAudit rolesAndPermissionsAudit = RolesAndPermissionsAudit.buildAtBlueprintVersionLevel(
				RolesAndPermissionsAudit.AuditConfiguration.buildWithNoShortcuts(),
				enrichedBlueprintVersion);
		// Result discarded; the record already holds the context after this call.
		computeAssignedRolesAndPermissionsCtxAtBlueprintVersionLevelWithAudit(userAuthCtx, enrichedBlueprintVersion, rolesAndPermissionsAudit);
		return rolesAndPermissionsAudit;
	}

	/**
	 * Differs from the blueprint helper only in the two computation methods it calls and in
	 * passing the blueprint version instead of null.
	 */
	private AssignedRolesAndPermissionsCtx computeAssignedRolesAndPermissionsCtxAtBlueprintVersionLevelWithAudit(
			final AuthCtx authCtx,
			final EnrichedBlueprintVersion enrichedBlueprintVersion,
			final RolesAndPermissionsAudit rolesAndPermissionsAudit) throws IOException {
		final Set<String> assignedRoles = blueprintRoleAssignmentsComputationService.computeRolesAtBlueprintVersionLevel(
				authCtx,
				enrichedBlueprintVersion,
				rolesAndPermissionsAudit.rolesAssignmentsAudit);
		// Blueprint permissions and the version both come from the enriched version, and the lock
		// flag from its blueprint id.
		final EffectivePermissionsItem effectivePermissionsItem = effectivePermissionsComputationService.computeEffectivePermissionsAtBlueprintVersionLevel(
				assignedRoles,
				permissionsService.isGovernArchitect(authCtx),
				SystemProvidedConstants.isArtifactsSystemLockEnabledForBlueprint(enrichedBlueprintVersion.blueprint.id),
				true,
				enrichedBlueprintVersion.blueprintPermissions,
				enrichedBlueprintVersion.blueprintVersion,
				rolesAndPermissionsAudit.permissionsAudit);
		final AssignedRolesAndPermissionsCtx assignedRolesAndPermissionsCtx = new AssignedRolesAndPermissionsCtx();
		assignedRolesAndPermissionsCtx.assignedRoles = assignedRoles;
		assignedRolesAndPermissionsCtx.effectivePermissionsItem = effectivePermissionsItem;
		rolesAndPermissionsAudit.assignedRolesAndPermissionsCtx = assignedRolesAndPermissionsCtx;
		return assignedRolesAndPermissionsCtx;
	}


	/* Compute assigned roles and permissions: at existing artifact level */

	@Override
	@GHReadonlyTransaction
	public AssignedRolesAndPermissionsCtx computeAssignedRolesAndPermissionsCtxAtExistingArtifactLevel(
			final AuthCtx authCtx,
			final EnrichedArtifact enrichedArtifact) throws IOException {
		// Builds the record at existing-artifact level with the shortcut configuration.
		final RolesAndPermissionsAudit rolesAndPermissionsAudit = RolesAndPermissionsAudit.buildAtArtifactExistingLevel(
				RolesAndPermissionsAudit.AuditConfiguration.buildWithShortcuts(),
				enrichedArtifact);
		return computeAssignedRolesAndPermissionsCtxAtExistingArtifactLevelWithAudit(authCtx, enrichedArtifact, rolesAndPermissionsAudit);
	}

	/**
	 * Returns permissions for many keys in one call instead of for one AuthCtx, so the
	 * governance-architect flags arrive as a caller-supplied map rather than from
	 * permissionsService.
	 */
	@Override
	@GHReadonlyTransaction
	public Map<String, EffectivePermissionsItem> computeAllUsersEffectivePermissionsItemAtExistingArtifactLevel(
			final EnrichedArtifact enrichedArtifact,
			final Map<String, Boolean> isGovernArchitect) throws IOException {
		final RolesAndPermissionsAudit rolesAndPermissionsAudit = RolesAndPermissionsAudit.buildAtArtifactExistingLevel(
				RolesAndPermissionsAudit.AuditConfiguration.buildWithShortcuts(),
				enrichedArtifact);
		// Like the other compute entry points, the audit record is not returned.
		return computeAllUsersEffectivePermissionsItemAtExistingArtifactLevelWithAudit(enrichedArtifact, isGovernArchitect, rolesAndPermissionsAudit);
	}

	/**
	 * Unlike the single-identity helpers, it hands the whole audit record to both services and
	 * stores nothing back on it.
	 */
	private Map<String, EffectivePermissionsItem> computeAllUsersEffectivePermissionsItemAtExistingArtifactLevelWithAudit(
			final EnrichedArtifact enrichedArtifact,
			final Map<String, Boolean> isGovernArchitect,
			final RolesAndPermissionsAudit rolesAndPermissionsAudit) throws IOException {
		// No AuthCtx is involved: the role step works from the artifact alone and yields per-role
		// UserLoginsAndAPIKeyIdsForRole entries.
		final List<IUserBlueprintRoleAssignmentsComputationService.UserLoginsAndAPIKeyIdsForRole> assignedRoles =
				usersAndAPIKeysBlueprintRoleAssignmentsComputationService.computeUserLoginsAndAPIKeyIdsForRolesAtArtifactExistingLevel(
						enrichedArtifact,
						rolesAndPermissionsAudit);
		// Apart from the role list and the flag map, the arguments match those of the
		// single-identity artifact path: lock flag by blueprint id, literal true, blueprint
		// permissions and version.
		return effectivePermissionsComputationService.computeAllUsersEffectivePermissionsAtArtifactLevel(
				assignedRoles,
				isGovernArchitect,
				SystemProvidedConstants.isArtifactsSystemLockEnabledForBlueprint(enrichedArtifact.blueprint.id),
				true,
				enrichedArtifact.blueprintPermissions,
				enrichedArtifact.blueprintVersion,
				rolesAndPermissionsAudit);
	}

	/**
	 * Live-artifact audit: identifier and artifact id in, filled audit record out.
	 */
	@Override
	@GHReadonlyTransaction
	public RolesAndPermissionsAudit auditAssignedRolesAndPermissionsCtxAtExistingArtifactLevel(
			final String authIdentifier,
			final String artifactId) throws IOException, DKUSecurityException {
		final AuthCtx userAuthCtx = authCtxCreationService.create_autoTxn(authIdentifier);
		final EnrichedArtifact enrichedArtifact = artifactsDataService.getArtifact(artifactId);
		final RolesAndPermissionsAudit rolesAndPermissionsAudit = RolesAndPermissionsAudit.buildAtArtifactExistingLevel(
				RolesAndPermissionsAudit.AuditConfiguration.buildWithNoShortcuts(),
				enrichedArtifact);
		// Result discarded; the helper stores the context on the record.
		computeAssignedRolesAndPermissionsCtxAtExistingArtifactLevelWithAudit(userAuthCtx, enrichedArtifact, rolesAndPermissionsAudit);
		return rolesAndPermissionsAudit;
	}

	/**
	 * Shared by both single-identity live-artifact entry points; reads the blueprint id, blueprint
	 * permissions and version from the enriched artifact.
	 */
	private AssignedRolesAndPermissionsCtx computeAssignedRolesAndPermissionsCtxAtExistingArtifactLevelWithAudit(
			final AuthCtx authCtx,
			final EnrichedArtifact enrichedArtifact,
			final RolesAndPermissionsAudit rolesAndPermissionsAudit) throws IOException {
		final Set<String> assignedRoles = blueprintRoleAssignmentsComputationService.computeRolesAtArtifactExistingLevel(
				authCtx,
				enrichedArtifact,
				rolesAndPermissionsAudit.rolesAssignmentsAudit);
		// Live and deleted artifacts share computeEffectivePermissionsAtArtifactLevel; only the
		// arguments passed differ.
		final EffectivePermissionsItem effectivePermissionsItem = effectivePermissionsComputationService.computeEffectivePermissionsAtArtifactLevel(
				assignedRoles,
				permissionsService.isGovernArchitect(authCtx),
				SystemProvidedConstants.isArtifactsSystemLockEnabledForBlueprint(enrichedArtifact.blueprint.id),
				true,
				enrichedArtifact.blueprintPermissions,
				enrichedArtifact.blueprintVersion,
				rolesAndPermissionsAudit.permissionsAudit);
		final AssignedRolesAndPermissionsCtx assignedRolesAndPermissionsCtx = new AssignedRolesAndPermissionsCtx();
		assignedRolesAndPermissionsCtx.assignedRoles = assignedRoles;
		assignedRolesAndPermissionsCtx.effectivePermissionsItem = effectivePermissionsItem;
		rolesAndPermissionsAudit.assignedRolesAndPermissionsCtx = assignedRolesAndPermissionsCtx;
		return assignedRolesAndPermissionsCtx;
	}


	/* Compute assigned roles and permissions: at deleted artifact level */

	@Override
	@GHReadonlyTransaction
	public AssignedRolesAndPermissionsCtx computeAssignedRolesAndPermissionsCtxAtArtifactDeletedLevel(
			final AuthCtx authCtx,
			final EnrichedDeletedArtifact enrichedDeletedArtifact) throws IOException {
		// Builds the record at deleted-artifact level from the deleted artifact itself.
		final RolesAndPermissionsAudit rolesAndPermissionsAudit = RolesAndPermissionsAudit.buildAtArtifactDeletedLevel(
				RolesAndPermissionsAudit.AuditConfiguration.buildWithShortcuts(),
				enrichedDeletedArtifact);
		return computeAssignedRolesAndPermissionsCtxAtArtifactDeletedLevelWithAudit(authCtx, enrichedDeletedArtifact, rolesAndPermissionsAudit);
	}

	/**
	 * Deleted-artifact audit: the id may point to a live or a deleted artifact, and only the
	 * deleted form is accepted.
	 */
	@Override
	@GHReadonlyTransaction
	public RolesAndPermissionsAudit auditAssignedRolesAndPermissionsCtxAtArtifactDeletedLevel(
			final String authIdentifier,
			final String artifactId) throws IOException, DKUSecurityException {
		// The identity is resolved before the artifact lookup, so it is built even when the check
		// below rejects the id.
		final AuthCtx userAuthCtx = authCtxCreationService.create_autoTxn(authIdentifier);
		// Per the Either type parameters, Left holds a live artifact and Right a deleted one.
		final Either<EnrichedArtifact, EnrichedDeletedArtifact> artifact = artifactHistoryAwareService.getHistoryAwareArtifact(artifactId);
		// Rejects ids of artifacts that still exist: for such an id a ValidationException naming
		// the id is thrown and no role or permission computation runs.
		if (artifact.isLeft()) {
			throw new ValidationException("Artifact " + artifactId + " is not deleted");
		}
		// Past the check, only the deleted form remains.
		final EnrichedDeletedArtifact enrichedDeletedArtifact = artifact.getRight();
		final RolesAndPermissionsAudit rolesAndPermissionsAudit = RolesAndPermissionsAudit.buildAtArtifactDeletedLevel(
				RolesAndPermissionsAudit.AuditConfiguration.buildWithNoShortcuts(),
				enrichedDeletedArtifact);
		// Result discarded; the record returned below already holds it.
		computeAssignedRolesAndPermissionsCtxAtArtifactDeletedLevelWithAudit(userAuthCtx, enrichedDeletedArtifact, rolesAndPermissionsAudit);
		return rolesAndPermissionsAudit;
	}

	/**
	 * Reads blueprint data from two places: lastKnownEnrichedArtifact for the blueprint id and
	 * version, and currentEnrichedBlueprint for permissions, which may be null.
	 */
	private AssignedRolesAndPermissionsCtx computeAssignedRolesAndPermissionsCtxAtArtifactDeletedLevelWithAudit(
			final AuthCtx authCtx,
			final EnrichedDeletedArtifact enrichedDeletedArtifact,
			final RolesAndPermissionsAudit rolesAndPermissionsAudit) throws IOException {
		final Set<String> assignedRoles = blueprintRoleAssignmentsComputationService.computeRolesAtArtifactDeletedLevel(
				authCtx,
				enrichedDeletedArtifact,
				rolesAndPermissionsAudit.rolesAssignmentsAudit);
		// The fourth flag is true only when currentEnrichedBlueprint is non-null, and in that case
		// its permissions are passed; otherwise the flag is false and null is passed instead of
		// dereferencing it. The lock flag and version come from lastKnownEnrichedArtifact with no
		// null check, so it and its blueprint must be present.
		final EffectivePermissionsItem effectivePermissionsItem = effectivePermissionsComputationService.computeEffectivePermissionsAtArtifactLevel(
				assignedRoles,
				permissionsService.isGovernArchitect(authCtx),
				SystemProvidedConstants.isArtifactsSystemLockEnabledForBlueprint(enrichedDeletedArtifact.lastKnownEnrichedArtifact.blueprint.id),
				(enrichedDeletedArtifact.currentEnrichedBlueprint != null),
				(enrichedDeletedArtifact.currentEnrichedBlueprint != null) ?
						enrichedDeletedArtifact.currentEnrichedBlueprint.blueprintPermissions : null,
				enrichedDeletedArtifact.lastKnownEnrichedArtifact.blueprintVersion,
				rolesAndPermissionsAudit.permissionsAudit);
		final AssignedRolesAndPermissionsCtx assignedRolesAndPermissionsCtx = new AssignedRolesAndPermissionsCtx();
		assignedRolesAndPermissionsCtx.assignedRoles = assignedRoles;
		assignedRolesAndPermissionsCtx.effectivePermissionsItem = effectivePermissionsItem;
		// As at the other levels, the context is attached to the record so the deleted-artifact
		// audit can return it.
		rolesAndPermissionsAudit.assignedRolesAndPermissionsCtx = assignedRolesAndPermissionsCtx;
		return assignedRolesAndPermissionsCtx;
	}


	/* Logger */

	private static final DKULogger logger = DKULogger.getLogger("gh.services.roles-and-permissions");


}
