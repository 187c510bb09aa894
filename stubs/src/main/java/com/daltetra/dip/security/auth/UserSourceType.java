// Stand-in for the platform's user source types (where a user account comes from).
package com.daltetra.dip.security.auth;

public enum UserSourceType {
    LOCAL,
    LOCAL_NO_AUTH,
    LDAP,
    SAAS,
    PAM,
    AZURE_AD,
    CUSTOM
}
