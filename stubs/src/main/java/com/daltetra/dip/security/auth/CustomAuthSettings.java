// Stand-in for the platform's custom (plugin) authenticator and user supplier settings.
package com.daltetra.dip.security.auth;

public class CustomAuthSettings {
    public boolean customAuthenticatorEnabled = false;
    public String customAuthenticatorClassName;
    public boolean customUserSupplierEnabled = false;
    public String customUserSupplierClassName;
}
