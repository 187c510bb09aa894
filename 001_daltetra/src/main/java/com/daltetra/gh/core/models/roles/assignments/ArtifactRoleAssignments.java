/*
 * Holds, for one artifact, rule lists keyed by role ID and walks them with a visitor. accept
 * reports each role's list before that list's rules, and reports the whole object last, after
 * every entry.
 */
package com.daltetra.gh.core.models.roles.assignments;

import com.daltetra.gh.core.visitors.IArtifactRoleAssignmentsVisitor;
import com.daltetra.j2ts.annotations.UIModel;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

@UIModel
public class ArtifactRoleAssignments {
    public String artifactId;
    public Map<String, List<RoleAssignmentsRule>> roleAssignmentsRules = new HashMap<>();

    public void accept(IArtifactRoleAssignmentsVisitor visitor) {
        // HashMap iteration gives no fixed role order, so a visitor must not depend on which role
        // comes first.
        for (Map.Entry<String, List<RoleAssignmentsRule>> entry : roleAssignmentsRules.entrySet()) {
            visitor.visit(entry.getKey(), entry.getValue());
            entry.getValue().forEach(roleAssignmentsRule -> roleAssignmentsRule.accept(visitor, entry.getKey()));
        }
        visitor.visit(this);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ArtifactRoleAssignments that = (ArtifactRoleAssignments) o;
        return Objects.equals(artifactId, that.artifactId) && Objects.equals(roleAssignmentsRules, that.roleAssignmentsRules);
    }

    @Override
    public int hashCode() {
        // The hash uses the same two fields as equals, which keeps the two consistent.
        return Objects.hash(artifactId, roleAssignmentsRules);
    }
}
