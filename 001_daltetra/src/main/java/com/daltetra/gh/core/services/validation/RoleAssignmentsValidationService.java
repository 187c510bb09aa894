/*
 * Checks role assignments at blueprint level and at artifact level. Each path follows the same
 * pattern. An assignment validator walks the assignments through accept. Its reference checks then
 * run against the DAOs. Finally, the users containers it exposes go to the users container
 * validation service. The blueprint path checks more references than the artifact path does.
 */
package com.daltetra.gh.core.services.validation;

import com.daltetra.gh.core.models.roles.assignments.ArtifactRoleAssignments;
import com.daltetra.gh.core.models.roles.assignments.BlueprintRoleAssignments;
import com.daltetra.gh.core.services.validation.validators.ArtifactRoleAssignmentValidator;
import com.daltetra.gh.core.services.validation.validators.BlueprintRoleAssignmentsValidator;
import com.daltetra.gh.core.storage.blueprints.IBlueprintDAO;
import com.daltetra.gh.core.storage.roles.IRoleDAO;

import java.io.IOException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class RoleAssignmentsValidationService implements IRoleAssignmentsValidationService {
    @Autowired
    private IRoleDAO roleDAO;

    @Autowired
    private IBlueprintDAO blueprintDAO;

    @Autowired
    private IUsersContainerValidationService usersContainerValidationService;

    @Override
    public void validateBlueprintRoleAssignments(BlueprintRoleAssignments blueprintRoleAssignments) throws IOException {
        // A new validator per call holds the assignments it visits and the users containers it
        // exposes afterwards.
        BlueprintRoleAssignmentsValidator blueprintRoleAssignmentsValidator = new BlueprintRoleAssignmentsValidator(blueprintRoleAssignments);

        blueprintRoleAssignments.accept(blueprintRoleAssignmentsValidator);

        // These steps run after accept. In order, they check the inherited blueprint IDs, the
        // assignments' own blueprint and then the roles, so the first failure ends the call.
        blueprintRoleAssignmentsValidator.validateInheritedBlueprints(blueprintDAO, blueprintRoleAssignments.inheritBlueprintIds);
        blueprintRoleAssignmentsValidator.validateBlueprint(blueprintDAO);
        blueprintRoleAssignmentsValidator.validateRoles(roleDAO);

        // The users containers are checked last, after all structural and reference checks have
        // passed.
        usersContainerValidationService.validate(blueprintRoleAssignmentsValidator.usersContainersExtraction);
    }

    @Override
    public void validateArtifactRoleAssignments(ArtifactRoleAssignments artifactRoleAssignments) throws IOException {
        ArtifactRoleAssignmentValidator artifactRoleAssignmentValidator = new ArtifactRoleAssignmentValidator(artifactRoleAssignments);

        artifactRoleAssignments.accept(artifactRoleAssignmentValidator);

        // At artifact level only the roles are checked against storage; no blueprint references
        // are checked.
        artifactRoleAssignmentValidator.validateRoles(roleDAO);

        usersContainerValidationService.validate(artifactRoleAssignmentValidator.usersContainersExtraction);
    }
}
