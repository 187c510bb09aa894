/*
 * Runs actions for users. Artifact actions come from the artifact's blueprint version, and
 * instance-wide actions come from the instance action store; both are passed to the Python
 * execution service with the caller's identifier and the given params. Each public method first
 * passes the read-Govern license check and runs under a read-only transaction. Listing instance
 * actions blanks the scripts for callers who may not manage Govern.
 */
package com.daltetra.gh.core.services.actions;

import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.gh.core.models.actions.InstanceAction;
import com.daltetra.gh.core.models.blueprints.Action;
import com.daltetra.gh.core.models.enriched.EnrichedArtifact;
import com.daltetra.gh.core.models.roles.AssignedRolesAndPermissionsCtx;
import com.daltetra.gh.core.services.artifacts.IArtifactsDataService;
import com.daltetra.gh.core.services.python_execution.IPythonExecutionService;
import com.daltetra.gh.core.services.roles_and_permissions.ICheckPermissionsService;
import com.daltetra.gh.core.services.roles_and_permissions.IRolesAndPermissionsService;
import com.daltetra.gh.core.services.utils.GHReadonlyTransaction;
import com.daltetra.gh.core.services.validation.errors.ValidationException;
import com.daltetra.gh.security.IPermissionsService;
import com.daltetra.gh.server.services.licensing.LicenseEnforcementService;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ActionService implements IActionService {
    @Autowired
    private LicenseEnforcementService licenseEnforcementService;

    @Autowired
    private IRolesAndPermissionsService rolesAndPermissionsService;

    @Autowired
    private ICheckPermissionsService checkPermissionsService;

    @Autowired
    private IArtifactsDataService artifactsDataService;

    @Autowired
    private IPythonExecutionService pythonExecutionService;

    @Autowired
    private IPermissionsService permissionsService;

    @Autowired
    private IInstanceActionsDataService instanceActionsDataService;

    @Override
    @GHReadonlyTransaction
    public void runArtifactAction(AuthCtx authCtx, String artifactId, String actionId, JsonObject params)
            throws IOException, DKUSecurityException {
        // The license is checked before any data is loaded, so an unlicensed caller triggers no
        // artifact lookup.
        licenseEnforcementService.checkReadGovernAllowed(authCtx);

        EnrichedArtifact enrichedArtifact = artifactsDataService.getArtifact(artifactId);
        // Roles and permissions are computed for this specific artifact, and only its effective
        // permissions feed the read check below. That check skips the license step because the
        // license was already checked above.
        AssignedRolesAndPermissionsCtx assignedRolesAndPermissionsCtx = rolesAndPermissionsService.computeAssignedRolesAndPermissionsCtxAtExistingArtifactLevel(authCtx, enrichedArtifact);
        checkPermissionsService.checkArtifactReadPermission_NoLicenseCheck(assignedRolesAndPermissionsCtx.effectivePermissionsItem, artifactId);
        // The action is looked up by id in the blueprint version's action map. An id that is not
        // defined on that version gives null, which is reported as a validation error naming both
        // the action id and the artifact id.
        Action potentialAction = enrichedArtifact.blueprintVersion.actions.get(actionId);
        if (potentialAction == null) {
            throw new ValidationException("Requested artifact action id `"  + actionId + "` on artifact id `" + enrichedArtifact.artifact.id + "` not found");
        }

        // The script runs only after the license check, the artifact read check and the action
        // lookup have all passed.
        pythonExecutionService.applyArtifactActionScript(potentialAction, enrichedArtifact, authCtx.getIdentifier(),  params);
    }

    @Override
    @GHReadonlyTransaction
    public void runInstanceAction(AuthCtx authCtx, String actionId, JsonObject params) throws IOException, DKUSecurityException {
        licenseEnforcementService.checkReadGovernAllowed(authCtx);

        // Instance actions are looked up by id alone; only the license check above comes before
        // the run, with no per-artifact permission step.
        InstanceAction potentialAction = instanceActionsDataService.getInstanceActionOrNull(actionId);
        if (potentialAction == null) {
            throw new ValidationException("Requested action id `"  + actionId + "` not found");
        }

        pythonExecutionService.applyInstanceActionScript(potentialAction, authCtx.getIdentifier(),  params);
    }

    @Override
    @GHReadonlyTransaction
    public List<InstanceAction> listInstanceActions(AuthCtx authCtx) throws IOException, DKUSecurityException {
        licenseEnforcementService.checkReadGovernAllowed(authCtx);

        List<InstanceAction> actions = instanceActionsDataService.getInstanceActions();
        // Scripts are only visible to users who may manage Govern
        if (!permissionsService.mayManageGovern(authCtx)) {
            // Each listed action's script is set to the empty string, so callers without manage
            // rights still see which actions exist but not their code.
            actions.forEach(ac -> ac.script = "");
        }
        return actions;
    }
}
