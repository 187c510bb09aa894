/*
 * Enforces read or write access on a set of relationships, given by entity IDs, by checking
 * permissions on the artifacts those relationships reference. Each public entry point may run a
 * license check and then delegates to one shared routine. That routine loads the relationships
 * through the handler the subclass supplies, fetches their artifacts in one search, and computes a
 * roles-and-permissions context once per artifact. A visitor then decides, for each relationship,
 * whether artifact-level or field-level rules apply. The first relationship that fails throws
 * UnauthorizedException, so the whole set is rejected.
 */
package com.daltetra.gh.core.services.relationships.permissions;

import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.gh.core.models.enriched.EnrichedArtifact;
import com.daltetra.gh.core.models.relationships.AttachmentRelationshipData;
import com.daltetra.gh.core.models.relationships.FieldRelationshipData;
import com.daltetra.gh.core.models.relationships.Relationship;
import com.daltetra.gh.core.models.roles.AssignedRolesAndPermissionsCtx;
import com.daltetra.gh.core.models.search.ArtifactFilter;
import com.daltetra.gh.core.models.search.ArtifactSearchSourceConfig;
import com.daltetra.gh.core.services.artifacts.IArtifactsDataService;
import com.daltetra.gh.core.services.relationships.handlers.IRelationshipHandler;
import com.daltetra.gh.core.services.roles_and_permissions.ICheckPermissionsService;
import com.daltetra.gh.core.services.roles_and_permissions.IRolesAndPermissionsService;
import com.daltetra.gh.core.services.utils.GHMandatoryTransaction;
import com.daltetra.gh.core.visitors.IRelationshipVisitor;
import com.daltetra.gh.server.services.licensing.LicenseEnforcementService;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Subclasses only supply the handler for their relationship type T; all of the permission logic
 * lives in this class.
 */
public abstract class AbstractRelationshipPermissionService<T extends Relationship> implements IRelationshipPermissionService {

	private static final DKULogger logger = DKULogger.getLogger("gh.services.relationship-permissions");

	@Autowired
	private IRolesAndPermissionsService rolesAndPermissionsService;

	@Autowired
	private IArtifactsDataService artifactsDataService;

	@Autowired
	private ICheckPermissionsService checkPermissionsService;

	@Autowired
	private LicenseEnforcementService licenseEnforcementService;

	/**
	 * The read-govern license check runs before any relationship is loaded, so a license denial
	 * throws without touching the handler or the artifact search.
	 */
	@Override
	@GHMandatoryTransaction
	public void checkRelationshipReadPermission(AuthCtx authCtx, Set<String> relationshipEntityIds) throws IOException, DKUSecurityException {
		licenseEnforcementService.checkReadGovernAllowed(authCtx);
		checkRelationshipPermission(authCtx, relationshipEntityIds, PermissionType.READ);
	}

	/**
	 * Same per-item read check, with the license step skipped.
	 */
	@Override
	@GHMandatoryTransaction
	public void checkRelationshipReadPermission_NoLicenseCheck(AuthCtx authCtx, Set<String> relationshipEntityIds) throws IOException, DKUSecurityException {
		checkRelationshipPermission(authCtx, relationshipEntityIds, PermissionType.READ);
	}

	/**
	 * The write-govern license check runs first, then the per-item write check.
	 */
	@Override
	@GHMandatoryTransaction
	public void checkRelationshipWritePermission(AuthCtx authCtx, Set<String> relationshipEntityIds) throws IOException, DKUSecurityException {
		licenseEnforcementService.checkWriteGovernAllowed(authCtx);
		checkRelationshipPermission(authCtx, relationshipEntityIds, PermissionType.WRITE);
	}

	/**
	 * Turns the entity IDs into relationships of type T for the shared check.
	 */
	protected abstract IRelationshipHandler<T> getHandler();

	private enum PermissionType {
		READ, WRITE
	}

