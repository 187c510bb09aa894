/*
 * Checks a blueprint's required values in a fixed order: a well-formed id per IdentifiersUtils,
 * then a non-blank name, icon and color. The first failure throws ValidationException naming the
 * blueprint id, so later values are not checked.
 */
package com.daltetra.gh.core.services.validation.validators;

import com.daltetra.gh.core.models.blueprints.Blueprint;
import com.daltetra.gh.core.services.validation.errors.ValidationException;
import com.daltetra.gh.core.utils.IdentifiersUtils;
import com.daltetra.gh.core.visitors.IBlueprintVisitor;

import org.apache.commons.lang3.StringUtils;

public class BlueprintValidator implements IBlueprintVisitor {
    @Override
    public void visit(Blueprint blueprint) {
        // validate values
        if (!IdentifiersUtils.isValidBlueprintId(blueprint.id)) {
            throw new ValidationException("Invalid blueprint ID: " + blueprint.id);
        }

        // Null, empty and whitespace-only strings all count as blank here and in the two checks
        // below.
        if (StringUtils.isBlank(blueprint.name)) {
            throw new ValidationException("Blueprint name is required for blueprint with ID: " + blueprint.id);
        }

        if (StringUtils.isBlank(blueprint.icon)) {
            throw new ValidationException("Blueprint icon is required for blueprint with ID: " + blueprint.id);
        }

        if (StringUtils.isBlank(blueprint.color)) {
            throw new ValidationException("Blueprint color is required for blueprint with ID: " + blueprint.id);
        }
    }
}
