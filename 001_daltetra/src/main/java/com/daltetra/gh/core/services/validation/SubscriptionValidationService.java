/*
 * Checks a subscription by letting it accept a new SubscriptionValidator. No checked exceptions
 * reach the caller, and no state is kept between calls.
 */
package com.daltetra.gh.core.services.validation;

import com.daltetra.gh.core.models.subscriptions.Subscription;
import com.daltetra.gh.core.services.validation.validators.SubscriptionValidator;

import org.springframework.stereotype.Service;

@Service
public class SubscriptionValidationService implements ISubscriptionValidationService {
    @Override
    public void validateSubscription(Subscription subscription) {
        SubscriptionValidator subscriptionValidator = new SubscriptionValidator();
        subscription.accept(subscriptionValidator);
    }
}
