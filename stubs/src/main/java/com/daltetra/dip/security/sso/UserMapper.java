// Stand-in for the platform's SSO login remapping: applies the configured regex rules to the login given by the identity provider.
package com.daltetra.dip.security.sso;

import com.daltetra.dip.security.SSOSettings;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UserMapper {
    private final SSOSettings settings;

    public UserMapper(SSOSettings settings) {
        this.settings = settings;
    }

    /** The first rule whose ruleFrom matches the whole login rewrites it with mappingTo; else the login is unchanged. */
    public String remapProvidedLogin(String login) {
        if (login == null || settings.remappingRules == null) return login;
        for (SSOSettings.RemappingRule r : settings.remappingRules) {
            if (r.ruleFrom == null || r.mappingTo == null) continue;
            Matcher m = Pattern.compile(r.ruleFrom).matcher(login);
            if (m.matches()) return m.replaceAll(r.mappingTo);
        }
        return login;
    }
}
