/*
 * Declares the caller-facing action operations: run an action defined on an artifact, run an
 * instance-level action by id, and list instance actions.
 */
package com.daltetra.gh.core.services.actions;

import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.gh.core.models.actions.InstanceAction;
import com.daltetra.gh.core.services.python_execution.artifact_action.ArtifactActionScriptSuccess;
import com.daltetra.gh.core.services.python_execution.instance_action.ActionScriptSuccess;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.List;

public interface IActionService {

    /**
     * params go to the action's script along with the caller's identifier; the result carries the
     * script's message.
     */
    ArtifactActionScriptSuccess runArtifactAction(AuthCtx authCtx, String artifactId, String actionId, JsonObject params)
    throws IOException, DKUSecurityException;

    ActionScriptSuccess runInstanceAction(AuthCtx authCtx, String actionId, JsonObject params)
    throws IOException, DKUSecurityException;

    List<InstanceAction> listInstanceActions(AuthCtx authCtx) throws IOException, DKUSecurityException;
}
