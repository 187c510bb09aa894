/*
 * Exposes HTTP endpoints that run an artifact action, run an instance action, or list instance
 * actions. Each resolves the calling user and hands off to IActionService. Every endpoint reads
 * the user inside a read transaction that is closed before the service call, so the action itself
 * does not run inside that transaction. The two run endpoints carry @GovernAction, so the request
 * aspect tags their context with ARTIFACT_ACTION_RUN or ACTION_RUN.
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
import com.daltetra.gh.core.services.python_execution.artifact_action.ArtifactActionScriptSuccess;
import com.daltetra.gh.core.services.python_execution.instance_action.ActionScriptSuccess;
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

    @RequestMapping(value="/api/actions/artifact/run", method = RequestMethod.POST)
    @AuditedCall({"msgType", "artifact-action-run", "artifactId", "${artifactId}", "actionId", "${actionId}"})
    @GovernAction(ActionType.ARTIFACT_ACTION_RUN)
    @ResponseBody
    public ArtifactActionScriptSuccess runArtifactAction(final HttpServletRequest req,
            @RequestParam final String artifactId,
            @RequestParam final String actionId,
            @RequestParam(required = false) final JsonObject params) throws Exception {
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            // If this lookup throws, try-with-resources still closes the transaction and the
            // action is never run.
            authCtx = authService.getMandatoryUser(req);
        }

        // params is optional. A missing value becomes an empty JsonObject, so the service never
        // receives null.
        JsonObject nonNullParams = params == null ? new JsonObject() : params;
        return actionService.runArtifactAction(authCtx, artifactId, actionId, nonNullParams);
    }

    @RequestMapping(value="/api/actions/run", method = RequestMethod.POST)
    @AuditedCall({"msgType", "action-run", "actionId", "${actionId}"})
    @GovernAction(ActionType.ACTION_RUN)
    @ResponseBody
    public ActionScriptSuccess runInstanceAction(final HttpServletRequest req,
            @RequestParam final String actionId,
            @RequestParam(required = false) final JsonObject params) throws Exception {
        AuthCtx authCtx;
        // As in the artifact endpoint, the read transaction covers only the user lookup and is
        // closed before the action runs.
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
        }

        JsonObject nonNullParams = params == null ? new JsonObject() : params;
        return actionService.runInstanceAction(authCtx, actionId, nonNullParams);
    }

    @RequestMapping(value="/api/actions/list", method = RequestMethod.GET)
    @AuditedCall({"msgType", "actions-list"})
    @ResponseBody
    public List<InstanceAction> listInstanceActions(final HttpServletRequest req) throws Exception {
        AuthCtx authCtx;
        // The read transaction is released before listing, so listInstanceActions runs outside it.
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
        }

        return actionService.listInstanceActions(authCtx);
    }

}
