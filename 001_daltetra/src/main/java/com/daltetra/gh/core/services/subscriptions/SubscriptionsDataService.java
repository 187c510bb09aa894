/*
 * Transactional layer over ISubscriptionDAO that takes artifact locks through
 * IArtifactsDataService before writes. Reads pass straight to the DAO. storeSubscription and
 * deleteForUser first resolve each affected artifact and lock it together with its blueprint
 * version id, then write. Every method is marked GHMandatoryTransaction, and SubscriptionsService
 * calls these methods from its own methods marked with read or write transaction annotations.
 */
package com.daltetra.gh.core.services.subscriptions;

import com.daltetra.gh.core.models.enriched.EnrichedArtifact;
import com.daltetra.gh.core.models.subscriptions.Subscription;
import com.daltetra.gh.core.models.subscriptions.SubscriptionId;
import com.daltetra.gh.core.services.artifacts.IArtifactsDataService;
import com.daltetra.gh.core.services.utils.GHMandatoryTransaction;
import com.daltetra.gh.core.storage.subscriptions.ISubscriptionDAO;

import java.io.IOException;
import java.util.List;

import javax.annotation.Nullable;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SubscriptionsDataService implements ISubscriptionsDataService  {

    @Autowired
    private ISubscriptionDAO subscriptionDAO;
    @Autowired
    private IArtifactsDataService artifactsDataService;

    @Override
    @GHMandatoryTransaction
    public @Nullable Subscription getSubscriptionOrNull(SubscriptionId subscriptionId) throws IOException {
        return subscriptionDAO.getOrNull(subscriptionId);
    }

    @Override
    @GHMandatoryTransaction
    public List<Subscription> listSubscriptionsForUser(String userId) throws IOException {
        return subscriptionDAO.listForUser(userId);
    }

    @Override
    @GHMandatoryTransaction
    public List<Subscription> listSubscriptionsForArtifacts(List<String> artifactIds) throws IOException {
        return subscriptionDAO.listForArtifacts(artifactIds);
    }

    @Override
    @GHMandatoryTransaction
    public List<Subscription> listSubscriptionsForUserAndArtifacts(String userId, List<String> artifactIds) throws IOException {
        return subscriptionDAO.listForUserAndArtifacts(userId, artifactIds);
    }

    @Override
    @GHMandatoryTransaction
    public void deleteForArtifact(String artifactId) throws IOException {
        // Deletes row by row from the DAO listing, so an artifact with no subscriptions leaves
        // nothing to do.
        List<Subscription> subscriptions = subscriptionDAO.listForArtifact(artifactId);
        for (Subscription sub:subscriptions) {
            subscriptionDAO.delete(sub.subscriptionId);
        }
    }

    @Override
    @GHMandatoryTransaction
    public void deleteForUser(String userLogin) throws IOException {
        // The first pass locks every affected artifact before any row is deleted, so a failure
        // while resolving or locking an artifact throws before this method has removed anything.
        List<Subscription> subscriptions = subscriptionDAO.listForUser(userLogin);
        for (Subscription sub:subscriptions) {
            EnrichedArtifact ea = artifactsDataService.getArtifact(sub.subscriptionId.artifactId);
            artifactsDataService.lockArtifact(ea.artifact.id, ea.blueprintVersion.id);
        }
        for (Subscription sub:subscriptions) {
            subscriptionDAO.delete(sub.subscriptionId);
        }
    }

    @Override
    @GHMandatoryTransaction
    public Subscription storeSubscription(Subscription subscription) throws IOException {
        // INO is never stored: SubscriptionsService reads a missing row as INO, so the absence of
        // a row is how that level is represented.
        if(subscription.subscriptionLevel == Subscription.SubscriptionLevel.INO) {
            throw new IllegalArgumentException("Can't store an INO subscription");
        }
        EnrichedArtifact ea = artifactsDataService.getArtifact(subscription.subscriptionId.artifactId);
        // The lock is taken before the existence check, so the check and the following save or
        // create both happen after locking.
        artifactsDataService.lockArtifact(ea.artifact.id, ea.blueprintVersion.id);
        // Upsert: an existing id is overwritten with save and a new one is created. Either way the
        // returned value is read back from storage rather than being the argument.
        if(subscriptionDAO.exists(subscription.subscriptionId)) {
            subscriptionDAO.save(subscription);
        } else {
            subscriptionDAO.create(subscription);
        }
        return getSubscriptionOrNull(subscription.subscriptionId);
    }
}
