/*
 * Serves blueprints and blueprint versions to a caller as UI models, filtered by that caller's
 * permissions. Each public method fetches enriched items from IBlueprintsDataService, computes the
 * caller's assigned roles and permissions for each item through IRolesAndPermissionsService, and
 * passes both to IUIModelsMapperService to build the UI model. The list methods run one license
 * read check first, then test each item with hasArtifactReadPermission_NoLicenseCheck, so
 * unreadable items are dropped rather than failing the whole call. The single-item getters hand
 * the fetched item straight to the mapper's checkReadAndMap methods, and the class keeps no state
 * beyond its injected services.
 */
package com.daltetra.gh.core.services.blueprints;

import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.gh.core.models.blueprints.BlueprintVersionId;
import com.daltetra.gh.core.models.blueprints.BlueprintVersionStatus;
import com.daltetra.gh.core.models.enriched.EnrichedBlueprint;
import com.daltetra.gh.core.models.enriched.EnrichedBlueprintVersion;
import com.daltetra.gh.core.models.roles.AssignedRolesAndPermissionsCtx;
import com.daltetra.gh.core.models.ui.UIBlueprint;
import com.daltetra.gh.core.models.ui.UIBlueprintVersion;
import com.daltetra.gh.core.services.mappers.IUIModelsMapperService;
import com.daltetra.gh.core.services.roles_and_permissions.ICheckPermissionsService;
import com.daltetra.gh.core.services.roles_and_permissions.IRolesAndPermissionsService;
import com.daltetra.gh.core.services.utils.GHReadonlyTransaction;
import com.daltetra.gh.core.services.utils.GHWriteTransaction;
import com.daltetra.gh.core.services.validation.errors.ValidationException;
import com.daltetra.gh.security.PermissionsService;
import com.daltetra.gh.server.services.licensing.LicenseEnforcementService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class BlueprintsService implements IBlueprintsService {

    @Autowired
    private IBlueprintsDataService blueprintsDataService;

    @Autowired
    private IRolesAndPermissionsService rolesAndPermissionsService;

    /**
     * Used only for mayManageGovern, whose result is passed as the first argument whenever a
     * version is mapped.
     */
    @Autowired
    private PermissionsService permissionsService;

    @Autowired
    private IUIModelsMapperService uiModelsMapperService;

    /**
     * Per-item read filter for the list methods; the _NoLicenseCheck variant fits there because
     * each list method has already run checkReadGovernAllowed once before the loop.
     */
    @Autowired
    private ICheckPermissionsService checkPermissionsService;

    /**
     * Called only by the three list methods, once per request and before any data is read.
     */
    @Autowired
    private LicenseEnforcementService licenseEnforcementService;

    // Blueprint

    @Override
    @GHReadonlyTransaction
    public UIBlueprint getBlueprint(AuthCtx authCtx, String blueprintId) throws IOException, DKUSecurityException {
        // The blueprint is fetched before any permission work; the read check itself happens
        // inside the mapper, against a context computed at blueprint level.
        return checkBlueprintReadPermissionsAndMapToUIBlueprint(authCtx, this.blueprintsDataService.getBlueprint(blueprintId));
    }

    @Override
    @GHReadonlyTransaction
    public List<UIBlueprint> listBlueprints(AuthCtx authCtx) throws IOException, DKUSecurityException {
        // Runs once before the data lookup rather than once per item; if the store holds no
        // blueprints the result is an empty list.
        licenseEnforcementService.checkReadGovernAllowed(authCtx);
        return mapToUIBlueprints_NoLicenseCheck(authCtx, this.blueprintsDataService.listBlueprints());
    }

    // Blueprint version

    @Override
    @GHWriteTransaction
    public UIBlueprintVersion getBlueprintVersion(AuthCtx authCtx, BlueprintVersionId blueprintVersionId) throws IOException, DKUSecurityException {
        // The helper validates the id before it touches the data service.
        return checkBlueprintVersionReadPermissionsAndMapToUIBlueprintVersion(authCtx, blueprintVersionId);
    }

    @Override
    @GHReadonlyTransaction
    public List<UIBlueprintVersion> listBlueprintVersions(AuthCtx authCtx) throws IOException, DKUSecurityException {
        licenseEnforcementService.checkReadGovernAllowed(authCtx);
        return mapToUIBlueprintVersions_NoLicenseCheck(authCtx, this.blueprintsDataService.listBlueprintVersions());
    }

    @Override
    @GHReadonlyTransaction
    public List<UIBlueprintVersion> listBlueprintVersionsByBlueprint(AuthCtx authCtx, String blueprintId) throws IOException, DKUSecurityException {
        licenseEnforcementService.checkReadGovernAllowed(authCtx);
        // Same per-item filtering as listBlueprintVersions, including the DRAFT skip, applied only
        // to the versions returned for this blueprint id.
        return mapToUIBlueprintVersions_NoLicenseCheck(authCtx, this.blueprintsDataService.listBlueprintVersionsByBlueprint(blueprintId));
    }

    // Private

    // Blueprints

    private UIBlueprint checkBlueprintReadPermissionsAndMapToUIBlueprint(AuthCtx authCtx, EnrichedBlueprint enrichedBlueprint) throws IOException, DKUSecurityException {
        // The context is computed from the whole enriched blueprint; the mapper then enforces read
        // access against it and builds the result.
        AssignedRolesAndPermissionsCtx assignedRolesAndPermissionsCtx = this.rolesAndPermissionsService.computeAssignedRolesAndPermissionsCtxAtBlueprintLevel(authCtx, enrichedBlueprint);
        UIBlueprint uiBlueprint = this.uiModelsMapperService.checkReadAndMapEnrichedBlueprintToUIBlueprint(assignedRolesAndPermissionsCtx, enrichedBlueprint);
        return uiBlueprint;
    }

    /**
     * Builds a new list in input order and silently skips items that fail the read test, so three
     * blueprints of which one is unreadable give a two-entry result.
     */
    private List<UIBlueprint> mapToUIBlueprints_NoLicenseCheck(AuthCtx authCtx, List<EnrichedBlueprint> enrichedBlueprints) throws IOException, DKUSecurityException {
        List<UIBlueprint> uiBlueprints = new ArrayList<>();
        for (EnrichedBlueprint enrichedBlueprint: enrichedBlueprints) {
            AssignedRolesAndPermissionsCtx assignedRolesAndPermissionsCtx = this.rolesAndPermissionsService.computeAssignedRolesAndPermissionsCtxAtBlueprintLevel(authCtx, enrichedBlueprint);
            // Pre-filters on the effective permissions so that the mapper, whose own read check
            // still runs, only receives readable items.
            if (this.checkPermissionsService.hasArtifactReadPermission_NoLicenseCheck(assignedRolesAndPermissionsCtx.effectivePermissionsItem)) {
                uiBlueprints.add(uiModelsMapperService.checkReadAndMapEnrichedBlueprintToUIBlueprint(assignedRolesAndPermissionsCtx, enrichedBlueprint));
            }
        }
        return uiBlueprints;
    }

    // Blueprint versions

    private UIBlueprintVersion checkBlueprintVersionReadPermissionsAndMapToUIBlueprintVersion(AuthCtx authCtx, BlueprintVersionId blueprintVersionId) throws DKUSecurityException, IOException {
        // Checks run in order: null id, then blank blueprintId, then blank versionId.
        // StringUtils.isBlank treats null, empty and whitespace-only strings as missing, so a
        // versionId of two spaces fails here.
        if (blueprintVersionId == null) {
            throw new ValidationException("blueprintVersion.id is required");
        }
        if (StringUtils.isBlank(blueprintVersionId.blueprintId)) {
            throw new ValidationException("blueprintVersion.id.blueprintId is required");
        }
        if (StringUtils.isBlank(blueprintVersionId.versionId)) {
            throw new ValidationException("blueprintVersion.id.versionId is required");
        }
        // Reached only after all three checks pass, so the data service never sees a null or blank
        // id from this path.
        EnrichedBlueprintVersion enrichedBlueprintVersion = this.blueprintsDataService.getBlueprintVersion(blueprintVersionId);
        AssignedRolesAndPermissionsCtx assignedRolesAndPermissionsCtx = this.rolesAndPermissionsService.computeAssignedRolesAndPermissionsCtxAtBlueprintVersionLevel(authCtx, enrichedBlueprintVersion);
        // mayManageGovern is evaluated for this call and passed along with the version-level
        // context; this single-item path applies no DRAFT filter of its own, unlike the list path.
        return uiModelsMapperService.checkReadAndMapEnrichedBlueprintVersionToUIBlueprintVersion(permissionsService.mayManageGovern(authCtx), assignedRolesAndPermissionsCtx, enrichedBlueprintVersion);
    }

    private List<UIBlueprintVersion> mapToUIBlueprintVersions_NoLicenseCheck(AuthCtx authCtx, List<EnrichedBlueprintVersion> enrichedBlueprintVersions) throws IOException, DKUSecurityException {
        List<UIBlueprintVersion> uiBlueprintVersions = new ArrayList<>();
        for (EnrichedBlueprintVersion enrichedBlueprintVersion: enrichedBlueprintVersions) {
            // DRAFT versions are skipped before any roles are computed, so no permission work is
            // spent on them; a list holding one DRAFT and two other versions yields at most two
            // entries.
            if (enrichedBlueprintVersion.blueprintVersionTrace.status == BlueprintVersionStatus.DRAFT) {
                // If blueprint version is a DRAFT, it shouldn't be listed
                continue;
            }
            AssignedRolesAndPermissionsCtx assignedRolesAndPermissionsCtx = this.rolesAndPermissionsService.computeAssignedRolesAndPermissionsCtxAtBlueprintVersionLevel(authCtx, enrichedBlueprintVersion);
            if (this.checkPermissionsService.hasArtifactReadPermission_NoLicenseCheck(assignedRolesAndPermissionsCtx.effectivePermissionsItem)) {
                // mayManageGovern(authCtx) is called once for each version that passes the read
                // filter.
                uiBlueprintVersions.add(uiModelsMapperService.checkReadAndMapEnrichedBlueprintVersionToUIBlueprintVersion(permissionsService.mayManageGovern(authCtx), assignedRolesAndPermissionsCtx, enrichedBlueprintVersion));
            }
        }
        return uiBlueprintVersions;
    }

}
