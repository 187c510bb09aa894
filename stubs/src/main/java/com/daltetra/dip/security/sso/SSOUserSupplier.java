// Stand-in for the platform's SSO user source (provisioning at SSO login): SSO is not available here, it never supplies anyone.
package com.daltetra.dip.security.sso;

import com.daltetra.dip.security.SSOSettings;
import com.daltetra.dip.security.auth.ServerAuthenticationFailure;
import com.daltetra.dip.security.auth.UserAttributes;
import com.daltetra.dip.security.auth.UserIdentity;
import com.daltetra.dip.security.auth.UserSourceType;
import com.daltetra.dip.security.auth.UserSupplier;

public class SSOUserSupplier implements UserSupplier {
    protected SSOSettings ssoSettings = new SSOSettings();

    public SSOUserSupplier() {
    }

    @Override
    public UserSourceType getUserSourceType() {
        return UserSourceType.LOCAL_NO_AUTH;
    }

    @Override
    public boolean isEnabled() {
        return false;
    }

    @Override
    public UserAttributes getUserAttributes(UserIdentity userIdentity) throws ServerAuthenticationFailure {
        throw new ServerAuthenticationFailure("SSO is not available in this build");
    }
}