	/**
	 * Throws on the first relationship, in the set's iteration order, whose artifact does not
	 * grant the requested right. It returns normally only if every relationship passes, and also
	 * when the handler returns no relationships.
	 */
	private void checkRelationshipPermission(AuthCtx authCtx, Set<String> relationshipEntityIds, PermissionType permissionType) throws IOException, UnauthorizedException {
		Set<T> relationships = getHandler().getRelationshipsByEntityId(relationshipEntityIds);

		// Keyed by artifact ID so that the permissions context is computed once per artifact, even
		// when several relationships reference the same artifact.
		Map<String, AssignedRolesAndPermissionsCtx> cachedPermissionsByArtifactId = new HashMap<>();

		List<EnrichedArtifact> enrichedArtifacts;
		// One search covers all distinct artifact IDs; try-with-resources closes the stream once
		// it has been collected into a list.
		try(Stream<EnrichedArtifact> searchResults = artifactsDataService.searchArtifactsStream(
				ArtifactSearchSourceConfig.AllArtifactSearchSource.build(),
				Collections.singletonList(ArtifactFilter.ArtifactsArtifactFilter.build(relationships.stream().map(Relationship::getArtifactId).distinct().collect(Collectors.toList()))), null, null)) {
			enrichedArtifacts = searchResults.collect(Collectors.toList());
		}

		for (EnrichedArtifact enrichedArtifact : enrichedArtifacts) {
			// Stops an artifact that appears more than once in the search results from being
			// computed twice.
			if (!cachedPermissionsByArtifactId.containsKey(enrichedArtifact.artifact.id)) {
				cachedPermissionsByArtifactId.put(enrichedArtifact.artifact.id, rolesAndPermissionsService.computeAssignedRolesAndPermissionsCtxAtExistingArtifactLevel(authCtx, enrichedArtifact));
			}
		}

		for (T relationship : relationships) {
			AssignedRolesAndPermissionsCtx assignedRolesAndPermissionsCtx = cachedPermissionsByArtifactId.get(relationship.getArtifactId());
			boolean hasReadPermission = false;
			boolean hasWritePermission = false;
			// An artifact missing from the search results leaves both flags false. After the
			// warning the relationship is therefore denied, not skipped.
			if (assignedRolesAndPermissionsCtx == null) {
				logger.warn("No assignedRolesAndPermissionsCtx for artifact " + relationship.getArtifactId());
			} else {
				// A new visitor for each relationship keeps the flags of one relationship from
				// carrying over into the next.
				PermissionCheckerVisitor permissionCheckerVisitor = new PermissionCheckerVisitor(checkPermissionsService, assignedRolesAndPermissionsCtx);
				relationship.accept(permissionCheckerVisitor);
				hasReadPermission = permissionCheckerVisitor.hasReadPermission;
				hasWritePermission = permissionCheckerVisitor.hasWritePermission;
			}

			// Only the flag for the requested type is consulted, so a relationship that is
			// readable but not writable passes a READ check.
			if (permissionType == PermissionType.READ && !hasReadPermission) {
				throw new UnauthorizedException("You don't have read right on this item: " + relationship.getEntityId(), "artifact-read-denied");

			} else if (permissionType == PermissionType.WRITE && !hasWritePermission) {
				throw new UnauthorizedException("You don't have write right on this item: " + relationship.getEntityId(), "artifact-write-denied");

			}

		}
	}

	/**
	 * Stores both the read and the write answer for whichever relationship data it visits; both
	 * flags stay false unless a visit method runs.
	 */
	private static class PermissionCheckerVisitor implements IRelationshipVisitor {

		public boolean hasReadPermission = false;
		public boolean hasWritePermission = false;

		private final ICheckPermissionsService governPermissionsService;
		private final AssignedRolesAndPermissionsCtx assignedRolesAndPermissionsCtx;

		private PermissionCheckerVisitor(ICheckPermissionsService governPermissionsService, AssignedRolesAndPermissionsCtx assignedRolesAndPermissionsCtx) {
			this.governPermissionsService = governPermissionsService;
			this.assignedRolesAndPermissionsCtx = assignedRolesAndPermissionsCtx;
		}

		/**
		 * Attachment relationships are judged on the artifact-level read and write flags alone.
		 */
		@Override
		public void visit(AttachmentRelationshipData relationshipData, Object value) {
			hasReadPermission = governPermissionsService.hasArtifactReadPermission_NoLicenseCheck(assignedRolesAndPermissionsCtx.effectivePermissionsItem);
			hasWritePermission = governPermissionsService.hasArtifactWritePermission_NoLicenseCheck(assignedRolesAndPermissionsCtx.effectivePermissionsItem);
		}

		/**
		 * Field relationships use the field-level rules, which also require the artifact-level
		 * read or write flag. Write uses the for-write rule, so artifact create rights alone do
		 * not grant it.
		 */
		@Override
		public void visit(FieldRelationshipData relationshipData, Object value) {
			hasReadPermission = governPermissionsService.hasFieldReadPermission_NoLicenseCheck(assignedRolesAndPermissionsCtx.effectivePermissionsItem, relationshipData.fieldId);
			hasWritePermission = governPermissionsService.hasFieldWritePermissionForWrite_NoLicenseCheck(assignedRolesAndPermissionsCtx.effectivePermissionsItem, relationshipData.fieldId);
		}
	}

}
