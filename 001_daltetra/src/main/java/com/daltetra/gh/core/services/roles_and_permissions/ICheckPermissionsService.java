package com.daltetra.gh.core.services.roles_and_permissions;

import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;
import com.daltetra.gh.core.models.blueprints.BlueprintVersionId;
import com.daltetra.gh.core.models.roles.permissions.EffectivePermissionsItem;

public interface ICheckPermissionsService {
    // --------------------------------------------------------------------------------------------------------------
    // GOVERN BLUEPRINT DESIGNER ALLOWED CHECKS
    // --------------------------------------------------------------------------------------------------------------

    /**
     * Return true if the Govern license allows Govern blueprint designer to be used.
     */
    boolean isGovernBlueprintDesignerAllowed();

    /**
     * Throw an exception if manipulation of Govern blueprints is forbidden by the Govern license.
     */
    void checkGovernBlueprintDesignerAllowed() throws LimitsStatusComputer.LicenseLimitException;

    /**
     * Throw an exception if the creation of the provided Govern blueprint is forbidden because
     * Govern license is not allowed or there are no free blueprint creation available.
     */
    void checkGovernBlueprintDesignerAllowedInCreation(String blueprintId)
            throws LimitsStatusComputer.LicenseLimitException;

    // --------------------------------------------------------------------------------------------------------------
    // READ CHECKS
    // --------------------------------------------------------------------------------------------------------------

    /**
     * Return true if the provided user can read the given artifact
     */
    public boolean hasArtifactReadPermission(AuthCtx authCtx, EffectivePermissionsItem effectivePermissionsItem);

    /**
     * Return true if the effective permissions item includes read permission, without license check.
     */
    public boolean hasArtifactReadPermission_NoLicenseCheck(EffectivePermissionsItem effectivePermissionsItem);

    /**
     * Throw an exception if the provided user can't read the given blueprint.
     */
    public void checkBlueprintReadPermission(AuthCtx authCtx,
                                             EffectivePermissionsItem effectivePermissionsItem,
                                             String blueprintId) throws DKUSecurityException;

    /**
     * Throw an exception if the given blueprint can't be read by everyone stated in the effective permissions item.
     */
    public void checkBlueprintReadPermission_NoLicenseCheck(EffectivePermissionsItem effectivePermissionsItem,
                                                            String blueprintId) throws DKUSecurityException;

    /**
     * Throw an exception if the provided user can't read the given blueprint version.
     */
    public void checkBlueprintVersionReadPermission(AuthCtx authCtx,
                                                    EffectivePermissionsItem effectivePermissionsItem,
                                                    BlueprintVersionId blueprintVersionId) throws DKUSecurityException;

    /**
     * Throw an exception if the given blueprint version can't be read by everyone stated in the effective permissions item.
     */
    public void checkBlueprintVersionReadPermission_NoLicenseCheck(EffectivePermissionsItem effectivePermissionsItem,
                                                                   BlueprintVersionId blueprintVersionId) throws DKUSecurityException;

    /**
     * Throw an exception if the provided user can't read the given artifact
     */
    public void checkArtifactReadPermission(AuthCtx authCtx,
                                            EffectivePermissionsItem effectivePermissionsItem,
                                            String blueprintId) throws DKUSecurityException;

    /**
     * Throw an exception if the given artifact can't be read by everyone stated in the effective permissions item.
     */
    public void checkArtifactReadPermission_NoLicenseCheck(EffectivePermissionsItem effectivePermissionsItem,
                                                           String artifactId) throws DKUSecurityException;

    // --------------------------------------------------------------------------------------------------------------
    // WRITE CHECKS
    // --------------------------------------------------------------------------------------------------------------

    /**
     * Return true if the provided user can read and write the given artifact.
     */
    public boolean hasArtifactWritePermission(AuthCtx authCtx, EffectivePermissionsItem effectivePermissionsItem);

    /**
     * Return true if the effective permissions item includes write permission, without license check.
     */
    public boolean hasArtifactWritePermission_NoLicenseCheck(EffectivePermissionsItem effectivePermissionsItem);

    /**
     * Throw an exception if the provided user can't write the given artifact.
     */
    public void checkArtifactWritePermission(AuthCtx authCtx,
                                             EffectivePermissionsItem effectivePermissionsItem,
                                             String blueprintId) throws DKUSecurityException;

    /**
     * Throw an exception if the given artifact can't be written by everyone stated in the effective permissions item.
     */
    public void checkArtifactWritePermission_NoLicenseCheck(EffectivePermissionsItem effectivePermissionsItem,
                                                            String blueprintId) throws DKUSecurityException;

    // --------------------------------------------------------------------------------------------------------------
    // CREATE CHECKS
    // --------------------------------------------------------------------------------------------------------------

    /**
     * Return true if the provided user can create the given artifact.
     */
    public boolean hasArtifactCreatePermission(AuthCtx authCtx, EffectivePermissionsItem effectivePermissionsItem);

    /**
     * Return true if the effective permissions item includes create permission, without license check.
     */
    public boolean hasArtifactCreatePermission_NoLicenseCheck(EffectivePermissionsItem effectivePermissionsItem);

    /**
     * Throw an exception if the provided user can't create the given artifact.
     */
    public void checkArtifactCreatePermission(AuthCtx authCtx,
                                              EffectivePermissionsItem effectivePermissionsItem,
                                              String blueprintId)
            throws DKUSecurityException, LimitsStatusComputer.LicenseLimitException;

