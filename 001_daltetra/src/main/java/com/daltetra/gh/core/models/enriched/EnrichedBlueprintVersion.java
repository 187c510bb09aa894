/*
 * Groups a blueprint version with its blueprint, version trace, role assignments, permissions and
 * an optional list of sign-off configurations. Fields are public and set directly, as there is no
 * constructor or factory; equality and hashing compare all six by value.
 */
package com.daltetra.gh.core.models.enriched;

import com.daltetra.gh.core.models.blueprints.Blueprint;
import com.daltetra.gh.core.models.blueprints.BlueprintVersion;
import com.daltetra.gh.core.models.blueprints.BlueprintVersionTrace;
import com.daltetra.gh.core.models.roles.assignments.BlueprintRoleAssignments;
import com.daltetra.gh.core.models.roles.permissions.BlueprintPermissions;
import com.daltetra.gh.core.models.signoff.SignoffConfiguration;

import java.util.List;
import java.util.Objects;

import javax.annotation.Nullable;

public class EnrichedBlueprintVersion {

    public Blueprint blueprint;

    public BlueprintVersion blueprintVersion;

    public BlueprintVersionTrace blueprintVersionTrace;

    public BlueprintRoleAssignments blueprintRoleAssignments;

    public BlueprintPermissions blueprintPermissions;

    /**
     * May be null; a null list and an empty list are not equal under equals, since Objects.equals
     * compares them directly.
     */
    @Nullable
    public List<SignoffConfiguration> signoffsConfigurations;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The exact-class comparison keeps subclass instances from equaling this type.
        if (o == null || getClass() != o.getClass()) return false;
        EnrichedBlueprintVersion that = (EnrichedBlueprintVersion) o;
        return Objects.equals(blueprint, that.blueprint)
                && Objects.equals(blueprintVersion, that.blueprintVersion)
                && Objects.equals(blueprintVersionTrace, that.blueprintVersionTrace)
                && Objects.equals(blueprintRoleAssignments, that.blueprintRoleAssignments)
                && Objects.equals(blueprintPermissions, that.blueprintPermissions)
                && Objects.equals(signoffsConfigurations, that.signoffsConfigurations);
    }

    @Override
    public int hashCode() {
        // Hashes the same six fields that equals compares, so equal instances share a hash code.
        return Objects.hash(
                blueprint, blueprintVersion, blueprintVersionTrace, blueprintRoleAssignments,
                blueprintPermissions, signoffsConfigurations);
    }
}
