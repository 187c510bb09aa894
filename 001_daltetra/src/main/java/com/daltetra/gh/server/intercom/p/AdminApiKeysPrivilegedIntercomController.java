/*
 * Hands out a temporary admin API key, held in memory, to a caller that proves it knows the shared
 * secret rather than to a logged-in admin user. The shared-secret check runs first. The key
 * service then builds the key from the requester name and the optional label, secret and
 * impersonation user. An audit event records the new key's id, and the key object is returned as
 * the response body.
 */
package com.daltetra.gh.server.intercom.p;

import com.daltetra.common.server.APIKeyBase;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.security.auth.SharedSecretAuthService;
import com.daltetra.dip.server.controllers.AuditInline;
import com.daltetra.dip.server.controllers.DIPInternalControllerBase;
import com.daltetra.gh.security.model.LegacyGlobalScopePublicAPIKey;
import com.daltetra.gh.server.api.auth.PublicAPIKeysService;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class AdminApiKeysPrivilegedIntercomController extends DIPInternalControllerBase {

    @Autowired
    private AuditTrailService auditService;

    @Autowired
    private SharedSecretAuthService authService;

    @Autowired
    private PublicAPIKeysService publicApiKeysService;

    @AuditInline
    @ResponseBody
    @RequestMapping("/api/pintercom/api-keys/get-temporary-admin-key")
    public APIKeyBase requestApiKey(HttpServletRequest req, HttpServletResponse resp,
                                    @RequestParam String requestedBy,
                                    @RequestParam(required = false) String label,
                                    @RequestParam(required = false) String forcedSecret,
                                    @RequestParam(required = false) String dssUserForImpersonation) throws Exception {
        authService.failIfNoSharedSecret(req);
        // Optional parameters arrive as null when absent and go to getInMemoryAPIKey unchanged;
        // because the secret check runs first, no key is built for a request that fails it.
        LegacyGlobalScopePublicAPIKey inMemoryAPIKey = publicApiKeysService.getInMemoryAPIKey(
                requestedBy, label, forcedSecret, dssUserForImpersonation);
        // Only the key id goes into the audit event, not the rest of the key.
        auditService.generic("in-memory-api-key-create").with("id", inMemoryAPIKey.id).emit();
        return inMemoryAPIKey;
    }

}
