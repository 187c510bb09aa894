// Stand-in for the platform's custom (plugin) authenticator and user supplier settings.
package com.daltetra.dip.security.auth;

public class CustomAuthSettings {
    public boolean customAuthenticatorEnabled = false;
    public String customAuthenticatorClassName;
    public boolean customUserSupplierEnabled = false;
    public String customUserSupplierClassName;

    /** View of the authenticator part. */
    public class AuthenticatorSettings {
        public boolean isAuthenticationEnabled() {
            return customAuthenticatorEnabled;
        }

        public String getClassName() {
            return customAuthenticatorClassName;
        }
    }

    /** View of the user supplier part. */
    public class UserSupplierSettings {
        public boolean isEnabled() {
            return customUserSupplierEnabled;
        }

        public String getClassName() {
            return customUserSupplierClassName;
        }
    }
}
