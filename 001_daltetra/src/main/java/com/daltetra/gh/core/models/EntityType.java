/*
 * Lists the kinds of governed items, each with a human-readable label. Each constant is built from
 * a matching string in the nested Constants class. The constructor checks during enum
 * initialisation that this string equals the constant's own name, so the two lists cannot drift
 * apart. Because those strings are compile-time constants, they can appear where enum values
 * cannot, such as annotation attributes.
 */
package com.daltetra.gh.core.models;

public enum EntityType {
    /**
     * ALL is a wildcard covering every item type rather than one kind of item.
     */
    ALL(Constants.ALL, "All item types"),
    BLUEPRINT(Constants.BLUEPRINT, "Blueprint"),
    BLUEPRINT_VERSION(Constants.BLUEPRINT_VERSION, "Blueprint Version"),
    BLUEPRINT_VERSION_TRACE(Constants.BLUEPRINT_VERSION_TRACE, "Blueprint Version Trace"),
    SIGNOFF_CONFIGURATION(Constants.SIGNOFF_CONFIGURATION, "Sign-off Configuration"),
    ARTIFACT(Constants.ARTIFACT, "Artifact"),
    SIGNOFF(Constants.SIGNOFF, "Sign-off"),
    SUBSCRIPTION(Constants.SUBSCRIPTION, "Subscription"),
    UPLOADED_FILE(Constants.UPLOADED_FILE, "Uploaded File"),
    UPLOADED_FILE_RELATIONSHIP(Constants.UPLOADED_FILE_RELATIONSHIP, "Uploaded File relationship"),
    REFERENCE_RELATIONSHIP(Constants.REFERENCE_RELATIONSHIP, "Reference relationship"),
    TIME_SERIES_RELATIONSHIP(Constants.TIME_SERIES_RELATIONSHIP, "Time Series relationship"),
    USER_MAPPING(Constants.USER_MAPPING, "User mapping"),
    GROUP_MAPPING(Constants.GROUP_MAPPING, "Group mapping"),
    GLOBAL_API_KEY_MAPPING(Constants.GLOBAL_API_KEY_MAPPING, "Global API Key mapping"),
    ROLE(Constants.ROLE, "Role"),
    BLUEPRINT_ROLE_ASSIGNMENTS(Constants.BLUEPRINT_ROLE_ASSIGNMENTS, "Blueprint Role Assignments"),
    ARTIFACT_ROLE_ASSIGNMENTS(Constants.ARTIFACT_ROLE_ASSIGNMENTS, "Artifact Role Assignments"),
    BLUEPRINT_PERMISSIONS(Constants.BLUEPRINT_PERMISSIONS, "Blueprint Permissions"),
    CUSTOM_PAGE(Constants.CUSTOM_PAGE, "Custom Page"),
    GOVERN_CONFIGURATION(Constants.GOVERN_CONFIGURATION, "Govern Configuration"),
    TIME_SERIES(Constants.TIME_SERIES, "Time Series"),
    TIME_SERIES_HEAD(Constants.TIME_SERIES_HEAD, "Time Series Head"),
    ACTION(Constants.ACTION, "Action"),
    USER_CONFIGURATION(Constants.USER_CONFIGURATION, "User Configuration"),
    /**
     * The label reads Template Update and does not echo the constant name; user-facing text comes
     * from entityName, not from name().
     */
    BLUEPRINT_VERSION_MIGRATION_PATH(Constants.BLUEPRINT_VERSION_MIGRATION_PATH, "Template Update"),
    AUTO_GOVERN_CONFIGURATION(Constants.AUTO_GOVERN_CONFIGURATION, "AutoGovern Configuration");

    /**
     * Display label only; the identifier is the constant's name, which equals its Constants
     * string.
     */
    public final String entityName;

    EntityType(String value, String entityName){
        // A mismatch throws IllegalArgumentException during enum initialisation, which surfaces as
        // an ExceptionInInitializerError on first use of EntityType. Adding a constant therefore
        // needs an identical string in Constants.
        if(!this.name().equals(value)){
            throw new IllegalArgumentException();
        }
        this.entityName = entityName;
    }

    /**
     * Each value must be the exact spelling of its enum constant, or the constructor check fails.
     */
    public static class Constants{
        public static final String ALL = "ALL";
        public static final String BLUEPRINT = "BLUEPRINT";
        public static final String BLUEPRINT_VERSION = "BLUEPRINT_VERSION";
        public static final String BLUEPRINT_VERSION_TRACE = "BLUEPRINT_VERSION_TRACE";
        public static final String SIGNOFF_CONFIGURATION = "SIGNOFF_CONFIGURATION";
        public static final String ARTIFACT = "ARTIFACT";
        public static final String SIGNOFF = "SIGNOFF";
        public static final String SUBSCRIPTION = "SUBSCRIPTION";
        public static final String UPLOADED_FILE = "UPLOADED_FILE";
        public static final String UPLOADED_FILE_RELATIONSHIP = "UPLOADED_FILE_RELATIONSHIP";
        public static final String REFERENCE_RELATIONSHIP = "REFERENCE_RELATIONSHIP";
        public static final String TIME_SERIES_RELATIONSHIP = "TIME_SERIES_RELATIONSHIP";
        public static final String USER_MAPPING = "USER_MAPPING";
        public static final String GROUP_MAPPING = "GROUP_MAPPING";
        public static final String GLOBAL_API_KEY_MAPPING = "GLOBAL_API_KEY_MAPPING";
        public static final String ROLE = "ROLE";
        public static final String BLUEPRINT_ROLE_ASSIGNMENTS = "BLUEPRINT_ROLE_ASSIGNMENTS";
        public static final String ARTIFACT_ROLE_ASSIGNMENTS = "ARTIFACT_ROLE_ASSIGNMENTS";
        public static final String BLUEPRINT_PERMISSIONS = "BLUEPRINT_PERMISSIONS";
        public static final String CUSTOM_PAGE = "CUSTOM_PAGE";
        public static final String GOVERN_CONFIGURATION = "GOVERN_CONFIGURATION";
        public static final String TIME_SERIES = "TIME_SERIES";
        public static final String TIME_SERIES_HEAD = "TIME_SERIES_HEAD";
        public static final String ACTION = "ACTION";
        public static final String USER_CONFIGURATION = "USER_CONFIGURATION";
        public static final String BLUEPRINT_VERSION_MIGRATION_PATH = "BLUEPRINT_VERSION_MIGRATION_PATH";
        public static final String AUTO_GOVERN_CONFIGURATION = "AUTO_GOVERN_CONFIGURATION";
    }
}
