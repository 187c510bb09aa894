// Stand-in for the platform's delegation to a custom (plugin) user source: none can be loaded here, it never supplies anyone.
package com.daltetra.dip.security.custom;

import com.daltetra.dip.security.auth.CustomAuthSettings;
import com.daltetra.dip.security.auth.ServerAuthenticationFailure;
import com.daltetra.dip.security.auth.UserAttributes;
import com.daltetra.dip.security.auth.UserIdentity;
import com.daltetra.dip.security.auth.UserSourceType;
import com.daltetra.dip.security.auth.UserSupplier;

public class CustomUserSupplierDelegator implements UserSupplier {
    protected CustomAuthSettings customAuthSettings = new CustomAuthSettings();

    public CustomAuthSettings.UserSupplierSettings getUserSupplierSettings() {
        CustomAuthSettings s = customAuthSettings == null ? new CustomAuthSettings() : customAuthSettings;
        return s.new UserSupplierSettings();
    }

    @Override
    public UserSourceType getUserSourceType() {
        return UserSourceType.CUSTOM;
    }

    @Override
    public boolean isEnabled() {
        return false;
    }

    @Override
    public UserAttributes getUserAttributes(UserIdentity userIdentity) throws ServerAuthenticationFailure {
        throw new ServerAuthenticationFailure("Custom user suppliers are not available in this build");
    }
}
