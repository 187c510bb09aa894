// Stand-in for the platform's Azure AD user source settings (fields kept; Azure AD itself is not available here).
package com.daltetra.dip.security.azure;

import com.daltetra.dip.security.PasswordEncryptionService;

public class AzureADSettings {
    public boolean enabled = false;
    public String credentialsTenantId;
    public String credentialsAppId;
    public String credentialsClientSecret;
    public String userFilter;
    public String groupProfiles;
    public boolean autoProvisionUsersAtLoginTime = false;
    public boolean useGlobalProxy = true;

    public void encryptFields(PasswordEncryptionService pes) {
        if (credentialsClientSecret != null && !credentialsClientSecret.isEmpty() && pes != null && !pes.isEncrypted(credentialsClientSecret)) {
            credentialsClientSecret = pes.encrypt(credentialsClientSecret);
        }
    }
}
