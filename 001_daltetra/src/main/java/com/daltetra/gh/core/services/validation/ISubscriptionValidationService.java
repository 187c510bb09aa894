/*
 * Contract for checking a subscription, with no checked exceptions.
 */
package com.daltetra.gh.core.services.validation;

import com.daltetra.gh.core.models.subscriptions.Subscription;

public interface ISubscriptionValidationService {
    void validateSubscription(Subscription subscription);
}
