/*
 * Manages each user's subscriptions to artifacts and works out which users are subscribed to a
 * given artifact, either directly or through an ancestor. Write methods build a Subscription for
 * the caller's identifier, pass it to the validation service and then store it. Only UI users may
 * write; for any other auth source, reads return null or an empty map. getSubscribersAndReason
 * loads the artifact's ancestry, every subscription on that ancestry grouped by user, each user's
 * govern-architect flag and per-artifact effective permissions, then walks the ancestry for each
 * user to find the artifact that causes the subscription.
 */
package com.daltetra.gh.core.services.subscriptions;

import com.daltetra.dip.dao.DkuGroup;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.gh.core.models.enriched.EnrichedArtifact;
import com.daltetra.gh.core.models.roles.permissions.EffectivePermissionsItem;
import com.daltetra.gh.core.models.subscriptions.Subscription;
import com.daltetra.gh.core.models.subscriptions.SubscriptionId;
import com.daltetra.gh.core.services.artifacts.IArtifactsDataService;
import com.daltetra.gh.core.services.roles_and_permissions.IRolesAndPermissionsService;
import com.daltetra.gh.core.services.utils.GHReadonlyTransaction;
import com.daltetra.gh.core.services.utils.GHWriteTransaction;
import com.daltetra.gh.core.services.validation.ISubscriptionValidationService;
import com.daltetra.gh.core.services.validation.errors.ValidationException;
import com.daltetra.gh.dao.UsersDAO;
import com.daltetra.gh.server.services.UsersService;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SubscriptionsService implements ISubscriptionsService {

    @Autowired
    private ISubscriptionsDataService subscriptionsDataService;
    @Autowired
    private IArtifactsDataService artifactsDataService;
    @Autowired
    private ISubscriptionValidationService subscriptionValidationService;
    @Autowired
    private IRolesAndPermissionsService rolesAndPermissionsService;
    @Autowired
    private TransactionService transactionService;
    @Autowired
    private UsersService usersService;

    @GHWriteTransaction
    @Override
    public Subscription subscribe(AuthCtx authCtx, String artifactId, Subscription.SubscriptionLevel subscriptionLevel) throws IOException {
        // Subscriptions record the caller's identifier as the user, so any auth source other than
        // USER_FROM_UI is rejected with a ValidationException.
        if (authCtx.getAuthSource() != AuthCtx.AuthSource.USER_FROM_UI) {
            throw new ValidationException("Only users can subscribe");
        }
        // ENO and INO cannot be requested here: ENO is written only by unsubscribe, and INO is the
        // level the ancestry walk assumes when a row is missing.
        if (subscriptionLevel != Subscription.SubscriptionLevel.YES && subscriptionLevel != Subscription.SubscriptionLevel.FULL) {
            throw new ValidationException("Can only subscribe at levels YES and FULL");
        }
        Subscription subscription = Subscription.buildSubscription(artifactId, authCtx.getIdentifier(), subscriptionLevel);
        // Validation runs before storing, so an invalid subscription throws and nothing is
        // written.
        subscriptionValidationService.validateSubscription(subscription);
        return subscriptionsDataService.storeSubscription(subscription);
    }

    @GHWriteTransaction
    @Nullable
    @Override
    public Subscription automaticSubscribe(AuthCtx authCtx, String artifactId) throws IOException {
        // Unlike subscribe, a non-UI caller gets null here instead of an exception.
        if (authCtx.getAuthSource() != AuthCtx.AuthSource.USER_FROM_UI) {
            return null;
        }
        // Any existing row is returned unchanged, including an explicit ENO or a FULL level, so
        // this call never overrides an earlier opt-out or downgrades a subscription.
        Subscription oldSubscription = getSubscriptionOrNull(authCtx, artifactId);
        if (oldSubscription == null) {
            // If there is no existing subscription, create a new subscription at level YES to make per-artifact notifications on
            return subscribe(authCtx, artifactId, Subscription.SubscriptionLevel.YES);
        } else {
            return oldSubscription;
        }
    }

    @GHWriteTransaction
    @Override
    public Subscription unsubscribe(AuthCtx authCtx, String artifactId) throws IOException {
        if (authCtx.getAuthSource() != AuthCtx.AuthSource.USER_FROM_UI) {
            throw new ValidationException("Only users can unsubscribe");
        }
        // Unsubscribing stores an explicit ENO row instead of deleting the subscription, and the
        // ancestry walk treats ENO as blocking subscriptions inherited from FULL ancestors.
        Subscription subscription = Subscription.buildSubscription(artifactId, authCtx.getIdentifier(), Subscription.SubscriptionLevel.ENO);
        subscriptionValidationService.validateSubscription(subscription);
        return subscriptionsDataService.storeSubscription(subscription);
    }

    @GHReadonlyTransaction
    @Nullable
    @Override
    public Subscription getSubscriptionOrNull(AuthCtx authCtx, String artifactId) throws IOException {
        if (authCtx.getAuthSource() != AuthCtx.AuthSource.USER_FROM_UI) {
            // If an external app retrieves the subscription, there is no point and we return null
            return null;
        }
        // The lookup key pairs the artifact id with the caller's identifier, the same pair that
        // buildSubscription uses.
        return subscriptionsDataService.getSubscriptionOrNull(SubscriptionId.build(artifactId, authCtx.getIdentifier()));
    }

    @GHReadonlyTransaction
    @Override
    public Map<String, Subscription.SubscriptionLevel> getSubscriptionsMapForUser(AuthCtx authCtx) throws IOException {
        if (authCtx.getAuthSource() != AuthCtx.AuthSource.USER_FROM_UI) {
            return Collections.emptyMap();
        }
        List<Subscription> subscriptions = subscriptionsDataService.listSubscriptionsForUser(authCtx.getIdentifier());
        // Collectors.toMap throws IllegalStateException if two subscriptions share an artifact id.
        return subscriptions.stream().collect(Collectors.toMap(Subscription::getArtifactId, Subscription::getSubscriptionLevel));
    }

    @GHReadonlyTransaction
    @Override
    public Map<String, Subscription.SubscriptionLevel> getSubscriptionsMap(AuthCtx authCtx, List<String> artifactIds) throws IOException {
        if (authCtx.getAuthSource() != AuthCtx.AuthSource.USER_FROM_UI) {
            return Collections.emptyMap();
        }
        // Artifacts the user has no subscription row for are absent from the map, not mapped to a
        // default level.
        List<Subscription> subscriptions = subscriptionsDataService.listSubscriptionsForUserAndArtifacts(authCtx.getIdentifier(), artifactIds);
        return subscriptions.stream().collect(Collectors.toMap(Subscription::getArtifactId, Subscription::getSubscriptionLevel));
    }

    @GHReadonlyTransaction
    @Override
    public Set<String> getSubscribers(String artifactId) throws IOException {
        // The returned set is the key set of the computed map, so it holds only users for whom the
        // ancestry walk found a causing artifact.
        return getSubscribersAndReason(artifactId).keySet();
    }

    @GHReadonlyTransaction
    @Override
    public Map<String, EnrichedArtifact> getSubscribersAndReason(String artifactId) throws IOException {
        // The walk depends on this order: index 0 is the artifact itself, followed by its
        // ancestors.
        List<EnrichedArtifact> artifactAncestry = artifactsDataService.getArtifactAndAncestry(artifactId);
        // For each ancestor (including the artifact), load the subscriptions all at once, grouped per user.
        Map<String, List<Subscription>> subscriptionsPerUser = subscriptionsDataService
                .listSubscriptionsForArtifacts(artifactAncestry.stream().map(artifact -> artifact.artifact.id).collect(Collectors.toList()))
                .stream()
                .collect(Collectors.groupingBy(subscription -> subscription.subscriptionId.userLogin));
        // Only users with at least one subscription somewhere in the ancestry are looked up, which
        // limits the permission computation to possible subscribers.
        Map<String, Boolean> isGovernArchitectMapping = loadUserLoginToIsGovernArchitectMapping(subscriptionsPerUser.keySet());
        // Compute permissions for all artifacts in the ancestry, per user and per artifact.
        Map<String, Map<String, EffectivePermissionsItem>> fullAncestryPermissionMapping = new HashMap<>();
        for (EnrichedArtifact ea: artifactAncestry) {
            Map<String, EffectivePermissionsItem> mappingForArtifact = rolesAndPermissionsService.computeAllUsersEffectivePermissionsItemAtExistingArtifactLevel(ea, isGovernArchitectMapping);
            for (Map.Entry<String, EffectivePermissionsItem> entry: mappingForArtifact.entrySet()) {
                // This pivots the per-artifact result of user to permissions into user to
                // (artifact id to permissions), which is the shape the walk reads.
                fullAncestryPermissionMapping.computeIfAbsent(entry.getKey(), key -> new HashMap<>()).put(ea.artifact.id, entry.getValue());
            }
        }
        Map<String, EnrichedArtifact> subscribersWithReason = new HashMap<>();
        for (Map.Entry<String, List<Subscription>> entry: subscriptionsPerUser.entrySet()) {
            // A user with no permission entry at all gets a null map, which the walk treats as
            // lacking read permission on the artifact.
            EnrichedArtifact ea = getArtifactThatCausesInheritedSubscription(artifactAncestry, entry.getValue(), fullAncestryPermissionMapping.get(entry.getKey()));
            if (ea != null) {
                subscribersWithReason.put(entry.getKey(), ea);
            }
        }
        return subscribersWithReason;
    }

    /**
     * Walks the ancestry list, from the artifact itself up through its ancestors, to find the one that causes this user
     * to be subscribed to the artifact. Returns null if the user is not subscribed.
     */
    @Nullable
    private EnrichedArtifact getArtifactThatCausesInheritedSubscription(List<EnrichedArtifact> artifactAncestry, List<Subscription> subscriptions, Map<String, EffectivePermissionsItem> permissionsMapping) {
        // Example: the ancestry is [A, P, G], the user holds only G at FULL, and all three are
        // readable. A and P default to INO and the walk continues; G is FULL, so G is returned. If
        // P were ENO the result would be null at P, and YES on A would return A.
        Map<String, Subscription.SubscriptionLevel> subscriptionsMap = subscriptions.stream().collect(Collectors.toMap(Subscription::getArtifactId, Subscription::getSubscriptionLevel));
        for (int n=0; n<artifactAncestry.size(); n++) {
            EnrichedArtifact ea = artifactAncestry.get(n);
            // A missing user or artifact entry is treated as lacking read permission, which ends
            // the walk and returns null.
            EffectivePermissionsItem permissionsItem = permissionsMapping == null ? null : permissionsMapping.get(ea.artifact.id);
            if (permissionsItem == null || !permissionsItem.artifactPermissionsItem.hasReadPermission()) {
                // Stop there since at that point, the inheritance chain is definitely broken
                return null;
            }
            Subscription.SubscriptionLevel ancestorLevel = subscriptionsMap.getOrDefault(ea.artifact.id, Subscription.SubscriptionLevel.INO);
            // YES counts only on the artifact itself (n == 0); a YES on an ancestor is ignored and
            // the walk continues past it.
            if ((n == 0 && ancestorLevel == Subscription.SubscriptionLevel.YES) || ancestorLevel == Subscription.SubscriptionLevel.FULL) {
                /* Either ancestor is the artifact at level YES (not default inherited subscription so enough to consider
                that they subscribe) or there is a FULL subscription.
                 */
                return ea;
            }
            if (ancestorLevel == Subscription.SubscriptionLevel.ENO) {
                // This blocks all inherited subscriptions
                return null;
            }
            // Otherwise, continue walking back the ancestry
        }
        // Reached when no YES on the artifact and no FULL on any readable, unblocked ancestor was
        // found.
        return null;
    }

    /**
     * Maps the login of each given enabled user to whether the union of their groups' permissions grants the
     * "govern architect" permission.
     */
    private Map<String, Boolean> loadUserLoginToIsGovernArchitectMapping(Set<String> usersToRetrieve) throws IOException {
        // Opens its own read transaction around the user and group listing; try-with-resources
        // closes it even when listing throws.
        try (Transaction t = transactionService.beginRead()) {
            List<? extends DkuGroup> groups = usersService.listGroups();
            // Disabled users and users outside usersToRetrieve are absent from the result.
            return usersService.listUsersInternalUnsafeEnabledOnly().stream()
                    .filter(u -> usersToRetrieve.contains(u.login))
                    .collect(Collectors.toMap(u -> u.login, u -> {
                        // Starts from the base value for unions and folds in the permissions of
                        // every group whose name appears in the user's group list.
                        UsersDAO.GroupPermissions computed = UsersDAO.GroupPermissions.baseGroupPermissionsForUnion();
                        for (DkuGroup group : groups) {
                            if (u.groups.contains(group.getName())) {
                                computed = computed.union((UsersDAO.Group) group);
                            }
                        }
                        return computed.isGovernArchitect();
                    }));
        }
    }

}
