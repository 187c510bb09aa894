/*
 * Visitor hook for a subscription, a no-op by default.
 */
package com.daltetra.gh.core.visitors;

import com.daltetra.gh.core.models.subscriptions.Subscription;

public interface ISubscriptionVisitor {

	default void visit(Subscription subscription) {}

}
