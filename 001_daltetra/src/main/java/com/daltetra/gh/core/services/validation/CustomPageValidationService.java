/*
 * Checks a custom page against the instance action IDs that currently exist. It loads those IDs
 * first, then lets the page accept a CustomPageValidator built from them.
 */
package com.daltetra.gh.core.services.validation;

import com.daltetra.gh.core.models.custom_pages.CustomPage;
import com.daltetra.gh.core.services.actions.IInstanceActionsDataService;
import com.daltetra.gh.core.services.validation.validators.CustomPageValidator;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.HashSet;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CustomPageValidationService implements ICustomPageValidationService {
    @Autowired
    private IInstanceActionsDataService instanceActionsDataService;

    @Override
    public void validateCustomPage(CustomPage customPage) {
        CustomPageValidator validator;
        try {
            // The IDs are copied into a new HashSet before the validator is constructed.
            validator = new CustomPageValidator(new HashSet<>(instanceActionsDataService.getInstanceActionsIds()));
        } catch (IOException e) {
            // The interface method declares no checked exceptions, so a read failure is wrapped in
            // UncheckedIOException, which still keeps the original cause.
            throw new UncheckedIOException(e);
        }
        customPage.accept(validator);
    }
}
