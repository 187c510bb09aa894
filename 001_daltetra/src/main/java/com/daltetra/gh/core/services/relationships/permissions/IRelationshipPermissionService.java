package com.daltetra.gh.core.services.relationships.permissions;

import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;

import java.io.IOException;
import java.util.Set;

/**
 * Permission checks for relationship entities, identified by entity ID. Each check throws when
 * access is denied and returns normally when it is granted.
 */
public interface IRelationshipPermissionService {

	/**
	 * These methods must check that the user has the right permissions on the artifacts corresponding to the provided entity IDs.
	 */
	void checkRelationshipReadPermission(AuthCtx authCtx, Set<String> relationshipEntityIds) throws IOException, DKUSecurityException;

	/**
	 * Variant that skips the license check; only the per-artifact permissions are evaluated.
	 */
	void checkRelationshipReadPermission_NoLicenseCheck(AuthCtx authCtx, Set<String> relationshipEntityIds) throws IOException, DKUSecurityException;

	void checkRelationshipWritePermission(AuthCtx authCtx, Set<String> relationshipEntityIds) throws IOException, DKUSecurityException;

}
