// Stand-in for the platform's PAM settings (fields kept; PAM itself is not available here).
package com.daltetra.dip.security.pam;

public class PAMSettings {
    public boolean enabled = false;
    public String serviceName = "login";
}
