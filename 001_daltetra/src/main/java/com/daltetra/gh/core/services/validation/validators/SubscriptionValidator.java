/*
 * Validates a subscription as a visitor. It requires an ID with a valid artifact ID and a
 * non-blank user login, plus a subscription level, and the class holds no state.
 */
package com.daltetra.gh.core.services.validation.validators;

import com.daltetra.gh.core.models.subscriptions.Subscription;
import com.daltetra.gh.core.utils.IdentifiersUtils;
import com.daltetra.gh.core.utils.ValidatorUtils;
import com.daltetra.gh.core.visitors.ISubscriptionVisitor;

import org.apache.commons.lang3.StringUtils;

/**
 * Validator class for subscriptions.
 * This class can directly throw validation exceptions when it encounters something wrong 
 * in the subscription it visits.
 */
public class SubscriptionValidator implements ISubscriptionVisitor {

    @Override
    public void visit(Subscription subscription) {
        // The ID is checked for null first because the next two checks read its fields.
        ValidatorUtils.validateThat(subscription.subscriptionId != null, "Subscription ID cannot be null");
        ValidatorUtils.validateThat(IdentifiersUtils.isValidArtifactId(subscription.subscriptionId.artifactId), "Invalid artifact Id: '%s'", subscription.subscriptionId.artifactId);
        ValidatorUtils.validateThat(StringUtils.isNotBlank(subscription.subscriptionId.userLogin), "User login cannot be blank");
        ValidatorUtils.validateThat(subscription.subscriptionLevel != null, "Subscription level cannot be null");
    }
    
}
