// Stand-in for the platform's JWT (OpenID token) verification: not available here, every token is refused.
package com.daltetra.dip.security.jwt;

import com.daltetra.dip.exceptions.DKUSecurityException;

import org.springframework.stereotype.Service;

@Service
public class JwtVerificationService {
    public Object verify(String token, String jwksUri, String issuer) throws DKUSecurityException {
        throw new DKUSecurityException("JWT verification is not available in this build");
    }
}
