package com.daltetra.gh.core.services.roles_and_permissions;

import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.gh.core.models.blueprints.BlueprintVersionId;
import com.daltetra.gh.core.models.enriched.EnrichedArtifact;
import com.daltetra.gh.core.models.enriched.EnrichedBlueprint;
import com.daltetra.gh.core.models.enriched.EnrichedBlueprintVersion;
import com.daltetra.gh.core.models.enriched.EnrichedDeletedArtifact;
import com.daltetra.gh.core.models.roles.AssignedRolesAndPermissionsCtx;
import com.daltetra.gh.core.models.roles.audit.RolesAndPermissionsAudit;
import com.daltetra.gh.core.models.roles.permissions.EffectivePermissionsItem;

import java.io.IOException;
import java.util.Map;

/**
 * Builds the role and permission context used by the checks in ICheckPermissionsService. Each
 * compute method resolves roles for one user at one level: blueprint, blueprint version, existing
 * artifact or deleted artifact. Each audit method does the same for all users from a project key
 * and an item id, and it can also raise DKUSecurityException, which the compute methods do not
 * declare. Deleted artifacts have their own pair of methods because their context starts from an
 * EnrichedDeletedArtifact and not from a live EnrichedArtifact.
 */
public interface IRolesAndPermissionsService {
    /** Compute assignment role for an Enriched Blueprint (for an actual user) */
    public AssignedRolesAndPermissionsCtx computeAssignedRolesAndPermissionsCtxAtBlueprintLevel(AuthCtx authCtx,
                                                                                                EnrichedBlueprint enrichedBlueprint) throws IOException;

    /** Audit roles assignation and permissions for an Enriched Blueprint for all users */
    public RolesAndPermissionsAudit auditAssignedRolesAndPermissionsCtxAtBlueprintLevel(String projectKey, String itemId)
            throws IOException, DKUSecurityException;

    /** Compute assignment role for an Enriched Blueprint Version (for an actual user) */
    public AssignedRolesAndPermissionsCtx computeAssignedRolesAndPermissionsCtxAtBlueprintVersionLevel(AuthCtx authCtx,
                                                                                                      EnrichedBlueprintVersion enrichedBlueprintVersion) throws IOException;

    /** Audit roles assignation and permissions for an Enriched Blueprint Version for all users */
    public RolesAndPermissionsAudit auditAssignedRolesAndPermissionsCtxAtBlueprintVersionLevel(String projectKey, BlueprintVersionId blueprintVersionId)
            throws IOException, DKUSecurityException;

    /** Compute assignment role for an Enriched Artifacts (for an actual user) */
    public AssignedRolesAndPermissionsCtx computeAssignedRolesAndPermissionsCtxAtExistingArtifactLevel(AuthCtx authCtx,
                                                                                                         EnrichedArtifact enrichedArtifact) throws IOException;

    /**
     * Computes effective permissions for many users at once on an existing artifact and returns
     * one entry per user key. The second map lets the caller supply the group-level authorization
     * result for each user, so that result is not recomputed on every call.
     */
    public Map<String, EffectivePermissionsItem> computeAllUsersEffectivePermissionsItemAtExistingArtifactLevel(EnrichedArtifact enrichedArtifact,
                                                                                                                Map<String, Boolean> allDSSUsersAuthorizedAtGroupLevel)
            throws IOException;

    /** Audit roles assignation and permissions for an Enriched Artifact for all users */
    public RolesAndPermissionsAudit auditAssignedRolesAndPermissionsCtxAtExistingArtifactLevel(String projectKey, String artifactId)
            throws IOException, DKUSecurityException;

    /**
     * Computes the assigned roles and permissions of one user for an artifact that has been
     * deleted.
     */
    public AssignedRolesAndPermissionsCtx computeAssignedRolesAndPermissionsCtxAtArtifactDeletedLevel(AuthCtx authCtx,
                                                                                                    EnrichedDeletedArtifact enrichedDeletedArtifact) throws IOException;


    /** Audit roles assignation and permissions for an Enriched Artifact for all users */
    public RolesAndPermissionsAudit auditAssignedRolesAndPermissionsCtxAtArtifactDeletedLevel(String projectKey, String artifactId)
            throws IOException, DKUSecurityException;
}
