// Stand-in for the platform's SSO redirect answer (where the browser goes to log in).
package com.daltetra.dip.security.sso;

public class SSORedirectURL {
    public String url;
    public String method = "GET";

    public SSORedirectURL() {
    }

    public SSORedirectURL(String url) {
        this.url = url;
    }
}
