// Stand-in for the platform's OpenID Connect login helper: OpenID is not available here, every step fails.
package com.daltetra.dip.security.sso;

import com.daltetra.dip.ProxySettings;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.security.SSOSettings;
import com.daltetra.dip.security.auth.UserIdentity;
import com.daltetra.dip.security.jwt.JwtVerificationService;
import com.daltetra.dip.utils.Pair;

public class OpenIDHelper {
    public static final String NOT_AVAILABLE = "OpenID login is not available in this build";

    private final SSOSettings settings;

    public OpenIDHelper(SSOSettings settings, JwtVerificationService jwtVerificationService,
            PasswordEncryptionService passwordEncryptionService, ProxySettings proxySettings) {
        this.settings = settings;
    }

    public boolean isPKCEEnabled() {
        return settings.openIDParams != null && settings.openIDParams.usePKCE;
    }

    /** Would return the authorization URL and the PKCE code verifier. */
    public Pair<SSORedirectURL, String> getRedirectURL(String dssUrl) {
        throw new IllegalStateException(NOT_AVAILABLE);
    }

    /** Would exchange the code and check the ID token; never accepts one here. */
    public UserIdentity getUserIdentity(String code, String state, String dssUrl, String codeVerifier) throws CodedException {
        throw new CodedException(OpenIDErrorCode.ERR_OPENID_NOT_AVAILABLE, NOT_AVAILABLE);
    }
}
