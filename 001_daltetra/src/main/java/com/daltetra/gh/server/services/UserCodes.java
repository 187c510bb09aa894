/*
 * Defines user-management message codes, each with a display title and a fixability category; the
 * code string is the constant's name.
 */
package com.daltetra.gh.server.services;

import com.daltetra.dip.coremodel.InfoMessage;

public enum UserCodes implements InfoMessage.MessageCode {

    /**
     * Warnings flag risky changes to admins or to one's own account, and a failed trial start;
     * each has IRRELEVANT fixability.
     */
    WARN_USER_REMOVING_LAST_ADMIN("You are about to remove the last enabled admin user",
            InfoMessage.FixabilityCategory.IRRELEVANT),
    WARN_USER_DELETING_OWN_ACCOUNT("You are about to delete your own user acccount",
            InfoMessage.FixabilityCategory.IRRELEVANT),
    WARN_USER_REVOKING_OWN_ADMIN("You are about to revoke your own admin rights",
            InfoMessage.FixabilityCategory.IRRELEVANT),
    WARN_USER_DISABLING_OWN_ADMIN("You are about to disable your own user",
            InfoMessage.FixabilityCategory.IRRELEVANT),

    WARN_CANNOT_START_TRIAL("Failed to start a trial", InfoMessage.FixabilityCategory.IRRELEVANT),

    /**
     * Both errors carry ADMIN_SETTINGS_USER_PROFILE as their fixability category.
     */
    ERR_USER_ACTION_FORBIDDEN_BY_PROFILE("Your user profile does not allow you to perform this action",
            InfoMessage.FixabilityCategory.ADMIN_SETTINGS_USER_PROFILE),
    ERR_USER_ACTION_FORBIDDEN_MUST_BE_ADMIN("You must be an administrator to perform this action",
            InfoMessage.FixabilityCategory.ADMIN_SETTINGS_USER_PROFILE),
    ;

    private final String title;

    private final InfoMessage.FixabilityCategory fixability;

    private UserCodes(String title, InfoMessage.FixabilityCategory fixability) {
        this.title = title;
        this.fixability = fixability;
    }

    @Override
    public String getCode() {
        // Returns the constant name, e.g. ERR_USER_ACTION_FORBIDDEN_MUST_BE_ADMIN, so renaming a
        // constant changes the code clients see.
        return this.name();
    }

    @Override
    public String getCodeTitle() {
        return this.title;
    }

    @Override
    public InfoMessage.FixabilityCategory getFixability() {
        return fixability;
    }
}
