/*
 * Checks blueprint permissions in two stages. First, a BlueprintPermissionsValidator walks the
 * permissions through accept. Then the same validator instance checks references using the
 * blueprint and role DAOs. The two stages must run in this order on one validator instance, which
 * is created fresh on each call.
 */
package com.daltetra.gh.core.services.validation;

import com.daltetra.gh.core.models.roles.permissions.BlueprintPermissions;
import com.daltetra.gh.core.services.validation.validators.BlueprintPermissionsValidator;
import com.daltetra.gh.core.storage.blueprints.IBlueprintDAO;
import com.daltetra.gh.core.storage.roles.IRoleDAO;

import java.io.IOException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class BlueprintPermissionsValidationService implements IBlueprintPermissionsValidationService {
    @Autowired
    private IBlueprintDAO blueprintDAO;

    @Autowired
    private IRoleDAO roleDAO;

    @Override
    public void validateBlueprintPermissions(BlueprintPermissions blueprintPermissions) throws IOException {
        BlueprintPermissionsValidator blueprintPermissionsValidator = new BlueprintPermissionsValidator();

        blueprintPermissions.accept(blueprintPermissionsValidator);

        // Only this stage uses storage, so it is the only source of the IOException that the
        // method declares.
        blueprintPermissionsValidator.validateReferences(blueprintDAO, roleDAO);
    }
}
