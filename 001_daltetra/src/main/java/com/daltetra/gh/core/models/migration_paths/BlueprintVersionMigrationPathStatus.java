/*
 * Lifecycle states a blueprint version migration path can be in.
 */
package com.daltetra.gh.core.models.migration_paths;

public enum BlueprintVersionMigrationPathStatus {
    DRAFT,
    ACTIVE,
    ARCHIVED,
}
