/*
 * Checks that an instance action has a non-blank id and name, throwing ValidationException for the
 * first one missing. The id is checked first so that the name error can identify the action.
 */
package com.daltetra.gh.core.services.validation.validators;

import com.daltetra.gh.core.models.actions.InstanceAction;
import com.daltetra.gh.core.services.validation.errors.ValidationException;
import com.daltetra.gh.core.visitors.IInstanceActionVisitor;

import org.apache.commons.lang3.StringUtils;

public class InstanceActionValidator implements IInstanceActionVisitor {

    @Override
    public void visit(InstanceAction instanceAction) {
        if (StringUtils.isBlank(instanceAction.id)) {
            throw new ValidationException("Action has missing id");
        }
        if (StringUtils.isBlank(instanceAction.name)) {
            throw new ValidationException("Action with id `"+instanceAction.id+"` has missing name");
        }
    }
}
