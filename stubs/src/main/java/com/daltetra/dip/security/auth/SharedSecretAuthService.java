// Stand-in for the platform's shared-secret check of internal calls (header X-DKU-IPythonSharedSecret).
package com.daltetra.dip.security.auth;

import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.server.SharedSecretUtils;

import jakarta.servlet.http.HttpServletRequest;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.springframework.stereotype.Service;

@Service
public class SharedSecretAuthService {
    public static final String SHARED_SECRET_HEADER = "X-DKU-IPythonSharedSecret";

    public boolean hasValidSharedSecret(HttpServletRequest req) {
        String given = req.getHeader(SHARED_SECRET_HEADER);
        String expected = SharedSecretUtils.getSharedSecret(false);
        if (given == null || expected == null || expected.isEmpty()) return false;
        return MessageDigest.isEqual(given.trim().getBytes(StandardCharsets.UTF_8), expected.getBytes(StandardCharsets.UTF_8));
    }

    public void failIfNoSharedSecret(HttpServletRequest req) throws DKUSecurityException {
        if (!hasValidSharedSecret(req)) {
            throw new DKUSecurityException("Missing or invalid shared secret");
        }
    }
}
