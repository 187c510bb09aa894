/*
 * Checks a blueprint version by walking it with a BlueprintVersionValidator. That validator holds
 * both the version itself and the view component registry service, so its checks can look things
 * up in the registry.
 */
package com.daltetra.gh.core.services.validation;

import com.daltetra.gh.core.models.blueprints.BlueprintVersion;
import com.daltetra.gh.core.services.validation.validators.BlueprintVersionValidator;
import com.daltetra.gh.core.services.view_component_registry.ViewComponentRegistryService;

import java.io.IOException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class BlueprintVersionValidationService implements IBlueprintVersionValidationService {
    @Autowired
    private ViewComponentRegistryService viewComponentRegistryService;

    @Override
    public void validateBlueprintVersion(BlueprintVersion blueprintVersion) throws IOException {
        // A new validator is built for each call around this specific version.
        BlueprintVersionValidator blueprintVersionValidator = new BlueprintVersionValidator(blueprintVersion, viewComponentRegistryService);

        blueprintVersion.accept(blueprintVersionValidator);
    }
}
