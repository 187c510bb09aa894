/*
 * Contract for checking role assignments. There are two methods: one for assignments made at
 * blueprint level and one for assignments on a single artifact. Each may throw IOException.
 */
package com.daltetra.gh.core.services.validation;

import com.daltetra.gh.core.models.roles.assignments.ArtifactRoleAssignments;
import com.daltetra.gh.core.models.roles.assignments.BlueprintRoleAssignments;

import java.io.IOException;

public interface IRoleAssignmentsValidationService {
    void validateBlueprintRoleAssignments(BlueprintRoleAssignments blueprintRoleAssignments) throws IOException;

    void validateArtifactRoleAssignments(ArtifactRoleAssignments artifactRoleAssignments) throws IOException;
}
