/*
 * Validates an instance action by passing it a new InstanceActionValidator.
 */
package com.daltetra.gh.core.services.validation;

import com.daltetra.gh.core.models.actions.InstanceAction;
import com.daltetra.gh.core.services.validation.validators.InstanceActionValidator;

import java.io.IOException;

import org.springframework.stereotype.Service;

@Service
public class InstanceActionValidationService implements IInstanceActionValidationService{

    @Override
    public void validateInstanceAction(InstanceAction instanceAction) throws IOException {
        // A fresh validator is built on each call and handed to the action through accept, and any
        // IOException from that call propagates.
        InstanceActionValidator instanceActionValidator = new InstanceActionValidator();
        instanceAction.accept(instanceActionValidator);
    }
}
