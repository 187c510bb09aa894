/*
 * Declares storage for Subscription items keyed by SubscriptionId on top of the generic item DAO,
 * adding lookups by user or artifact and a per-artifact lock, each declared here able to fail with
 * IOException.
 */
package com.daltetra.gh.core.storage.subscriptions;

import com.daltetra.gh.core.models.subscriptions.Subscription;
import com.daltetra.gh.core.models.subscriptions.SubscriptionId;
import com.daltetra.gh.core.storage.IItemBasedDAO;

import java.io.IOException;
import java.util.List;

/**
 * Interface to subscription DAO.
 */
public interface ISubscriptionDAO extends IItemBasedDAO<SubscriptionId, Subscription, Subscription> {

    List<Subscription> listForUser(String userId) throws IOException;

    List<Subscription> listForArtifact(String artifactId) throws IOException;

    /**
     * Batch form of listForArtifact, taking several artifact ids in one call.
     */
    List<Subscription> listForArtifacts(List<String> artifactIds) throws IOException;

    /**
     * Combines a user filter with a list of artifact ids.
     */
    List<Subscription> listForUserAndArtifacts(String userId, List<String> artifactId) throws IOException;

    /**
     * Lock all subscriptions for the given artifactId.
     */
    void lockByArtifact(String artifactId) throws IOException;
}
