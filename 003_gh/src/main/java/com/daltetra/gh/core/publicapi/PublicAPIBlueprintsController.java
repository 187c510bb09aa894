/*
 * Serves read-only blueprint endpoints under /publicapi over GET. Each handler first builds an
 * AuthCtx from the servlet request through MetaAuthService. It passes that context, and any path
 * identifier, to IBlueprintsService, then writes the result to the response with writeJSON,
 * inherited from PublicAPIControllerBase. The @AuditedCall annotations tag every call with a
 * message type, and single lookups also carry the requested blueprint id.
 */
package com.daltetra.gh.core.publicapi;

import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.server.api.PublicAPIControllerBase;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.gh.core.models.ui.UIBlueprint;
import com.daltetra.gh.core.services.blueprints.IBlueprintsService;
import com.daltetra.gh.security.auth.MetaAuthService;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller
public class PublicAPIBlueprintsController extends PublicAPIControllerBase {
    @Autowired private AuditTrailService auditTrailService;
    @Autowired private MetaAuthService authService;
    @Autowired private IBlueprintsService blueprintsService;

    @AuditedCall({"msgType", "blueprints-list"})
    @RequestMapping(value = "/publicapi/blueprints", method = RequestMethod.GET)
    public void list(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);

        // The AuthCtx is the listing's only input: this URL takes no filters, paging or query
        // parameters.
        writeJSON(resp, blueprintsService.listBlueprints(authCtx));
    }

    @AuditedCall({"msgType", "blueprint-get", "blueprintId", "${blueprintId}"})
    @RequestMapping(value = "/publicapi/blueprint/{blueprintId}", method = RequestMethod.GET)
    public void get(HttpServletRequest req,
                    HttpServletResponse resp,
                    @PathVariable String blueprintId) throws Exception {
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);

        // The blueprintId path segment goes to the service unchanged; this handler does no check
        // on it before the lookup.
        UIBlueprint uiBlueprint = blueprintsService.getBlueprint(authCtx, blueprintId);

        writeJSON(resp, uiBlueprint);
    }
}
