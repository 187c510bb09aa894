/*
 * Exposes three admin HTTP endpoints that create, save and delete instance actions. Each handler
 * follows the same order: open a read transaction from TransactionService, resolve the caller's
 * AuthCtx from the request through UIAuthService, let the transaction close, then pass the AuthCtx
 * and the request data to IAdminActionService. Whatever the service returns becomes the response
 * body. The injected services are the only state, and all three handlers share them.
 */
package com.daltetra.gh.core.controllers.admin;

import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.controllers.DIPInternalControllerBase;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.gh.core.context.GovernAction;
import com.daltetra.gh.core.models.actions.InstanceAction;
import com.daltetra.gh.core.models.history.ActionType;
import com.daltetra.gh.core.services.actions.IAdminActionService;
import com.daltetra.gh.security.auth.UIAuthService;

import jakarta.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class AdminActionsController extends DIPInternalControllerBase {
    @Autowired
    private TransactionService transactionService;

    @Autowired
    private UIAuthService authService;

    @Autowired
    private IAdminActionService adminActionService;

    /**
     * Each handler pairs its own audit message type with its own GovernAction type, so a new
     * endpoint needs both set to match its path.
     */
    @AuditedCall({"msgType", "action-create"})
    @RequestMapping(value = "/api/admin/actions/create", method = RequestMethod.POST)
    @GovernAction({ActionType.ACTION_CREATE})
    public @ResponseBody
    InstanceAction createInstanceActions(HttpServletRequest req, @RequestParam InstanceAction instanceAction, @RequestParam String newIdentifier) throws Exception {
        AuthCtx authCtx;
        // The transaction covers only the user lookup. Try-with-resources closes it before
        // createInstanceAction runs, so the service call happens outside it.
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
        }
        // newIdentifier is passed through unchanged next to the submitted action, and the
        // service's returned InstanceAction is sent back as the body.
        return adminActionService.createInstanceAction(authCtx, instanceAction, newIdentifier);
    }

    @AuditedCall({"msgType", "action-save"})
    @RequestMapping(value = "/api/admin/actions/save", method = RequestMethod.PUT)
    @GovernAction({ActionType.ACTION_SAVE})
    public @ResponseBody
    InstanceAction saveInstanceActions(HttpServletRequest req, @RequestParam InstanceAction instanceAction) throws Exception {
        AuthCtx authCtx;
        // The AuthCtx is captured inside the read transaction and used after it has closed, as in
        // create.
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
        }
        return adminActionService.saveInstanceAction(authCtx, instanceAction);
    }

    @AuditedCall({"msgType", "action-delete"})
    @RequestMapping(value = "/api/admin/actions/delete", method = RequestMethod.DELETE)
    @GovernAction({ActionType.ACTION_DELETE})
    public @ResponseBody
    void deleteInstanceActions(HttpServletRequest req, @RequestParam String instanceActionId) throws Exception {
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
        }
        adminActionService.deleteInstanceAction(authCtx, instanceActionId);
    }
}
