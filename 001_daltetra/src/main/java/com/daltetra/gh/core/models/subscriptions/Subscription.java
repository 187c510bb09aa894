/*
 * Records a user's subscription to an artifact as an id, made of the artifact and the user login,
 * plus a level that defaults to INO. Both factories end in the same path, and visitors receive the
 * whole object.
 */
package com.daltetra.gh.core.models.subscriptions;

import com.daltetra.gh.core.visitors.ISubscriptionVisitor;
import com.daltetra.j2ts.annotations.UIModel;

@UIModel
public class Subscription {
    public enum SubscriptionLevel { INO, ENO, YES, FULL }

    public SubscriptionId subscriptionId;
    public SubscriptionLevel subscriptionLevel = SubscriptionLevel.INO;

    public static Subscription buildSubscription(SubscriptionId subscriptionId, SubscriptionLevel subscriptionLevel) {
        Subscription o = new Subscription();
        o.subscriptionId = subscriptionId;
        o.subscriptionLevel = subscriptionLevel;
        return o;
    }

    /**
     * Builds the id first, then defers to the other factory.
     */
    public static Subscription buildSubscription(String artifactId, String userLogin, SubscriptionLevel subscriptionLevel) {
        return buildSubscription(SubscriptionId.build(artifactId, userLogin), subscriptionLevel);
    }

    /**
     * Reads through the id, so it throws if subscriptionId was never set.
     */
    public String getArtifactId() {
        return subscriptionId.artifactId;
    }

    public SubscriptionLevel getSubscriptionLevel() {
        return subscriptionLevel;
    }

    public void accept(ISubscriptionVisitor subscriptionVisitor) {
        subscriptionVisitor.visit(this);
    }
}
