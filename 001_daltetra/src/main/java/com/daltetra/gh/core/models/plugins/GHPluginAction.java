/*
 * Plugin action contract: runs for an authenticated user with a string argument and JSON
 * parameters, and returns JSON.
 */
package com.daltetra.gh.core.models.plugins;

import com.daltetra.dip.security.AuthCtx;
import com.google.gson.JsonObject;

public interface GHPluginAction {
    JsonObject runAction(AuthCtx user, String argument, JsonObject customParameters) throws Exception;
}
