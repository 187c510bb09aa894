/*
 * Exposes admin endpoints that create, save and delete instance actions through
 * IAdminActionService, using POST, PUT and DELETE respectively. Each handler resolves the calling
 * user in a read transaction that is closed before the admin service call. Each also tags its
 * governance context with ACTION_CREATE, ACTION_SAVE or ACTION_DELETE.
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
     * Both instanceAction and newIdentifier are required request parameters. A request missing
     * either is rejected by Spring before this method runs.
     */
    @RequestMapping(value="/api/admin/actions/create", method = RequestMethod.POST)
    @AuditedCall({"msgType", "action-create"})
    @GovernAction(ActionType.ACTION_CREATE)
    @ResponseBody
    public InstanceAction createInstanceAction(final HttpServletRequest req,
            @RequestParam final InstanceAction instanceAction,
            @RequestParam final String newIdentifier) throws Exception {
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            // If user resolution throws, the transaction still closes and no create is attempted.
            authCtx = authService.getMandatoryUser(req);
        }
        return adminActionService.createInstanceAction(authCtx, instanceAction, newIdentifier);
    }

    /**
     * Unlike create, this takes no separate identifier, only the action itself.
     */
    @RequestMapping(value="/api/admin/actions/save", method = RequestMethod.PUT)
    @AuditedCall({"msgType", "action-save"})
    @GovernAction(ActionType.ACTION_SAVE)
    @ResponseBody
    public InstanceAction saveInstanceAction(final HttpServletRequest req,
            @RequestParam final InstanceAction instanceAction) throws Exception {
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
        }
        return adminActionService.saveInstanceAction(authCtx, instanceAction);
    }

    /**
     * Takes only the id of the action to delete and returns no value.
     */
    @RequestMapping(value="/api/admin/actions/delete", method = RequestMethod.DELETE)
    @AuditedCall({"msgType", "action-delete"})
    @GovernAction(ActionType.ACTION_DELETE)
    @ResponseBody
    public void deleteInstanceActions(final HttpServletRequest req,
            @RequestParam final String instanceActionId) throws Exception {
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            // As with create and save, the transaction ends before the delete call, so the
            // deletion does not run inside this read transaction.
            authCtx = authService.getMandatoryUser(req);
        }
        adminActionService.deleteInstanceAction(authCtx, instanceActionId);
    }

}
