/*
 * Exposes three authenticated HTTP endpoints: one runs an action scoped to an artifact, one runs
 * an instance-wide action, and one lists instance actions. Each is a thin wrapper over the
 * injected action service. Every handler follows the same order: open a read transaction, resolve
 * the mandatory user from the request, close the transaction, then call the service with that auth
 * context. Auditing comes from the @AuditedCall key/value pairs, whose placeholders match the
 * request parameter names. Only the two run endpoints also carry a @GovernAction type.
 */
package com.daltetra.gh.core.controllers;

import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.controllers.DIPInternalControllerBase;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.gh.core.context.GovernAction;
import com.daltetra.gh.core.models.actions.InstanceAction;
import com.daltetra.gh.core.models.history.ActionType;
import com.daltetra.gh.core.services.actions.IActionService;
import com.daltetra.gh.security.auth.UIAuthService;
import com.google.gson.JsonObject;

import jakarta.servlet.http.HttpServletRequest;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class ActionsController extends DIPInternalControllerBase {

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private UIAuthService authService;

    @Autowired
    private IActionService actionService;

    /**
     * The auth context is the only thing read under the transaction, and try-with-resources closes
     * it before runArtifactAction is called. If getMandatoryUser throws, the exception propagates
     * and no action runs.
     */
    @AuditedCall({"msgType", "artifact-action-run", "artifactId", "${artifactId}", "actionId", "${actionId}"})
    @RequestMapping(value = "/api/actions/artifact/run", method = RequestMethod.POST)
    @GovernAction(ActionType.ARTIFACT_ACTION_RUN)
    public @ResponseBody void runArtifactAction(HttpServletRequest req, @RequestParam String artifactId, @RequestParam String actionId, @RequestParam(required = false) JsonObject params) throws Exception {
        AuthCtx authCtx = null;

        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
        }

        // params is optional, and substituting an empty JsonObject means the service never
        // receives null. A request carrying only artifactId and actionId runs the action with no
        // parameters.
        if (params == null) {
            params = new JsonObject();
        }

        actionService.runArtifactAction(authCtx, artifactId, actionId, params);
    }

    @AuditedCall({"msgType", "action-run", "actionId", "${actionId}"})
    @RequestMapping(value = "/api/actions/run", method = RequestMethod.POST)
    @GovernAction(ActionType.ACTION_RUN)
    public @ResponseBody void runInstanceAction(HttpServletRequest req, @RequestParam String actionId, @RequestParam(required = false) JsonObject params) throws Exception {
        AuthCtx authCtx = null;

        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
        }

        // Same null-to-empty rule as the artifact variant; here actionId alone identifies the
        // action.
        if (params == null) {
            params = new JsonObject();
        }

        actionService.runInstanceAction(authCtx, actionId, params);
    }

    @AuditedCall({"msgType", "actions-list"})
    @RequestMapping(value = "/api/actions/list", method = RequestMethod.GET)
    public @ResponseBody List<InstanceAction> listInstanceActions(HttpServletRequest req) throws Exception {
        AuthCtx authCtx = null;

        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
        }

        return actionService.listInstanceActions(authCtx);
    }

}
