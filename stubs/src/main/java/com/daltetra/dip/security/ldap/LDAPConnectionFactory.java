// Stand-in for the platform's LDAP connection factory: no LDAP client in this build, every connection attempt fails.
package com.daltetra.dip.security.ldap;

import com.daltetra.dip.security.auth.ServerAuthenticationFailure;

import org.springframework.stereotype.Service;

@Service
public class LDAPConnectionFactory {
    public static final String NOT_AVAILABLE = "LDAP is not available in this build";

    public Object connect(LdapSettings settings) throws ServerAuthenticationFailure {
        throw new ServerAuthenticationFailure(NOT_AVAILABLE);
    }
}
