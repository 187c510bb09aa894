// Stand-in for the platform's LDAP settings tester: LDAP is not available here, so every test answers that no server is reachable.
package com.daltetra.dip.server.services;

import com.daltetra.dip.security.ldap.LdapSettings;

import org.springframework.stereotype.Service;

@Service
public class LdapTestService {
    /** A user lookup to try with given settings */
    public static class LdapRequest {
        public LdapSettings settings;
        public String login;
    }

    public static class LdapTestResult {
        public boolean connectionOK;
        public boolean userFound;
        public String message;
        public String login;
    }

    private static final String NOT_AVAILABLE = "No LDAP server is reachable: LDAP connections are not available in this build";

    public LdapTestResult testSettings(LdapSettings settings) {
        LdapTestResult ret = new LdapTestResult();
        ret.connectionOK = false;
        ret.message = NOT_AVAILABLE;
        return ret;
    }

    public LdapTestResult getUserDetails(LdapRequest request) {
        LdapTestResult ret = new LdapTestResult();
        ret.connectionOK = false;
        ret.userFound = false;
        ret.login = request == null ? null : request.login;
        ret.message = NOT_AVAILABLE;
        return ret;
    }
}
