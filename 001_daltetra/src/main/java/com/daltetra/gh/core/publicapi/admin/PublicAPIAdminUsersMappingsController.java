/*
 * Exposes an audited public API POST endpoint that syncs all user mappings and is tagged as a
 * users-mapping sync governance action. The handler resolves the caller's auth context, checks
 * admin permission, runs the sync, then writes an empty JSON object as the response. Nothing is
 * read from the request body.
 */
package com.daltetra.gh.core.publicapi.admin;

import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.api.PublicAPIControllerBase;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.gh.core.context.GovernAction;
import com.daltetra.gh.core.models.history.ActionType;
import com.daltetra.gh.core.services.security.mappings.IUsersMappingsService;
import com.daltetra.gh.security.IPermissionsService;
import com.daltetra.gh.security.auth.MetaAuthService;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller
public class PublicAPIAdminUsersMappingsController extends PublicAPIControllerBase {

    @Autowired
    private MetaAuthService authService;
    @Autowired
    private IUsersMappingsService usersMappingsService;
    @Autowired
    private IPermissionsService permissionsService;

    @AuditedCall({ "msgType", "users-mappings-sync" })
    @RequestMapping(value = "/publicapi/admin/users-mappings/sync", method = RequestMethod.POST)
    @GovernAction(ActionType.USERS_MAPPING_SYNC)
    public void get(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        // Resolves the auth context from the request first, since the permission check needs it.
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);
        // Placed before syncAll so that a failing admin check ends the request before any mapping
        // is synced.
        permissionsService.checkAdmin(authCtx);
        usersMappingsService.syncAll();
        writeEmptyJSONObj(resp);
    }

}
