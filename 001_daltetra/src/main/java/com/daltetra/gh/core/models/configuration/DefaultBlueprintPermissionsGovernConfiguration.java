/*
 * Governance configuration carrying default BlueprintPermissions, tagged with the
 * default-blueprint-permissions type and created through build.
 */
package com.daltetra.gh.core.models.configuration;

import com.daltetra.gh.core.models.roles.permissions.BlueprintPermissions;

public class DefaultBlueprintPermissionsGovernConfiguration extends GovernConfiguration {
    public static final String TYPE = "default-blueprint-permissions";

    public BlueprintPermissions defaultBlueprintPermissions;

    public static DefaultBlueprintPermissionsGovernConfiguration build(BlueprintPermissions defaultBlueprintPermissions) {
        DefaultBlueprintPermissionsGovernConfiguration config = new DefaultBlueprintPermissionsGovernConfiguration();
        // Assigned by reference with no null check, so build(null) yields a configuration whose
        // permissions are null.
        config.defaultBlueprintPermissions = defaultBlueprintPermissions;

        return config;
    }

}
