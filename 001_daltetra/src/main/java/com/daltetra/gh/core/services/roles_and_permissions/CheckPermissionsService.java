/*
 * Answers permission questions against an EffectivePermissionsItem that has already been computed,
 * combining each answer with license enforcement. Many rules come in pairs: a has form that
 * returns a boolean and a check form that throws UnauthorizedException. Many also have a
 * _NoLicenseCheck variant that skips the license step. Read questions depend on the read-govern
 * license, while write, create, delete and admin depend on the write-govern license. Create also
 * checks the user quota inside a read transaction. Field-level rules first require the matching
 * artifact-level right and then a field entry that grants it.
 */
package com.daltetra.gh.core.services.roles_and_permissions;

import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.gh.core.models.blueprints.BlueprintVersionId;
import com.daltetra.gh.core.models.roles.permissions.EffectivePermissionsItem;
import com.daltetra.gh.core.models.roles.permissions.FieldPermissionsItem;
import com.daltetra.gh.server.services.licensing.LicenseEnforcementService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CheckPermissionsService implements ICheckPermissionsService {

	/**
	 * Makes every license decision here. Where a has method catches its exceptions, a license
	 * denial becomes false instead of an error.
	 */
	@Autowired
	private LicenseEnforcementService licenseEnforcementService;

	/**
	 * Opens the read transactions placed around the user quota checks.
	 */
	@Autowired
	private TransactionService transactionService;

	/**
	 * Delegates directly to license enforcement; no permission item is involved.
	 */
	@Override
	public boolean isGovernBlueprintDesignerAllowed() {
		return licenseEnforcementService.isGovernBlueprintDesignerAllowed();
	}

	@Override
	public void checkGovernBlueprintDesignerAllowed() throws LimitsStatusComputer.LicenseLimitException {
		// Throws LicenseLimitException when the designer is not allowed. Unlike the creation
		// variant, it opens no transaction and checks no quota.
		licenseEnforcementService.checkGovernBlueprintDesignerAllowed();
	}

	/**
	 * Runs the blueprint designer license check first, then the user quota check inside a read
	 * transaction that try-with-resources closes. The explanation text is passed through to the
	 * quota check, and failures from either check reach the caller uncaught.
	 */
	@Override
	public void checkGovernBlueprintDesignerAllowedInCreation(String explanation) throws LimitsStatusComputer.LicenseLimitException {
		licenseEnforcementService.checkGovernBlueprintDesignerAllowed();
		try(Transaction t = transactionService.beginRead()) {
			licenseEnforcementService.checkUsersOverQuota(explanation);
		}
	}

	/*
	 * Read permissions
	 */

	@Override
	public boolean hasArtifactReadPermission(AuthCtx authCtx, EffectivePermissionsItem epi) {
		// A failed read-govern license check is caught and reported as false, so the result does
		// not tell a license denial apart from a missing read right.
		try {
			licenseEnforcementService.checkReadGovernAllowed(authCtx);
		} catch (DKUSecurityException e) {
			return false;
		}
		return epi.artifactPermissionsItem.hasReadPermission();
	}

	/**
	 * Skips the license step entirely and reads only the artifact-level read flag.
	 */
	@Override
	public boolean hasArtifactReadPermission_NoLicenseCheck(EffectivePermissionsItem epi) {
		return epi.artifactPermissionsItem.hasReadPermission();
	}

	// Blueprints

	@Override
	public void checkBlueprintReadPermission(AuthCtx authCtx, EffectivePermissionsItem epi, String blueprintId) throws DKUSecurityException {
		// A license failure throws before the permission item is examined.
		licenseEnforcementService.checkReadGovernAllowed(authCtx);
		checkBlueprintReadPermission_NoLicenseCheck(epi, blueprintId);
	}

	/**
	 * Blueprint reads are decided by the artifact-level read flag of the given item; the blueprint
	 * ID only appears in the error message.
	 */
	@Override
	public void checkBlueprintReadPermission_NoLicenseCheck(EffectivePermissionsItem epi, String blueprintId) throws DKUSecurityException {
		if (!epi.artifactPermissionsItem.hasReadPermission()) {
			throw new UnauthorizedException("Permission denied: unable to read item: " + blueprintId, "blueprint-read-denied");
		}
	}

	// Blueprint versions

	@Override
	public void checkBlueprintVersionReadPermission(AuthCtx authCtx, EffectivePermissionsItem epi, BlueprintVersionId blueprintVersionId) throws DKUSecurityException {
		// A license failure throws first, then the version read rule below runs.
		licenseEnforcementService.checkReadGovernAllowed(authCtx);
		checkBlueprintVersionReadPermission_NoLicenseCheck(epi, blueprintVersionId);
	}

	/**
	 * Same rule as for blueprints; the version ID only appears in the message, and the error code
	 * differs.
	 */
	@Override
	public void checkBlueprintVersionReadPermission_NoLicenseCheck(EffectivePermissionsItem epi, BlueprintVersionId blueprintVersionId) throws DKUSecurityException {
		if (!epi.artifactPermissionsItem.hasReadPermission()) {
			throw new UnauthorizedException("Permission denied: unable to read item: " + blueprintVersionId, "blueprint-version-read-denied");
		}
	}

	// Artifacts

	@Override
	public void checkArtifactReadPermission(AuthCtx authCtx, EffectivePermissionsItem epi, String artifactId) throws DKUSecurityException {
		// The license check runs first, so a license denial is thrown before, and instead of, the
		// artifact-read-denied error.
		licenseEnforcementService.checkReadGovernAllowed(authCtx);
		checkArtifactReadPermission_NoLicenseCheck(epi, artifactId);
	}

	/**
	 * Uses the code artifact-read-denied, the same code the relationship permission checks throw.
	 */
	@Override
	public void checkArtifactReadPermission_NoLicenseCheck(EffectivePermissionsItem epi, String artifactId) throws DKUSecurityException {
		if (!epi.artifactPermissionsItem.hasReadPermission()) {
			throw new UnauthorizedException("Permission denied: unable to read item: " + artifactId, "artifact-read-denied");
		}
	}

	/**
	 * Write depends on the write-govern license check; a license denial yields false, as it does
	 * for reads.
	 */
	@Override
	public boolean hasArtifactWritePermission(AuthCtx authCtx, EffectivePermissionsItem epi) {
		try {
			licenseEnforcementService.checkWriteGovernAllowed(authCtx);
		} catch (DKUSecurityException e) {
			return false;
		}
		return epi.artifactPermissionsItem.hasWritePermission();
	}

	@Override
	public boolean hasArtifactWritePermission_NoLicenseCheck(EffectivePermissionsItem epi) {
		return epi.artifactPermissionsItem.hasWritePermission();
	}

	/**
	 * Throws on a license denial first, then throws artifact-write-denied if the item lacks the
	 * write flag.
	 */
	@Override
	public void checkArtifactWritePermission(AuthCtx authCtx, EffectivePermissionsItem epi, String artifactId) throws DKUSecurityException {
		licenseEnforcementService.checkWriteGovernAllowed(authCtx);
		checkArtifactWritePermission_NoLicenseCheck(epi, artifactId);
	}

	/**
	 * Write flag only; the artifact ID is used for the message.
	 */
	@Override
	public void checkArtifactWritePermission_NoLicenseCheck(EffectivePermissionsItem epi, String artifactId) throws DKUSecurityException {
		if (!epi.artifactPermissionsItem.hasWritePermission()) {
			throw new UnauthorizedException("Permission denied: unable to write item: " + artifactId, "artifact-write-denied");
		}
	}

	/**
	 * Create needs three things: the write-govern license, the user quota check and the create
	 * flag. Both license failure types are caught and turned into false. The quota check runs in
	 * its own read transaction, which try-with-resources closes even when the check throws.
	 */
	@Override
	public boolean hasArtifactCreatePermission(AuthCtx authCtx, EffectivePermissionsItem epi) {
		try {
			licenseEnforcementService.checkWriteGovernAllowed(authCtx);
			try(Transaction t = transactionService.beginRead()) {
				licenseEnforcementService.checkUsersOverQuota("create item");
			}
		} catch (DKUSecurityException | LimitsStatusComputer.LicenseLimitException e) {
			return false;
		}
		return epi.artifactPermissionsItem.hasCreatePermission();
	}

	/**
	 * Create flag only; neither the license nor the user quota is checked.
	 */
	@Override
	public boolean hasArtifactCreatePermission_NoLicenseCheck(EffectivePermissionsItem epi) {
		return epi.artifactPermissionsItem.hasCreatePermission();
	}

	/**
	 * Throwing counterpart of hasArtifactCreatePermission with the same order: license, then quota
	 * inside a read transaction, then the create flag. A denial names the blueprint ID as the item
	 * type.
	 */
	@Override
	public void checkArtifactCreatePermission(AuthCtx authCtx, EffectivePermissionsItem epi, String blueprintId) throws DKUSecurityException, LimitsStatusComputer.LicenseLimitException {
		licenseEnforcementService.checkWriteGovernAllowed(authCtx);
		try(Transaction t = transactionService.beginRead()) {
			licenseEnforcementService.checkUsersOverQuota("create item");
		}
		checkArtifactCreatePermission_NoLicenseCheck(epi, blueprintId);
	}

	/**
	 * The message reports the blueprint as the type being created, not an artifact ID.
	 */
	@Override
	public void checkArtifactCreatePermission_NoLicenseCheck(EffectivePermissionsItem epi, String blueprintId) throws DKUSecurityException {
		if (!epi.artifactPermissionsItem.hasCreatePermission()) {
			throw new UnauthorizedException("Permission denied: unable to create item of type: " + blueprintId, "artifact-create-denied");
		}
	}

	/**
	 * Delete rights depend on the write-govern license; there is no separate delete license check.
	 */
	@Override
	public boolean hasArtifactDeletePermission(AuthCtx authCtx, EffectivePermissionsItem epi) {
		try {
			licenseEnforcementService.checkWriteGovernAllowed(authCtx);
		} catch (DKUSecurityException e) {
			return false;
		}
		return epi.artifactPermissionsItem.hasDeletePermission();
	}

	/**
	 * Admin rights also depend on the write-govern license; a denial yields false.
	 */
	@Override
	public boolean hasArtifactAdminPermission(AuthCtx authCtx, EffectivePermissionsItem epi) {
		try {
			licenseEnforcementService.checkWriteGovernAllowed(authCtx);
		} catch (DKUSecurityException e) {
			return false;
		}
		return epi.artifactPermissionsItem.hasAdminPermission();
	}

	@Override
	public boolean hasArtifactAdminPermission_NoLicenseCheck(EffectivePermissionsItem epi) {
		return epi.artifactPermissionsItem.hasAdminPermission();
	}

	/**
	 * Runs the write-govern license check, then the same admin-flag test and error as the
	 * no-license variant, written inline instead of delegated.
	 */
	@Override
	public void checkArtifactAdminPermission(AuthCtx authCtx, EffectivePermissionsItem epi, String artifactId) throws DKUSecurityException {
		licenseEnforcementService.checkWriteGovernAllowed(authCtx);
		if (!epi.artifactPermissionsItem.hasAdminPermission()) {
			throw new UnauthorizedException("No admin permission for item: " + artifactId, "artifact-admin-denied");
		}
	}

	@Override
	public void checkArtifactAdminPermission_NoLicenseCheck(EffectivePermissionsItem epi, String artifactId) throws DKUSecurityException {
		if (!epi.artifactPermissionsItem.hasAdminPermission()) {
			throw new UnauthorizedException("No admin permission for item: " + artifactId, "artifact-admin-denied");
		}
	}

	/**
	 * Runs the write-govern license check and then tests the delete flag inline.
	 */
	@Override
	public void checkArtifactDeletePermission(AuthCtx authCtx, EffectivePermissionsItem epi, String artifactId) throws DKUSecurityException {
		licenseEnforcementService.checkWriteGovernAllowed(authCtx);
		if (!epi.artifactPermissionsItem.hasDeletePermission()) {
			throw new UnauthorizedException("Permission denied: unable to delete item " + artifactId, "artifact-delete-denied");
		}
	}

	// Fields

	@Override
	public boolean hasFieldReadPermission(AuthCtx authCtx, EffectivePermissionsItem epi, String fieldId) {
		// Reads depend on the read-govern license; the permission part is the no-license rule
		// below.
		try {
			licenseEnforcementService.checkReadGovernAllowed(authCtx);
		} catch (DKUSecurityException e) {
			return false;
		}
		return hasFieldReadPermission_NoLicenseCheck(epi, fieldId);
	}

	/**
	 * Artifact-level read is required before any field entry is consulted. A field with no entry
	 * counts as unreadable: with artifact read granted and no entry for fieldId, the result is
	 * false.
	 */
	@Override
	public boolean hasFieldReadPermission_NoLicenseCheck(EffectivePermissionsItem epi, String fieldId) {
		if (!epi.artifactPermissionsItem.hasReadPermission()) {
			return false;
		} else {
			FieldPermissionsItem field = epi.fieldPermissionsItems.get(fieldId);
			return field != null && field.hasReadPermission();
		}
	}

	@Override
	public void checkFieldReadPermission(AuthCtx authCtx, EffectivePermissionsItem epi, String fieldId) throws DKUSecurityException {
		licenseEnforcementService.checkReadGovernAllowed(authCtx);
		checkFieldReadPermission_NoLicenseCheck(epi, fieldId);
	}

	/**
	 * Reuses the boolean rule, so the has and check forms give the same answer for a given item
	 * and field.
	 */
	@Override
	public void checkFieldReadPermission_NoLicenseCheck(EffectivePermissionsItem epi, String fieldId) throws DKUSecurityException {
		if (!hasFieldReadPermission_NoLicenseCheck(epi, fieldId)) {
			throw new UnauthorizedException("Permission denied: unable to read field " + fieldId, "artifact-field-read-denied");
		}
	}

	/**
	 * Field write during creation depends on the write-govern license, then on the creation rule
	 * below.
	 */
	@Override
	public boolean hasFieldWritePermissionForCreate(AuthCtx authCtx, EffectivePermissionsItem epi, String fieldId) {
		try {
			licenseEnforcementService.checkWriteGovernAllowed(authCtx);
		} catch (DKUSecurityException e) {
			return false;
		}
		return hasFieldWritePermissionForCreate_NoLicenseCheck(epi, fieldId);
	}

	/**
	 * During creation the artifact-level create flag, not the write flag, must be set, and the
	 * field entry must exist and grant write. Example: with create granted, write not granted and
	 * a field entry granting write, this returns true, while the for-write rule returns false.
	 */
	@Override
	public boolean hasFieldWritePermissionForCreate_NoLicenseCheck(EffectivePermissionsItem epi, String fieldId) {
		if (!epi.artifactPermissionsItem.hasCreatePermission()) {
			return false;
		} else {
			FieldPermissionsItem field = epi.fieldPermissionsItems.get(fieldId);
			return field != null && field.hasWritePermission();
		}
	}

	@Override
	public void checkFieldWritePermissionForCreate(AuthCtx authCtx, EffectivePermissionsItem epi, String fieldId) throws DKUSecurityException {
		licenseEnforcementService.checkWriteGovernAllowed(authCtx);
		checkFieldWritePermissionForCreate_NoLicenseCheck(epi, fieldId);
	}

	/**
	 * Reuses the creation boolean rule, so the has and check forms agree.
	 */
	@Override
	public void checkFieldWritePermissionForCreate_NoLicenseCheck(EffectivePermissionsItem epi, String fieldId) throws DKUSecurityException {
		if (!hasFieldWritePermissionForCreate_NoLicenseCheck(epi, fieldId)) {
			throw new UnauthorizedException("Permission denied: unable to write field " + fieldId, "artifact-field-write-denied");
		}
	}

	/**
	 * Field write on an existing item depends on the write-govern license, then on the for-write
	 * rule below.
	 */
	@Override
	public boolean hasFieldWritePermissionForWrite(AuthCtx authCtx, EffectivePermissionsItem epi, String fieldId) {
		try {
			licenseEnforcementService.checkWriteGovernAllowed(authCtx);
		} catch (DKUSecurityException e) {
			return false;
		}
		return hasFieldWritePermissionForWrite_NoLicenseCheck(epi, fieldId);
	}

	/**
	 * Editing requires the artifact-level write flag plus a field entry that grants write; a
	 * missing entry gives false.
	 */
	@Override
	public boolean hasFieldWritePermissionForWrite_NoLicenseCheck(EffectivePermissionsItem epi, String fieldId) {
		if (!epi.artifactPermissionsItem.hasWritePermission()) {
			return false;
		} else {
			FieldPermissionsItem field = epi.fieldPermissionsItems.get(fieldId);
			return field != null && field.hasWritePermission();
		}
	}

	@Override
	public void checkFieldWritePermissionForWrite(AuthCtx authCtx, EffectivePermissionsItem epi, String fieldId) throws DKUSecurityException {
		licenseEnforcementService.checkWriteGovernAllowed(authCtx);
		checkFieldWritePermissionForWrite_NoLicenseCheck(epi, fieldId);
	}

	/**
	 * Throws the same code as the creation variant, so the error code does not tell the two cases
	 * apart.
	 */
	@Override
	public void checkFieldWritePermissionForWrite_NoLicenseCheck(EffectivePermissionsItem epi, String fieldId) throws DKUSecurityException {
		if (!hasFieldWritePermissionForWrite_NoLicenseCheck(epi, fieldId)) {
			throw new UnauthorizedException("Permission denied: unable to write field " + fieldId, "artifact-field-write-denied");
		}
	}

}
