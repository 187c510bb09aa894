/*
 * Applies the subscription rules on top of the data service. UI users subscribe at YES or FULL,
 * unsubscribe by storing ENO and read their own levels, while other auth sources are rejected or
 * get empty results. getSubscribersAndReason loads subscriptions for an artifact and all its
 * ancestors, computes every user's effective permissions at each of those levels, and walks each
 * subscriber's ancestry upward to find the artifact that causes the notification. A separate read
 * transaction supplies each subscriber's group-derived govern-management flag for the permission
 * computation.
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

    @Override
    @GHWriteTransaction
    public Subscription subscribe(AuthCtx authCtx, String artifactId, Subscription.SubscriptionLevel subscriptionLevel) throws IOException {
        // The AuthCtx identifier becomes the subscription's user login, so only UI user sessions
        // may write; other sources get a ValidationException.
        if(authCtx.getAuthSource() != AuthCtx.AuthSource.USER_FROM_UI) {
            throw new ValidationException("Only users can subscribe");
        }
        // ENO is written only through unsubscribe, and INO is never storable because
        // storeSubscription rejects it.
        if(subscriptionLevel != Subscription.SubscriptionLevel.YES && subscriptionLevel != Subscription.SubscriptionLevel.FULL) {
            throw new ValidationException("Can only subscribe at levels YES and FULL");
        }
        Subscription subscription = Subscription.buildSubscription(artifactId, authCtx.getIdentifier(), subscriptionLevel);
        subscriptionValidationService.validateSubscription(subscription);
        return subscriptionsDataService.storeSubscription(subscription);
    }

    @Override
    @GHWriteTransaction
    public @Nullable Subscription automaticSubscribe(AuthCtx authCtx, String artifactId) throws IOException {
        if(authCtx.getAuthSource() != AuthCtx.AuthSource.USER_FROM_UI) {
            return null;
        }
        Subscription oldSubscription = getSubscriptionOrNull(authCtx, artifactId);
        // Any existing row, including an ENO left by unsubscribe, is returned unchanged, so an
        // automatic subscription never overrides an earlier choice. Only a missing row leads to a
        // new YES subscription.
        if(oldSubscription == null) {
            return subscribe(authCtx, artifactId, Subscription.SubscriptionLevel.YES);
        }
        return oldSubscription;
    }

    @Override
    @GHWriteTransaction
    public Subscription unsubscribe(AuthCtx authCtx, String artifactId) throws IOException {
        if(authCtx.getAuthSource() != AuthCtx.AuthSource.USER_FROM_UI) {
            throw new ValidationException("Only users can unsubscribe");
        }
        // Unsubscribing stores an ENO row rather than deleting. A missing row reads as INO and
        // lets an ancestor's FULL subscription still apply, whereas ENO ends the ancestry walk in
        // getArtifactThatCausesInheritedSubscription.
        Subscription subscription = Subscription.buildSubscription(artifactId, authCtx.getIdentifier(), Subscription.SubscriptionLevel.ENO);
        subscriptionValidationService.validateSubscription(subscription);
        return subscriptionsDataService.storeSubscription(subscription);
    }

    @Override
    @GHReadonlyTransaction
    public @Nullable Subscription getSubscriptionOrNull(AuthCtx authCtx, String artifactId) throws IOException {
        if(authCtx.getAuthSource() != AuthCtx.AuthSource.USER_FROM_UI) {
            return null;
        }
        return subscriptionsDataService.getSubscriptionOrNull(SubscriptionId.build(artifactId, authCtx.getIdentifier()));
    }

    @Override
    @GHReadonlyTransaction
    public Map<String, Subscription.SubscriptionLevel> getSubscriptionsMapForUser(AuthCtx authCtx) throws IOException {
        if(authCtx.getAuthSource() != AuthCtx.AuthSource.USER_FROM_UI) {
            return Collections.emptyMap();
        }
        List<Subscription> subscriptions = subscriptionsDataService.listSubscriptionsForUser(authCtx.getIdentifier());
        // Collectors.toMap throws IllegalStateException on a repeated artifact id, so this relies
        // on the user having one row per artifact, as rows are keyed by a SubscriptionId built
        // from artifact and user.
        return subscriptions.stream()
                .collect(Collectors.toMap(Subscription::getArtifactId, Subscription::getSubscriptionLevel));
    }

    @Override
    @GHReadonlyTransaction
    public Map<String, Subscription.SubscriptionLevel> getSubscriptionsMap(AuthCtx authCtx, List<String> artifactIds) throws IOException {
        if(authCtx.getAuthSource() != AuthCtx.AuthSource.USER_FROM_UI) {
            return Collections.emptyMap();
        }
        // Only artifacts with a stored row appear in the result; a missing key means no row, which
        // the inheritance walk reads as INO.
        List<Subscription> subscriptions = subscriptionsDataService.listSubscriptionsForUserAndArtifacts(authCtx.getIdentifier(), artifactIds);
        return subscriptions.stream()
                .collect(Collectors.toMap(Subscription::getArtifactId, Subscription::getSubscriptionLevel));
    }

    @Override
    @GHReadonlyTransaction
    public Set<String> getSubscribers(String artifactId) throws IOException {
        return getSubscribersAndReason(artifactId).keySet();
    }

    @Override
    @GHReadonlyTransaction
    public Map<String, EnrichedArtifact> getSubscribersAndReason(String artifactId) throws IOException {
        List<EnrichedArtifact> artifactAncestry = artifactsDataService.getArtifactAndAncestry(artifactId); //self first, then ancestors

        // One listing call covers the artifact and every ancestor. Grouping by user login gives
        // each subscriber the rows the walk needs, and only users with at least one such row are
        // considered.
        Map<String, List<Subscription>> subscriptionsPerUser = subscriptionsDataService.listSubscriptionsForArtifacts(
                artifactAncestry.stream().map(artifact -> artifact.artifact.id).collect(Collectors.toList())).stream()
                .collect(Collectors.groupingBy(subscription -> subscription.subscriptionId.userLogin));

        // Computed only for users who have a subscription somewhere in the ancestry, and passed to
        // the permission computation at each level.
        Map<String, Boolean> mayManageGovernMapping = loadUserLoginToMayManageGovernMapping(subscriptionsPerUser.keySet());

        Map<String, Map<String, EffectivePermissionsItem>> fullAncestryPermissionMapping = new HashMap<>(); //per user, per artifact, value
        // Pivots the per-artifact results into user login, then artifact id, then permissions, so
        // the walk can look up one user at every level. A user absent at all levels gets null,
        // which the walk treats as no read access.
        for (EnrichedArtifact ea:artifactAncestry) {
            Map<String, EffectivePermissionsItem> mappingForArtifact = rolesAndPermissionsService.computeAllUsersEffectivePermissionsItemAtExistingArtifactLevel(ea, mayManageGovernMapping);
            for (Map.Entry<String, EffectivePermissionsItem> entry: mappingForArtifact.entrySet()) {
                fullAncestryPermissionMapping.computeIfAbsent(entry.getKey(), key -> new HashMap<>()).put(ea.artifact.id, entry.getValue());
            }
        }

        Map<String, EnrichedArtifact> subscribersWithReason = new HashMap<>();
        // Users whose walk returns null are left out of the result: those with an ENO row, lost
        // read access, or no qualifying subscription.
        for (Map.Entry<String, List<Subscription>> entry:subscriptionsPerUser.entrySet()) {
            EnrichedArtifact ea = getArtifactThatCausesInheritedSubscription(artifactAncestry, entry.getValue(), fullAncestryPermissionMapping.get(entry.getKey()));
            if(ea != null) {
                subscribersWithReason.put(entry.getKey(), ea);
            }
        }
        return subscribersWithReason;
    }

    @Nullable
    private EnrichedArtifact getArtifactThatCausesInheritedSubscription(List<EnrichedArtifact> artifactAncestry, List<Subscription> subscriptions,
                                                           Map<String, EffectivePermissionsItem> permissionsMapping) {
        Map<String, Subscription.SubscriptionLevel> subscriptionsMap = subscriptions.stream()
                .collect(Collectors.toMap(Subscription::getArtifactId, Subscription::getSubscriptionLevel));

        for (int n=0; n<artifactAncestry.size(); n++) {
            EnrichedArtifact ea = artifactAncestry.get(n);
            // Losing read access at any level on the way up stops the walk, so a subscription on a
            // higher ancestor cannot notify a user who cannot read a nearer artifact.
            // A missing user or artifact entry counts as no read access.
            EffectivePermissionsItem permissionsItem = permissionsMapping == null ? null : permissionsMapping.get(ea.artifact.id);
            if(permissionsItem == null || !permissionsItem.artifactPermissionsItem.hasReadPermission()) {
                return null;
            }
            Subscription.SubscriptionLevel ancestorLevel = subscriptionsMap.getOrDefault(ea.artifact.id, Subscription.SubscriptionLevel.INO);
            // YES counts only on the artifact itself (n == 0), and FULL counts at any level. ENO
            // ends the walk with no notification, while INO, or YES on an ancestor, moves one
            // level up. With ancestry [A, P, G] and read access everywhere: YES on P plus FULL on
            // G yields G, ENO on P plus FULL on G yields null, and YES on A yields A.
            if((n == 0 && ancestorLevel == Subscription.SubscriptionLevel.YES)
              || ancestorLevel == Subscription.SubscriptionLevel.FULL) {
                return ea;
            } else if(ancestorLevel == Subscription.SubscriptionLevel.ENO) {
                return null;
            }
        }
        // Reached when every level was readable but none held FULL, or YES on the artifact itself.
        return null;
    }

    private Map<String, Boolean> loadUserLoginToMayManageGovernMapping(Set<String> usersToRetrieve) throws IOException {
        try (Transaction t = transactionService.beginRead()) {
            List<? extends DkuGroup> groups = usersService.listGroups();
            // Only enabled users whose login is in the requested set get an entry; other
            // subscribers are absent from the map handed to the permission computation.
            return usersService.listUsersInternalUnsafeEnabledOnly().stream()
                .filter(u -> usersToRetrieve.contains(u.login))
                .collect(Collectors.toMap(u -> u.login, u -> {
                    // Starts from the base permissions for a union and merges in every group whose
                    // name is in the user's groups, then reports the merged mayManageGovern flag.
                    UsersDAO.GroupPermissions computed = UsersDAO.GroupPermissions.baseGroupPermissionsForUnion();
                    for (DkuGroup group: groups) {
                        if (u.groups.contains(group.getName())) {
                            computed = computed.union((UsersDAO.Group)group);
                        }
                    }
                    return computed.mayManageGovern();
                }));
        }
    }
}
