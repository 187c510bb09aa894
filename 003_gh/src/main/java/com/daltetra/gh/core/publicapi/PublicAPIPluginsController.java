/*
 * Exposes one POST endpoint that runs a named action of a plugin. The handler parses the JSON
 * request body and builds an AuthCtx from the request. It passes both, with the plugin and action
 * ids taken from the path, to IPluginsRegistryService.runAction and writes the returned value as
 * JSON. Besides its audit tag, the call is marked with @GovernAction using PLUGIN_ACTION_RUN.
 */
package com.daltetra.gh.core.publicapi;

import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.api.PublicAPIControllerBase;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.gh.core.context.GovernAction;
import com.daltetra.gh.core.models.history.ActionType;
import com.daltetra.gh.core.services.plugins.IPluginsRegistryService;
import com.daltetra.gh.security.auth.MetaAuthService;
import com.google.gson.JsonObject;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller
public class PublicAPIPluginsController extends PublicAPIControllerBase {

    @Autowired private MetaAuthService authService;
    @Autowired private IPluginsRegistryService pluginsRegistryService;

    @AuditedCall({"msgType", "plugin-action-run", "pluginId", "${pluginId}", "actionId", "${actionId}"})
    @RequestMapping(value = "/publicapi/plugins/{pluginId}/actions/{actionId}/run", method = RequestMethod.POST)
    @GovernAction(ActionType.PLUGIN_ACTION_RUN)
    public void runAction(
            HttpServletRequest req,
            HttpServletResponse resp,
            @PathVariable String pluginId,
            @PathVariable String actionId) throws Exception {
        // The body is read as a generic Gson JsonObject, so no schema is applied here and the
        // action's arguments pass through in whatever shape the caller sent.
        JsonObject args = getRequestBodyAs(req, JsonObject.class);
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);

        // pluginId and actionId go through unchanged from the path, and the fourth argument of
        // runAction is passed as null.
        writeJSON(resp, pluginsRegistryService.runAction(authCtx, pluginId, actionId, null, args));
    }
}
