/*
 * Turns the API key string carried by a request into a PublicAPIKey by looking it up through
 * PublicAPIKeysService. Unknown keys are rejected with a NotAuthenticatedException coded
 * "unknown-api-key".
 */
package com.daltetra.gh.security.auth;

import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.NotAuthenticatedException;
import com.daltetra.dip.security.auth.APIAuthUtils;
import com.daltetra.dip.security.model.PublicAPIKey;
import com.daltetra.gh.server.api.auth.PublicAPIKeysService;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Service resolving the public API key of a request
 */
@Service
public class PublicAPIKeyAuthService {
    @Autowired
    private PublicAPIKeysService publicApiKeyService;

    public PublicAPIKey getKey(HttpServletRequest req) throws DKUSecurityException, IOException {
        String apiKey = APIAuthUtils.getKeyStr(req);
        // The assert runs only when assertions are enabled, and otherwise a null key string goes
        // straight to the lookup. MetaAuthService calls this only after it has seen an
        // authorization header or a Basic or Bearer header.
        assert apiKey != null;
        PublicAPIKey key = publicApiKeyService.getKey(apiKey);
        if (key == null) {
            throw new NotAuthenticatedException("Unknown API Key", "unknown-api-key");
        }
        return key;
    }
}
