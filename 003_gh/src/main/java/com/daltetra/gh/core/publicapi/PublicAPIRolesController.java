/*
 * Serves read-only role endpoints under /publicapi over GET: a full listing and a single lookup by
 * id. Each handler resolves an AuthCtx from the request through MetaAuthService. It passes that
 * context to IRolesService and writes the service's return value as JSON via writeJSON. Audit tags
 * carry the message type, plus the role id for lookups.
 */
package com.daltetra.gh.core.publicapi;

import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.api.PublicAPIControllerBase;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.gh.core.services.roles_and_permissions.roles.IRolesService;
import com.daltetra.gh.security.auth.MetaAuthService;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller
public class PublicAPIRolesController extends PublicAPIControllerBase {
    @Autowired private MetaAuthService authService;
    @Autowired private IRolesService rolesService;

    @AuditedCall({"msgType", "roles-list"})
    @RequestMapping(value = "/publicapi/roles", method = RequestMethod.GET)
    public void list(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);

        // The listing takes only the caller's AuthCtx; no query parameters are read.
        writeJSON(resp, rolesService.listRoles(authCtx));
    }

    @AuditedCall({"msgType", "role-get", "roleId", "${roleId}"})
    @RequestMapping(value = "/publicapi/role/{roleId}", method = RequestMethod.GET)
    public void get(HttpServletRequest req,
                    HttpServletResponse resp,
                    @PathVariable String roleId) throws Exception {
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);

        // roleId is taken from the path unchecked, and the service result is written without being
        // held in a local variable.
        writeJSON(resp, rolesService.getRole(authCtx, roleId));
    }
}
