// Stand-in for the platform's security error codes used with CodedException.
package com.daltetra.dip.security;

import com.daltetra.dip.coremodel.InfoMessage;

public enum SecurityCodes implements InfoMessage.MessageCode {
    ERR_SECURITY_GROUP_EXISTS("Group already exists"),
    ERR_SECURITY_USER_EXISTS("User already exists"),
    ERR_SECURITY_WRONG_PASSWORD("Wrong password"),
    ERR_SECURITY_INVALID_NEW_PASSWORD("Invalid new password"),
    ERR_SECURITY_CRUD_INVALID_SETTINGS("Invalid security settings"),
    WARN_SECURITY_USER_SOURCE_NOT_AVAILABLE("User source not available"),
    INFO_SECURITY_USER_SYNCED("User synchronized"),
    INFO_SECURITY_USER_PROVISIONED("User provisioned"),
    ERR_SECURITY_USER_PROVISIONING_FAILED("User provisioning failed");

    private final String title;

    SecurityCodes(String title) {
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
        return InfoMessage.FixabilityCategory.IRRELEVANT;
    }
}
