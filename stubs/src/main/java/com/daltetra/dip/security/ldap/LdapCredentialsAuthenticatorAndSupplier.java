// Stand-in for the platform's LDAP authenticator and user source: not available here, it never authenticates or supplies anyone.
package com.daltetra.dip.security.ldap;

import com.daltetra.dip.security.auth.ServerAuthenticationFailure;
import com.daltetra.dip.security.auth.UserAttributes;
import com.daltetra.dip.security.auth.UserCredentialsAuthenticator;
import com.daltetra.dip.security.auth.UserIdentity;
import com.daltetra.dip.security.auth.UserSourceType;
import com.daltetra.dip.security.auth.UserSupplier;
import com.daltetra.dip.server.services.licensing.DkuLicenseEnforcementService;

public class LdapCredentialsAuthenticatorAndSupplier implements UserCredentialsAuthenticator, UserSupplier {
    protected final LDAPConnectionFactory ldapConnectionFactory;
    protected final DkuLicenseEnforcementService licenseEnforcementService;
    protected LdapSettings ldapSettings = new LdapSettings();

    public LdapCredentialsAuthenticatorAndSupplier(LDAPConnectionFactory ldapConnectionFactory, DkuLicenseEnforcementService licenseEnforcementService) {
        this.ldapConnectionFactory = ldapConnectionFactory;
        this.licenseEnforcementService = licenseEnforcementService;
    }

    private boolean configured() {
        return ldapSettings != null && ldapSettings.enabled;
    }

    @Override
    public UserIdentity authenticate(String login, String password) throws ServerAuthenticationFailure {
        if (!configured() || !ldapSettings.authenticationEnabled) return null;
        throw new ServerAuthenticationFailure(LDAPConnectionFactory.NOT_AVAILABLE);
    }

    @Override
    public UserSourceType getUserSourceType() {
        return UserSourceType.LDAP;
    }

    /** Never enabled: there is no LDAP client here. */
    @Override
    public boolean isEnabled() {
        return false;
    }

    @Override
    public UserAttributes getUserAttributes(UserIdentity userIdentity) throws ServerAuthenticationFailure {
        throw new ServerAuthenticationFailure(LDAPConnectionFactory.NOT_AVAILABLE);
    }
}
