// Stand-in for the platform's OpenID error codes.
package com.daltetra.dip.security.sso;

import com.daltetra.dip.coremodel.InfoMessage;

public enum OpenIDErrorCode implements InfoMessage.MessageCode {
    ERR_OPENID_PKCE_CODE_VERIFIER_MISSING("PKCE code verifier missing"),
    ERR_OPENID_NOT_AVAILABLE("OpenID login not available");

    private final String title;

    OpenIDErrorCode(String title) {
        this.title = title;
    }

    @Override
    public String getCode() {
        return name();
    }

    @Override
    public String getCodeTitle() {
        return title;
    }

    @Override
    public InfoMessage.FixabilityCategory getFixability() {
        return InfoMessage.FixabilityCategory.ADMIN_SETTINGS_SECURITY;
    }
}
