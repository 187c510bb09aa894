/*
 * Read-side service for blueprints and blueprint versions. It loads enriched models from the data
 * service and computes the caller's assigned roles and permissions at blueprint or version level.
 * It then maps the models to UI models through the mapper, which receives that roles context.
 * Single-item getters pass the result straight through. List methods first check that the license
 * allows reads, then drop items the caller cannot read; version lists also drop drafts.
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

    @Override
    @GHReadonlyTransaction
    public UIBlueprint getBlueprint(AuthCtx authCtx, String blueprintId) throws IOException, DKUSecurityException {
        // Unlike the list methods, no license check is made here. Access is decided through the
        // roles context given to the mapper.
        return checkBlueprintReadPermissionsAndMapToUIBlueprint(authCtx, blueprintsDataService.getBlueprint(blueprintId));
    }

    @Override
    @GHReadonlyTransaction
    public List<UIBlueprint> listBlueprints(AuthCtx authCtx) throws IOException, DKUSecurityException {
        // The license is checked before any data is loaded, so a refused caller fails without
        // touching storage.
        licenseEnforcementService.checkReadGovernAllowed(authCtx);
        // The _NoLicenseCheck helpers rely on the caller having already run this license check.
        return mapToUIBlueprints_NoLicenseCheck(authCtx, blueprintsDataService.listBlueprints());
    }

    @Override @GHWriteTransaction
    public UIBlueprintVersion getBlueprintVersion(AuthCtx authCtx, BlueprintVersionId blueprintVersionId) throws IOException, DKUSecurityException {
        // Fetching a version by id applies no draft filter, so drafts can be returned here but
        // never in the lists.
        return checkBlueprintVersionReadPermissionsAndMapToUIBlueprintVersion(authCtx, blueprintVersionId);
    }

    @Override
    @GHReadonlyTransaction
    public List<UIBlueprintVersion> listBlueprintVersions(AuthCtx authCtx) throws IOException, DKUSecurityException {
        licenseEnforcementService.checkReadGovernAllowed(authCtx);
        return mapToUIBlueprintVersions_NoLicenseCheck(authCtx, blueprintsDataService.listBlueprintVersions());
    }

    @Override
    @GHReadonlyTransaction
    public List<UIBlueprintVersion> listBlueprintVersionsByBlueprint(AuthCtx authCtx, String blueprintId) throws IOException, DKUSecurityException {
        licenseEnforcementService.checkReadGovernAllowed(authCtx);
        return mapToUIBlueprintVersions_NoLicenseCheck(authCtx, blueprintsDataService.listBlueprintVersionsByBlueprint(blueprintId));
    }


    // --------- UTILS ---------

    // PRIVATE
    private UIBlueprint checkBlueprintReadPermissionsAndMapToUIBlueprint(AuthCtx authCtx, EnrichedBlueprint enrichedBlueprint) throws IOException, DKUSecurityException {
        // Roles are computed at blueprint level, since no version is involved.
        AssignedRolesAndPermissionsCtx assignedRolesAndPermissionsCtx = rolesAndPermissionsService.computeAssignedRolesAndPermissionsCtxAtBlueprintLevel(authCtx, enrichedBlueprint);

        return uiModelsMapperService.checkReadAndMapEnrichedBlueprintToUIBlueprint(assignedRolesAndPermissionsCtx, enrichedBlueprint);
    }

    private List<UIBlueprint> mapToUIBlueprints_NoLicenseCheck(AuthCtx authCtx, List<EnrichedBlueprint> enrichedBlueprints) throws IOException, DKUSecurityException {
        List<UIBlueprint> uiBlueprints = new ArrayList<>();
        
        for (EnrichedBlueprint enrichedBlueprint : enrichedBlueprints) {
            AssignedRolesAndPermissionsCtx assignedRolesAndPermissionsCtx = rolesAndPermissionsService.computeAssignedRolesAndPermissionsCtxAtBlueprintLevel(authCtx, enrichedBlueprint);
            
            // Blueprints the caller cannot read are left out instead of causing an error. An empty
            // input, or no readable items, yields an empty list.
            if (checkPermissionsService.hasArtifactReadPermission_NoLicenseCheck(assignedRolesAndPermissionsCtx.effectivePermissionsItem)) {
                uiBlueprints.add(uiModelsMapperService.checkReadAndMapEnrichedBlueprintToUIBlueprint(assignedRolesAndPermissionsCtx, enrichedBlueprint));
            }
        }
        
        return uiBlueprints;
    }

    private UIBlueprintVersion checkBlueprintVersionReadPermissionsAndMapToUIBlueprintVersion(AuthCtx authCtx, BlueprintVersionId blueprintVersionId) throws DKUSecurityException, IOException {
        // The id is validated before any data access, in this order: null id, blank blueprintId,
        // blank versionId. For example, blueprintId "bp1" with versionId " " passes the first two
        // checks and fails the third.
        if (blueprintVersionId == null) {
            throw new ValidationException("blueprintVersion.id is required");
        }
        if (StringUtils.isBlank(blueprintVersionId.blueprintId)) {
            throw new ValidationException("blueprintVersion.id.blueprintId is required");
        }
        if (StringUtils.isBlank(blueprintVersionId.versionId)) {
            throw new ValidationException("blueprintVersion.id.versionId is required");
        }
        
        EnrichedBlueprintVersion enrichedBlueprintVersion = blueprintsDataService.getBlueprintVersion(blueprintVersionId);
        AssignedRolesAndPermissionsCtx assignedRolesAndPermissionsCtx = rolesAndPermissionsService.computeAssignedRolesAndPermissionsCtxAtBlueprintVersionLevel(authCtx, enrichedBlueprintVersion);

        // Whether the caller is a govern architect is passed to the mapper together with the
        // version-level roles context.
        return uiModelsMapperService.checkReadAndMapEnrichedBlueprintVersionToUIBlueprintVersion(permissionsService.isGovernArchitect(authCtx), assignedRolesAndPermissionsCtx, enrichedBlueprintVersion);
    }

    private List<UIBlueprintVersion> mapToUIBlueprintVersions_NoLicenseCheck(AuthCtx authCtx, List<EnrichedBlueprintVersion> enrichedBlueprintVersions) throws IOException, DKUSecurityException {
        List<UIBlueprintVersion> uiBlueprintVersions = new ArrayList<>();

        for (EnrichedBlueprintVersion enrichedBlueprintVersion : enrichedBlueprintVersions) {
            // Draft blueprint versions are not listed
            if (enrichedBlueprintVersion.blueprintVersionTrace.status != BlueprintVersionStatus.DRAFT) {
                // Roles are computed only for non-draft versions, so drafts cost no permission
                // lookup.
                AssignedRolesAndPermissionsCtx assignedRolesAndPermissionsCtx = rolesAndPermissionsService.computeAssignedRolesAndPermissionsCtxAtBlueprintVersionLevel(authCtx, enrichedBlueprintVersion);
    
                if (checkPermissionsService.hasArtifactReadPermission_NoLicenseCheck(assignedRolesAndPermissionsCtx.effectivePermissionsItem)) {
                    // isGovernArchitect is evaluated again for each readable version.
                    uiBlueprintVersions.add(uiModelsMapperService.checkReadAndMapEnrichedBlueprintVersionToUIBlueprintVersion(permissionsService.isGovernArchitect(authCtx), assignedRolesAndPermissionsCtx, enrichedBlueprintVersion));
                }
            }
        }

        return uiBlueprintVersions;
    }

    @Autowired
    private IBlueprintsDataService blueprintsDataService;

    @Autowired
    private IRolesAndPermissionsService rolesAndPermissionsService;

    @Autowired
    private PermissionsService permissionsService;

    @Autowired
    private IUIModelsMapperService uiModelsMapperService;

    @Autowired
    private ICheckPermissionsService checkPermissionsService;

    @Autowired
    private LicenseEnforcementService licenseEnforcementService;
}
