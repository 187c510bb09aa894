// Stand-in for the platform's SAML login helper: SAML is not available here, every step fails.
package com.daltetra.dip.security.sso;

import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.security.SSOSettings;
import com.daltetra.dip.security.auth.UserIdentity;
import com.lastpass.saml.AttributeSet;
import com.lastpass.saml.SAMLException;

public class SAMLHelper {
    public static final String NOT_AVAILABLE = "SAML login is not available in this build";

    private final SSOSettings settings;

    public SAMLHelper(SSOSettings settings, PasswordEncryptionService passwordEncryptionService) {
        this.settings = settings;
    }

    public SSORedirectURL getRedirectURL() throws SAMLException {
        throw new SAMLException(NOT_AVAILABLE);
    }

    /** Would check the identity provider's signed response; never accepts one here. */
    public AttributeSet validateResponse(String samlResponse) throws SAMLException {
        throw new SAMLException(NOT_AVAILABLE);
    }

    public UserIdentity getUserIdentity(AttributeSet attributeSet) throws SAMLException {
        throw new SAMLException(NOT_AVAILABLE);
    }
}
