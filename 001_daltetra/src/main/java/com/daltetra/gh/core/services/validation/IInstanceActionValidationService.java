/*
 * Contract for validating an instance action, which may fail with IOException.
 */
package com.daltetra.gh.core.services.validation;

import com.daltetra.gh.core.models.actions.InstanceAction;

import java.io.IOException;

public interface IInstanceActionValidationService {
    void validateInstanceAction(InstanceAction instanceAction) throws IOException;
}
