/*
 * Runs script-backed actions and lists instance-level actions. runArtifactAction finds the action
 * in the artifact's blueprint version, while runInstanceAction loads a stored instance action by
 * id. Both pass the action, the caller's identifier and the given params to the Python execution
 * service and build their result from the script response's message. Every public method begins
 * with the read-license check and is marked as a read-only transaction.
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
import com.daltetra.gh.core.services.python_execution.artifact_action.ArtifactActionScriptResponse;
import com.daltetra.gh.core.services.python_execution.artifact_action.ArtifactActionScriptSuccess;
import com.daltetra.gh.core.services.python_execution.instance_action.ActionScriptResponse;
import com.daltetra.gh.core.services.python_execution.instance_action.ActionScriptSuccess;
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

    @Autowired private IRolesAndPermissionsService rolesAndPermissionsService;

    @Autowired private ICheckPermissionsService checkPermissionsService;

    @Autowired private IArtifactsDataService artifactsDataService;

    @Autowired private IPythonExecutionService pythonExecutionService;

    @Autowired private IPermissionsService permissionsService;    

    @Autowired private IInstanceActionsDataService instanceActionsDataService;    
    
    /**
     * The steps run in order: read license, load the artifact, compute the caller's roles for it,
     * then enforce artifact read permission. The no-license-check variant is used because the
     * license was already checked on the first line.
     */
    @Override
    @GHReadonlyTransaction
    public ArtifactActionScriptSuccess runArtifactAction(
        AuthCtx authCtx, String artifactId, String actionId, JsonObject params
    )
    throws IOException, DKUSecurityException {
        licenseEnforcementService.checkReadGovernAllowed(authCtx);
        EnrichedArtifact enrichedArtifact = artifactsDataService.getArtifact(artifactId);
        AssignedRolesAndPermissionsCtx assignedRolesAndPermissionsCtx =
            rolesAndPermissionsService.computeAssignedRolesAndPermissionsCtxAtExistingArtifactLevel(authCtx, enrichedArtifact);
        checkPermissionsService.checkArtifactReadPermission_NoLicenseCheck(
            assignedRolesAndPermissionsCtx.effectivePermissionsItem,
            artifactId
        );

        // The action is looked up only in this artifact's blueprint version, so an id defined in
        // another version of the same blueprint is not found here.
        Action potentialAction = enrichedArtifact.blueprintVersion.actions.get(actionId);

        // A missing action id becomes a ValidationException that names both the action id and the
        // artifact id, and no script is run.
        if (potentialAction == null) {
            throw new ValidationException(
                "Requested artifact action id `"+actionId+"` on artifact id `"+enrichedArtifact.artifact.id
                +"` not found"
            );
        }

        ArtifactActionScriptResponse response =
            pythonExecutionService.applyArtifactAction(
                actionId,
                potentialAction,
                enrichedArtifact,
                authCtx.getIdentifier(),
                params
            );

        return new ArtifactActionScriptSuccess(response.message);
    }

    /**
     * No artifact or role context is involved here: after the read-license check the action is
     * loaded by id, and if found it is run with the caller's identifier.
     */
    @Override
    @GHReadonlyTransaction
    public ActionScriptSuccess runInstanceAction(
        AuthCtx authCtx, String actionId, JsonObject params
    )
    throws IOException, DKUSecurityException {
        licenseEnforcementService.checkReadGovernAllowed(authCtx);
   
        InstanceAction potentialAction = instanceActionsDataService.getInstanceActionOrNull(actionId);

        if (potentialAction == null) {
            throw new ValidationException("Requested action id `"+actionId+"` not found");
        }

        ActionScriptResponse response =
            pythonExecutionService.applyInstanceAction(
                potentialAction,
                authCtx.getIdentifier(),
                params
            );

        return new ActionScriptSuccess(response.message);
    }

    @Override
    @GHReadonlyTransaction
    public List<InstanceAction> listInstanceActions(AuthCtx authCtx)
    throws IOException, DKUSecurityException {
        licenseEnforcementService.checkReadGovernAllowed(authCtx);
        List<InstanceAction> actions = instanceActionsDataService.getInstanceActions();
        // Callers who are not architects get the list with every script replaced by an empty
        // string. The blanking assigns the script field on each listed object in place.
        if (!permissionsService.isGovernArchitect(authCtx)) {
            actions.forEach(ac -> ac.script ="");
        }
        return actions;
    }
}
