/*
 * Turns the API key string carried by a request into a stored public key record, failing with an
 * unknown-api-key authentication error when no record matches.
 */
package com.daltetra.gh.security.auth;

import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.NotAuthenticatedException;
import com.daltetra.dip.security.auth.APIAuthUtils;
import com.daltetra.dip.security.model.PublicAPIKey;
import com.daltetra.gh.server.api.auth.PublicAPIKeysService;

import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Resolves the public API key carried by a request, rejecting requests whose key is unknown.
 *
 */
@Service
public class PublicAPIKeyAuthService {
    @Autowired
    private PublicAPIKeysService publicApiKeyService;

    /**
     * APIAuthUtils extracts the key string. The assert runs only when assertions are enabled, so
     * otherwise a null string goes to the lookup as is. Callers in MetaAuthService reach this
     * method only after finding an authorization header.
     */
    public PublicAPIKey getKey(HttpServletRequest req) throws DKUSecurityException, IOException {
        String apiKey = APIAuthUtils.getKeyStr(req);
        assert apiKey != null;

        PublicAPIKey key;

        key= publicApiKeyService.getKey(apiKey);

        if (key == null) {
            throw new NotAuthenticatedException("Unknown API Key", "unknown-api-key");
        }

        return key;
    }
}
