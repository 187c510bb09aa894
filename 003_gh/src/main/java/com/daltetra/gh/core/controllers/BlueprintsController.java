/*
 * Returns one blueprint by id, or the list of blueprints, as JSON written through the inherited
 * writeJSON rather than as a @ResponseBody return value. Both handlers resolve the caller's
 * AuthCtx in a read transaction that closes before the IBlueprintsService call. Auditing for both
 * handlers is declared through @AuditedCall.
 */
package com.daltetra.gh.core.controllers;

import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.controllers.DIPInternalControllerBase;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.gh.core.services.blueprints.IBlueprintsService;
import com.daltetra.gh.security.auth.UIAuthService;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
public class BlueprintsController extends DIPInternalControllerBase {

    @Autowired
    private AuditTrailService auditTrailService;
    @Autowired
    private TransactionService transactionService;
    @Autowired
    private UIAuthService authService;
    @Autowired
    private IBlueprintsService blueprintsService;

    @AuditedCall({"msgType", "blueprint-get", "blueprintId", "${blueprintId}"})
    @RequestMapping(value = "/api/blueprints/get", method = RequestMethod.GET)
    public void get(HttpServletRequest req, HttpServletResponse resp, @RequestParam String blueprintId) throws Exception {
        AuthCtx authCtx;
        // The transaction covers only the user lookup; fetching the blueprint and writing the
        // response happen after it closes.
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
        }
        writeJSON(resp, blueprintsService.getBlueprint(authCtx, blueprintId));
    }

    /**
     * The audit message for the list carries only its type, since the endpoint takes no request
     * parameters.
     */
    @AuditedCall({"msgType", "blueprints-list"})
    @RequestMapping(value = "/api/blueprints/list", method = RequestMethod.GET)
    public void list(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
        }
        writeJSON(resp, blueprintsService.listBlueprints(authCtx));
    }
}
