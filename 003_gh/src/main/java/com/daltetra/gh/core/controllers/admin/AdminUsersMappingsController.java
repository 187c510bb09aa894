/*
 * Exposes one admin endpoint that resynchronises all user mappings. Unlike the other admin
 * controllers, it opens a write transaction through beginWriteAsDSS, checks admin rights with
 * failIfNotAdmin inside it, and runs syncAllMappings in that same transaction, then writes an
 * empty JSON object once the transaction has closed.
 */
package com.daltetra.gh.core.controllers.admin;

import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.controllers.DIPInternalControllerBase;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.gh.core.context.GovernAction;
import com.daltetra.gh.core.models.history.ActionType;
import com.daltetra.gh.core.services.security.mappings.IUsersMappingsService;
import com.daltetra.gh.security.IPermissionsService;
import com.daltetra.gh.security.auth.UIAuthService;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller
public class AdminUsersMappingsController extends DIPInternalControllerBase {

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private UIAuthService authService;

    @Autowired
    private IPermissionsService permissionsService;

    @Autowired
    private IUsersMappingsService usersMappingsService;

    @AuditedCall({"msgType", "users-mappings-sync"})
    @RequestMapping(value = "/api/admin/users-mappings/sync", method = RequestMethod.POST)
    @GovernAction(ActionType.USERS_MAPPING_SYNC)
    public void get(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        // The admin check comes before syncAllMappings within the transaction, so the sync runs
        // only if failIfNotAdmin returns normally.
        try (RWTransaction t = transactionService.beginWriteAsDSS()) {
            authService.failIfNotAdmin(req);

            usersMappingsService.syncAllMappings();
        }

        // Written after the try block, so the response is sent only once the transaction has
        // closed without an exception.
        writeEmptyJSONObj(resp);
    }
}
