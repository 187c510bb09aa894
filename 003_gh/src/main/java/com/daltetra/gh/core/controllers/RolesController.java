/*
 * Provides one read endpoint that lists roles for the calling user. The user is looked up inside a
 * read transaction that closes before the roles service is called. Whatever the service returns is
 * written to the response as JSON through the inherited writeJSON.
 */
package com.daltetra.gh.core.controllers;

import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.controllers.DIPInternalControllerBase;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.gh.core.services.roles_and_permissions.roles.IRolesService;
import com.daltetra.gh.security.auth.UIAuthService;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller
public class RolesController extends DIPInternalControllerBase {

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private UIAuthService authService;

    @Autowired
    private IRolesService rolesService;

    @AuditedCall({"msgType", "roles-list"})
    @RequestMapping(value = "/api/roles/list", method = RequestMethod.GET)
    public void list(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        AuthCtx authCtx;
        try (Transaction _t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
        }
        // The endpoint takes no filters, so the listing depends only on the resolved AuthCtx
        // handed to the service.
        writeJSON(resp, rolesService.listRoles(authCtx));
    }

}
