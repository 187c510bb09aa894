// Stand-in for the platform's delegation to a custom (plugin) authenticator: none can be loaded here, it never authenticates anyone.
package com.daltetra.dip.security.custom;

import com.daltetra.dip.security.auth.CustomAuthSettings;
import com.daltetra.dip.security.auth.ServerAuthenticationFailure;
import com.daltetra.dip.security.auth.UserCredentialsAuthenticator;
import com.daltetra.dip.security.auth.UserIdentity;

public class CustomUserAuthenticatorDelegator implements UserCredentialsAuthenticator {
    protected CustomAuthSettings customAuthSettings = new CustomAuthSettings();

    public CustomAuthSettings.AuthenticatorSettings getAuthenticatorSettings() {
        CustomAuthSettings s = customAuthSettings == null ? new CustomAuthSettings() : customAuthSettings;
        return s.new AuthenticatorSettings();
    }

    @Override
    public UserIdentity authenticate(String login, String password) throws ServerAuthenticationFailure {
        if (customAuthSettings == null || !customAuthSettings.customAuthenticatorEnabled) return null;
        throw new ServerAuthenticationFailure("Custom authenticators are not available in this build");
    }
}
