/*
 * Checks a blueprint by letting it accept a new BlueprintValidator. The validator is created per
 * call, so no state carries over from one blueprint to the next.
 */
package com.daltetra.gh.core.services.validation;

import com.daltetra.gh.core.models.blueprints.Blueprint;
import com.daltetra.gh.core.services.validation.validators.BlueprintValidator;

import java.io.IOException;

import org.springframework.stereotype.Service;

@Service
public class BlueprintValidationService implements IBlueprintValidationService {
    @Override
    public void validateBlueprint(Blueprint blueprint) throws IOException {
        BlueprintValidator blueprintValidator = new BlueprintValidator();

        blueprint.accept(blueprintValidator);
    }
}
