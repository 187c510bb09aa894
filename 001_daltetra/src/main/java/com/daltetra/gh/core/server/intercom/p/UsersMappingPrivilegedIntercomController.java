/*
 * Exposes a POST endpoint on the privileged intercom path that resynchronises every users mapping.
 * The request must carry the shared secret, then the mappings service syncs everything, and an
 * empty JSON object is written back.
 */
package com.daltetra.gh.core.server.intercom.p;

import com.daltetra.dip.security.auth.SharedSecretAuthService;
import com.daltetra.dip.server.controllers.AuditNotNeeded;
import com.daltetra.dip.server.controllers.DIPInternalControllerBase;
import com.daltetra.gh.core.context.GovernAction;
import com.daltetra.gh.core.models.history.ActionType;
import com.daltetra.gh.core.services.security.mappings.IUsersMappingsService;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller
public class UsersMappingPrivilegedIntercomController extends DIPInternalControllerBase {
    @Autowired
    private SharedSecretAuthService authService;

    @Autowired
    private IUsersMappingsService usersMappingsService;

    @AuditNotNeeded
    @RequestMapping(value = "/api/pintercom/users-mappings/sync", method = RequestMethod.POST)
    @GovernAction(ActionType.USERS_MAPPING_SYNC)
    public void syncAllUsersMapping(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        // The secret check runs first so that a rejected request never reaches syncAll.
        authService.failIfNoSharedSecret(req);
        usersMappingsService.syncAll();
        // The body is always an empty JSON object, so the response carries nothing about what the
        // sync did.
        writeEmptyJSONObj(resp);
    }
}
