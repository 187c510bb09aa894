/*
 * Holds one ValidationBehavior per container kind: roles, users, groups and API keys. build sets
 * each kind explicitly and buildValidateAll sets all four to ALL. A directly constructed instance
 * leaves every field null until it is assigned.
 */
package com.daltetra.gh.core.models.security;

import com.daltetra.j2ts.annotations.UIModel;

public class UsersContainersValidationConfig {

    @UIModel
    public enum ValidationBehavior {
        ALL, EXISTING, NONE
    }

    public ValidationBehavior forRoles;
    public ValidationBehavior forUsers;
    public ValidationBehavior forGroups;
    public ValidationBehavior forApiKeys;

    /**
     * The arguments go in the order roles, users, groups, API keys. They all share one type, so
     * swapping two of them still compiles without any warning.
     */
    public static UsersContainersValidationConfig build(
            ValidationBehavior forRoles,
            ValidationBehavior forUsers,
            ValidationBehavior forGroups,
            ValidationBehavior forApiKeys) {
        UsersContainersValidationConfig config = new UsersContainersValidationConfig();
        config.forRoles = forRoles;
        config.forUsers = forUsers;
        config.forGroups = forGroups;
        config.forApiKeys = forApiKeys;
        return config;
    }

    public static UsersContainersValidationConfig buildValidateAll(){
        UsersContainersValidationConfig config = new UsersContainersValidationConfig();
        config.forRoles = ValidationBehavior.ALL;
        config.forUsers = ValidationBehavior.ALL;
        config.forGroups = ValidationBehavior.ALL;
        config.forApiKeys = ValidationBehavior.ALL;
        return config;
    }

}
