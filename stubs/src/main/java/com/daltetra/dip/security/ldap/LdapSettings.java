// Stand-in for the platform's LDAP settings (fields kept; LDAP itself is not available here).
package com.daltetra.dip.security.ldap;

import com.daltetra.dip.security.PasswordEncryptionService;

import java.util.ArrayList;
import java.util.List;

public class LdapSettings {
    public boolean enabled = false;
    public String url;
    public String bindDN;
    public String bindPassword;
    public boolean useTls = false;
    public String userFilter;
    public String displayNameAttribute;
    public String emailAttribute;
    public boolean enableGroups = false;
    public String groupFilter;
    public List<String> authorizedGroups = new ArrayList<>();
    public String defaultUserProfile;
    public boolean authenticationEnabled = true;
    public boolean autoImportUsers = false;

    public void encryptFields(PasswordEncryptionService pes) {
        if (bindPassword != null && !bindPassword.isEmpty() && pes != null && !pes.isEncrypted(bindPassword)) {
            bindPassword = pes.encrypt(bindPassword);
        }
    }
}
