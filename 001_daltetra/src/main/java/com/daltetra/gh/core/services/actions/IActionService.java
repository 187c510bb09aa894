/*
 * Declares the user-facing operations on actions: running an artifact action or an instance action
 * with JSON parameters, and listing instance actions, each for a given auth context.
 */
package com.daltetra.gh.core.services.actions;

import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.gh.core.models.actions.InstanceAction;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.List;

public interface IActionService {
    void runArtifactAction(AuthCtx authCtx, String artifactId, String actionId, JsonObject params) throws IOException, DKUSecurityException;
    void runInstanceAction(AuthCtx authCtx, String actionId, JsonObject params) throws IOException, DKUSecurityException;

    List<InstanceAction> listInstanceActions(AuthCtx authCtx) throws IOException, DKUSecurityException;

}
