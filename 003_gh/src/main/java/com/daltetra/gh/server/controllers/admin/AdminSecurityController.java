/*
 * Exposes two admin-only security views: the authorization matrix and the buffered audit trail.
 * Both open a read transaction and call the admin check first, so a non-admin caller fails before
 * any data is read. The matrix is computed inside the transaction and returned as the response
 * body. The audit buffer is fetched after the transaction closes and written out as JSON.
 */
package com.daltetra.gh.server.controllers.admin;

import com.daltetra.dip.security.audit.IAuditTrailBufferService;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.controllers.DIPInternalControllerBase;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.gh.security.AuthorizationMatrix;
import com.daltetra.gh.security.SecurityAuditService;
import com.daltetra.gh.security.auth.UIAuthService;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class AdminSecurityController extends DIPInternalControllerBase {

    @Autowired
    private TransactionService transactionService;
    @Autowired
    private UIAuthService authService;
    @Autowired
    private SecurityAuditService auditService;
    @Autowired
    private IAuditTrailBufferService auditBufferService;

    @AuditedCall({"msgType", "admin-get-authorization-matrix"})
    @RequestMapping("/api/security/get-authorization-matrix")
    @ResponseBody
    public AuthorizationMatrix getAuthorizationMatrix(HttpServletRequest req) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            authService.failIfNotAdmin(req);
            // Returning from inside the try-with-resources still closes the transaction, after the
            // matrix has been computed.
            return auditService.getAuthorizationMatrix();
        }
    }

    @AuditedCall({"msgType", "admin-get-audit-buffer"})
    @RequestMapping("/api/security/get-audit-buffer")
    public void getAuditBuffer(HttpServletRequest req, HttpServletResponse resp,
                               @RequestParam boolean includeAllCalls) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            authService.failIfNotAdmin(req);
        }
        // includeAllCalls is a required request parameter passed to the buffer service unchanged.
        // A missing value makes Spring reject the request before this method runs.
        writeJSON(resp, auditBufferService.get(includeAllCalls));
    }

    private static final Logger logger = Logger.getLogger("dku.admin.security");
}
