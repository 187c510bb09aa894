/*
 * Contract for the subscription actions a user takes and for working out who is notified about an
 * artifact. The implementation shown takes the user from the AuthCtx and acts only for UI user
 * sessions. getSubscribers and getSubscribersAndReason take no AuthCtx and cover all users.
 */
package com.daltetra.gh.core.services.subscriptions;

import com.daltetra.dip.security.AuthCtx;
import com.daltetra.gh.core.models.enriched.EnrichedArtifact;
import com.daltetra.gh.core.models.subscriptions.Subscription;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

public interface ISubscriptionsService {
    Subscription subscribe(AuthCtx authCtx, String artifactId, Subscription.SubscriptionLevel subscriptionLevel) throws IOException;
    /**
     * In the implementation shown, a non-UI caller gets null instead of an exception, and any
     * existing subscription is returned unchanged.
     */
    @Nullable Subscription automaticSubscribe(AuthCtx authCtx, String artifactId) throws IOException;
    Subscription unsubscribe(AuthCtx authCtx, String artifactId) throws IOException;
    @Nullable Subscription getSubscriptionOrNull(AuthCtx authCtx, String artifactId) throws IOException;
    Map<String, Subscription.SubscriptionLevel> getSubscriptionsMap(AuthCtx authCtx, List<String> artifactIds) throws IOException;
    Map<String, Subscription.SubscriptionLevel> getSubscriptionsMapForUser(AuthCtx authCtx) throws IOException;
    Set<String> getSubscribers(String artifactId) throws IOException;
    // map key is user login, enriched artifact contains the artifact who subscribes its descendents
    Map<String, EnrichedArtifact> getSubscribersAndReason(String artifactId) throws IOException;
}
