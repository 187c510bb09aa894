// Stand-in for the platform's PAM authenticator: not available here, it never authenticates anyone.
package com.daltetra.dip.security.pam;

import com.daltetra.dip.security.auth.ServerAuthenticationFailure;
import com.daltetra.dip.security.auth.UserCredentialsAuthenticator;
import com.daltetra.dip.security.auth.UserIdentity;

public class PamCredentialsAuthenticator implements UserCredentialsAuthenticator {
    protected final PAMService pamService;
    protected PAMSettings pamSettings = new PAMSettings();

    public PamCredentialsAuthenticator(PAMService pamService) {
        this.pamService = pamService;
    }

    @Override
    public UserIdentity authenticate(String login, String password) throws ServerAuthenticationFailure {
        if (pamSettings == null || !pamSettings.enabled) return null;
        throw new ServerAuthenticationFailure(PAMService.NOT_AVAILABLE);
    }
}
