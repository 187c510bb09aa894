// Stand-in for the platform's Azure AD user source: not available here, it never supplies anyone.
package com.daltetra.dip.security.azure;

import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.security.auth.ServerAuthenticationFailure;
import com.daltetra.dip.security.auth.UserAttributes;
import com.daltetra.dip.security.auth.UserIdentity;
import com.daltetra.dip.security.auth.UserSourceType;
import com.daltetra.dip.security.auth.UserSupplier;

public class AzureADUserSupplier implements UserSupplier {
    public static final String NOT_AVAILABLE = "Azure AD is not available in this build";

    protected final PasswordEncryptionService passwordEncryptionService;
    protected AzureADSettings azureADSettings = new AzureADSettings();

    public AzureADUserSupplier(PasswordEncryptionService passwordEncryptionService) {
        this.passwordEncryptionService = passwordEncryptionService;
    }

    /** Called after the settings changed. */
    protected void onRefreshSettings() {
    }

    @Override
    public UserSourceType getUserSourceType() {
        return UserSourceType.AZURE_AD;
    }

    @Override
    public boolean isEnabled() {
        return false;
    }

    @Override
    public UserAttributes getUserAttributes(UserIdentity userIdentity) throws ServerAuthenticationFailure {
        throw new ServerAuthenticationFailure(NOT_AVAILABLE);
    }
}
