/*
 * The three lifecycle states recorded for a blueprint version.
 */
package com.daltetra.gh.core.models.blueprints;

public enum BlueprintVersionStatus {
    DRAFT, ACTIVE, ARCHIVED
}
