package com.daltetra.gh.core.services.validation;

import com.daltetra.gh.core.models.custom_pages.CustomPage;
import com.daltetra.gh.core.services.validation.validators.CustomPageValidator;

import org.springframework.stereotype.Service;

/**
 * Validates a custom page's structure with a new visitor for each call.
 */
@Service
public class CustomPageValidationService implements ICustomPageValidationService {
    @Override
    public void validateCustomPage(CustomPage customPage) {
        CustomPageValidator validator = new CustomPageValidator();
        customPage.accept(validator);
    }
}
