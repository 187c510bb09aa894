// Stand-in for the platform's settings of user synchronisation from external sources.
package com.daltetra.dip.security.auth;

public class AuthSyncSettings {
    public boolean syncUserDisplayName = true;
    public boolean syncUserEmail = true;
    public boolean syncUserGroups = true;
    public boolean syncUserEnabled = true;
    public boolean notFoundInSourceDisable = false;
}
