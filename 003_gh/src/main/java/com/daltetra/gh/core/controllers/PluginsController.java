/*
 * Runs one action of a plugin against an artifact and writes the action's result to the response
 * as JSON. The single handler resolves the caller inside a read transaction that closes before the
 * registry is called. It then passes the plugin id, action id, artifact id and optional parameters
 * to the plugin registry.
 */
package com.daltetra.gh.core.controllers;

import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.controllers.DIPInternalControllerBase;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.gh.core.context.GovernAction;
import com.daltetra.gh.core.models.history.ActionType;
import com.daltetra.gh.core.services.plugins.IPluginsRegistryService;
import com.daltetra.gh.security.auth.UIAuthService;
import com.google.gson.JsonObject;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
public class PluginsController extends DIPInternalControllerBase {

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private UIAuthService authService;

    @Autowired
    private IPluginsRegistryService pluginsRegistryService;

    /**
     * pluginId and actionId come from the path and artifactId from a required request parameter.
     * params is optional, so a request without it passes null to the registry. The audit entry
     * records all three ids but not params.
     */
    @AuditedCall({"msgType", "plugin-action-run", "pluginId", "${pluginId}", "actionId", "${actionId}", "artifactId", "${artifactId}"})
    @RequestMapping(value = "/api/plugins/{pluginId}/actions/{actionId}/run", method = RequestMethod.POST)
    @GovernAction(ActionType.PLUGIN_ACTION_RUN)
    public void runAction(HttpServletRequest req, HttpServletResponse resp, @PathVariable String pluginId, @PathVariable String actionId, @RequestParam String artifactId, @RequestParam(required = false) JsonObject params) throws Exception {
        AuthCtx authCtx;
        try (Transaction _t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
        }
        // There is no @ResponseBody here. The registry's result is written through the inherited
        // writeJSON onto the servlet response.
        writeJSON(resp, pluginsRegistryService.runAction(authCtx, pluginId, actionId, artifactId, params));
    }

}
