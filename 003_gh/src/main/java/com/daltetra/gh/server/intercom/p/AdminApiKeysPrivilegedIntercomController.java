/*
 * Hands out in-memory admin API keys to internal callers that pass the shared-secret check, rather
 * than to logged-in users. The shared-secret check runs first. The key service then builds the key
 * from the request parameters, an audit event records its id, and the key object itself becomes
 * the JSON response body.
 */
package com.daltetra.gh.server.intercom.p;

import com.daltetra.common.server.APIKeyBase;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.security.auth.SharedSecretAuthService;
import com.daltetra.dip.server.controllers.AuditInline;
import com.daltetra.dip.server.controllers.DIPInternalControllerBase;
import com.daltetra.gh.security.model.LegacyGlobalScopePublicAPIKey;
import com.daltetra.gh.server.api.auth.PublicAPIKeysService;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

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

    // admin API key creation

    @AuditInline
    @ResponseBody
    @RequestMapping("/api/pintercom/api-keys/get-temporary-admin-key")
    public APIKeyBase requestApiKey(HttpServletRequest req, HttpServletResponse resp,
                                    @RequestParam String requestedBy,
                                    @RequestParam(required = false) String label,
                                    @RequestParam(required = false) String forcedSecret,
                                    @RequestParam(required = false) String dssUserForImpersonation) throws Exception {
        // Throws before any key is created when the request fails the shared-secret check, so
        // rejected calls emit no audit event.
        authService.failIfNoSharedSecret(req);
        // label, forcedSecret and dssUserForImpersonation are optional and may be null; they are
        // passed to the service as received.
        final LegacyGlobalScopePublicAPIKey inMemoryAPIKey = publicApiKeysService.getInMemoryAPIKey(requestedBy, label, forcedSecret, dssUserForImpersonation);
        // Only the key id is written into the audit event.
        auditService.generic("in-memory-api-key-create").with("id", inMemoryAPIKey.id).emit();
        return inMemoryAPIKey;
    }

}