    /**
     * Throw an exception if the given artifact can't be created by everyone stated in the effective permissions item.
     */
    public void checkArtifactCreatePermission_NoLicenseCheck(EffectivePermissionsItem effectivePermissionsItem,
                                                             String blueprintId) throws DKUSecurityException;

    // --------------------------------------------------------------------------------------------------------------
    // DELETE CHECKS
    // --------------------------------------------------------------------------------------------------------------

    /**
     * Return true is the given user can delete the given artifact.
     */
    public boolean hasArtifactDeletePermission(AuthCtx authCtx, EffectivePermissionsItem effectivePermissionsItem);

    /**
     * Return true is the given user is allowed to perform administrative as defined by DSS for a
     * blueprint version (e.g. changing steps sharings or launching the builder)
     */
    public boolean hasArtifactAdminPermission(AuthCtx authCtx, EffectivePermissionsItem effectivePermissionsItem);

    /**
     * Return true is the given effective permissions item includes administrative permission as defined by DSS for a
     * blueprint version (e.g. changing steps sharings or launching the builder)
     */
    public boolean hasArtifactAdminPermission_NoLicenseCheck(EffectivePermissionsItem effectivePermissionsItem);


    /**
     * Throw an exception if the provided user is not allowed to perform administrative actions as defined by DSS
     * for a blueprint version (e.g. changing steps sharings or launching the builder)
     */
    public void checkArtifactAdminPermission(AuthCtx authCtx,
                                             EffectivePermissionsItem effectivePermissionsItem,
                                             String artifactId)
            throws DKUSecurityException;

    /**
     * Throw an exception if the effective permissions item doesn't include administrative permission as defined by DSS
     * for a blueprint version (e.g. changing steps sharings or launching the builder)
     */
    public void checkArtifactAdminPermission_NoLicenseCheck(EffectivePermissionsItem effectivePermissionsItem,
                                                           String artifactId)
            throws DKUSecurityException;


    /**
     * Throw an exception if the provided user can't delete the given artifact.
     */
    public void checkArtifactDeletePermission(AuthCtx authCtx,
                                              EffectivePermissionsItem effectivePermissionsItem,
                                              String blueprintId) throws DKUSecurityException;

    // --------------------------------------------------------------------------------------------------------------
    // FIELD CHECKS
    // --------------------------------------------------------------------------------------------------------------

    /**
     * Return true if the provided user can read the given field.
     */
    public boolean hasFieldReadPermission(AuthCtx authCtx, EffectivePermissionsItem effectivePermissionsItem, String fieldName);

    /**
     * Return true if the effective permissions item includes read permission on the given field, without license check.
     */
    public boolean hasFieldReadPermission_NoLicenseCheck(EffectivePermissionsItem effectivePermissionsItem, String fieldName);

    /**
     * Throw an exception if the provided user can't read the given field.
     */
    public void checkFieldReadPermission(AuthCtx authCtx,
                                         EffectivePermissionsItem effectivePermissionsItem,
                                         String fieldName) throws DKUSecurityException;

    /**
     * Throw an exception if the given field can't be read by everyone stated in the effective permissions item.
     */
    public void checkFieldReadPermission_NoLicenseCheck(EffectivePermissionsItem effectivePermissionsItem,
                                                        String fieldName) throws DKUSecurityException;

    /**
     * Return true if the provided user can create the given field.
     */
    public boolean hasFieldWritePermissionForCreate(AuthCtx authCtx, EffectivePermissionsItem effectivePermissionsItem, String fieldName);

    /**
     * Return true if the effective permissions item includes create permission on the given field, without license check.
     */
    public boolean hasFieldWritePermissionForCreate_NoLicenseCheck(EffectivePermissionsItem effectivePermissionsItem, String fieldName);

    /**
     * Throw an exception if the provided user can't create the given field.
     */
    public void checkFieldWritePermissionForCreate(AuthCtx authCtx,
                                          EffectivePermissionsItem effectivePermissionsItem,
                                          String fieldName) throws DKUSecurityException;

    /**
     * Throw an exception if the given field can't be created by everyone stated in the effective permissions item.
     */
    public void checkFieldWritePermissionForCreate_NoLicenseCheck(EffectivePermissionsItem effectivePermissionsItem,
                                                         String fieldName) throws DKUSecurityException;

    /**
     * Return true if the provided user can write the given field.
     */
    public boolean hasFieldWritePermissionForWrite(AuthCtx authCtx, EffectivePermissionsItem effectivePermissionsItem, String fieldName);

    /**
     * Return true if the effective permissions item includes write permission on the given field, without license check.
     */
    public boolean hasFieldWritePermissionForWrite_NoLicenseCheck(EffectivePermissionsItem effectivePermissionsItem, String fieldName);

    /**
     * Throw an exception if the provided user can't write the given field.
     */
    public void checkFieldWritePermissionForWrite(AuthCtx authCtx,
                                         EffectivePermissionsItem effectivePermissionsItem,
                                         String fieldName) throws DKUSecurityException;

    /**
     * Throw an exception if the given field can't be written by everyone stated in the effective permissions item.
     */
    public void checkFieldWritePermissionForWrite_NoLicenseCheck(EffectivePermissionsItem effectivePermissionsItem,
                                                        String fieldName) throws DKUSecurityException;
}
