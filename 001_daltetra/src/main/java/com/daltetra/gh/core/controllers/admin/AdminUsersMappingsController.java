/*
 * Provides one admin POST endpoint that re-synchronizes all users mappings. It checks the caller
 * with UIAuthService.failIfNotAdmin inside a read transaction and lets that transaction close. It
 * then calls IUsersMappingsService.syncAll and writes an empty JSON object as the response.
 */
package com.daltetra.gh.core.controllers.admin;

import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.controllers.DIPInternalControllerBase;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.gh.core.context.GovernAction;
import com.daltetra.gh.core.models.history.ActionType;
import com.daltetra.gh.core.services.security.mappings.IUsersMappingsService;
import com.daltetra.gh.security.auth.UIAuthService;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

/**
 * Admin endpoint to synchronize users mappings
 */
@Controller
public class AdminUsersMappingsController extends DIPInternalControllerBase {

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private UIAuthService authService;

    @Autowired
    private IUsersMappingsService usersMappingsService;

    @AuditedCall({"msgType", "users-mappings-sync"})
    @RequestMapping(value = "/api/admin/users-mappings/sync", method = RequestMethod.POST)
    @GovernAction({ActionType.USERS_MAPPING_SYNC})
    public void get(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        // Unlike the other admin handlers, no AuthCtx is kept here. The admin check is the only
        // use of the request, and syncAll is called without a user.
        try (Transaction t = transactionService.beginRead()) {
            authService.failIfNotAdmin(req);
        }
        usersMappingsService.syncAll();

        // The method returns void and is not @ResponseBody, so the body has to be written to resp
        // directly.
        writeEmptyJSONObj(resp);
    }

}
