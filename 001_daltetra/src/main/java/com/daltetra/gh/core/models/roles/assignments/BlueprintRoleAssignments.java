/*
 * Describes role assignment for one blueprint: rules keyed by role ID, plus blueprint IDs and
 * artifact field IDs to inherit from. accept walks the rules in the same order as
 * ArtifactRoleAssignments: each role's list, then each rule in it, then the whole object. build
 * assembles an instance from given parts.
 */
package com.daltetra.gh.core.models.roles.assignments;

import com.daltetra.gh.core.visitors.IBlueprintRoleAssignmentsVisitor;
import com.daltetra.j2ts.annotations.UIModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

@UIModel
public class BlueprintRoleAssignments {
    public String blueprintId;

    /**
     * mapping <role ID>:[<rule>]
     */
    public Map<String, List<RoleAssignmentsRule>> roleAssignmentsRules = new HashMap<>();
    public List<String> inheritBlueprintIds = new ArrayList<>();
    public List<String> inheritArtifactFieldIds = new ArrayList<>();

    public void accept(IBlueprintRoleAssignmentsVisitor blueprintRoleAssignmentsVisitor) {
        for (Map.Entry<String, List<RoleAssignmentsRule>> entry : roleAssignmentsRules.entrySet()) {
            // The list is reported before its rules are visited, so the visitor receives
            // visit(roleId, rules) ahead of any per-rule callbacks for that role.
            blueprintRoleAssignmentsVisitor.visit(entry.getKey(), entry.getValue());
            entry.getValue().forEach(roleAssignmentsRule -> roleAssignmentsRule.accept(blueprintRoleAssignmentsVisitor, entry.getKey()));
        }
        blueprintRoleAssignmentsVisitor.visit(this);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        BlueprintRoleAssignments that = (BlueprintRoleAssignments) o;
        // All four fields take part. List order matters, so the same inherited IDs in a different
        // order make two objects unequal.
        return Objects.equals(blueprintId, that.blueprintId)
                && Objects.equals(roleAssignmentsRules, that.roleAssignmentsRules)
                && Objects.equals(inheritBlueprintIds, that.inheritBlueprintIds)
                && Objects.equals(inheritArtifactFieldIds, that.inheritArtifactFieldIds);
    }

    @Override
    public int hashCode() {
        return Objects.hash(blueprintId, roleAssignmentsRules, inheritBlueprintIds, inheritArtifactFieldIds);
    }
    
    public static BlueprintRoleAssignments build(String blueprintId, Map<String, List<RoleAssignmentsRule>> roleAssignmentsRules, List<String> inheritBlueprintIds, List<String> inheritArtifactFieldIds) {
        BlueprintRoleAssignments blueprintRoleAssignments = new BlueprintRoleAssignments();
        blueprintRoleAssignments.blueprintId = blueprintId;
        // The map and lists are stored as passed, not copied, so later changes by the caller show
        // here. A null argument replaces the empty default rather than falling back to it.
        blueprintRoleAssignments.roleAssignmentsRules = roleAssignmentsRules;
        blueprintRoleAssignments.inheritBlueprintIds = inheritBlueprintIds;
        blueprintRoleAssignments.inheritArtifactFieldIds = inheritArtifactFieldIds;
        return blueprintRoleAssignments;
    }
}
