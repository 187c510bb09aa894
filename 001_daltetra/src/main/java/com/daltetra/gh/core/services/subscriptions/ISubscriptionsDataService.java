/*
 * Storage contract for subscription rows, each keyed by artifact and user. It covers lookups by
 * id, by user or by artifact list, bulk deletion by artifact or by user, and a store that inserts
 * or updates.
 */
package com.daltetra.gh.core.services.subscriptions;

import com.daltetra.gh.core.models.subscriptions.Subscription;
import com.daltetra.gh.core.models.subscriptions.SubscriptionId;

import java.io.IOException;
import java.util.List;

public interface ISubscriptionsDataService {
    Subscription getSubscriptionOrNull(SubscriptionId subscriptionId) throws IOException;
    List<Subscription> listSubscriptionsForUser(String userId) throws IOException;
    List<Subscription> listSubscriptionsForArtifacts(List<String> artifactsIds) throws IOException;
    List<Subscription> listSubscriptionsForUserAndArtifacts(String userId, List<String> artifactIds) throws IOException;
    void deleteForArtifact(String artifactId) throws IOException;
    void deleteForUser(String userLogin) throws IOException;
    /**
     * The implementation shown rejects INO levels and returns the row as read back after writing.
     */
    Subscription storeSubscription(Subscription subscription) throws IOException;
}
