/*
 * Role-assignment validator for one artifact. The constructor hands the artifact id to
 * RoleAssignmentsRulesValidator, and visit throws ValidationException when the visited object's
 * artifact id fails IdentifiersUtils.isValidArtifactId.
 */
package com.daltetra.gh.core.services.validation.validators;

import com.daltetra.gh.core.models.roles.assignments.ArtifactRoleAssignments;
import com.daltetra.gh.core.services.validation.errors.ValidationException;
import com.daltetra.gh.core.utils.IdentifiersUtils;
import com.daltetra.gh.core.visitors.IArtifactRoleAssignmentsVisitor;

public class ArtifactRoleAssignmentValidator extends RoleAssignmentsRulesValidator implements IArtifactRoleAssignmentsVisitor {

    public ArtifactRoleAssignmentValidator(ArtifactRoleAssignments artifactRoleAssignments) {
        super(artifactRoleAssignments.artifactId);
    }

    @Override
    public void visit(ArtifactRoleAssignments artifactRoleAssignments) {
        // The id checked here comes from the visited object, not from the one given to the
        // constructor.
        if (!IdentifiersUtils.isValidArtifactId(artifactRoleAssignments.artifactId)) {
            throw new ValidationException("Invalid artifact ID: " + artifactRoleAssignments.artifactId);
        }
    }
}
