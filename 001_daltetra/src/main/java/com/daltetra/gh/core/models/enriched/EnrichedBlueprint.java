/*
 * Bundles a blueprint with its role assignments and, optionally, its permissions, comparing by
 * value over all three fields. There is no constructor or factory, so instances are filled by
 * assigning the public fields.
 */
package com.daltetra.gh.core.models.enriched;

import com.daltetra.gh.core.models.blueprints.Blueprint;
import com.daltetra.gh.core.models.roles.assignments.BlueprintRoleAssignments;
import com.daltetra.gh.core.models.roles.permissions.BlueprintPermissions;

import java.util.Objects;

import javax.annotation.Nullable;

public class EnrichedBlueprint {

    public Blueprint blueprint;

    public BlueprintRoleAssignments blueprintRoleAssignments;

    /**
     * Null is allowed; equals and hashCode treat two null permissions as equal.
     */
    @Nullable
    public BlueprintPermissions blueprintPermissions;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        EnrichedBlueprint that = (EnrichedBlueprint) o;
        return Objects.equals(blueprint, that.blueprint)
                && Objects.equals(blueprintRoleAssignments, that.blueprintRoleAssignments)
                && Objects.equals(blueprintPermissions, that.blueprintPermissions);
    }

    @Override
    public int hashCode() {
        return Objects.hash(blueprint, blueprintRoleAssignments, blueprintPermissions);
    }
}
