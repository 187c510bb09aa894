/*
 * Static helpers for the signoff services: one draws a random UUID string that is not already in a
 * given set, two turn signoff configurations into fresh signoffs for an artifact, and four build
 * predicates that match a SignoffUser by the kind and key of its users container. The event
 * service negates these predicates to strip matching users from approver and feedback lists.
 */
package com.daltetra.gh.core.services.signoff;

import com.daltetra.gh.core.models.security.GlobalAPIKeyUsersContainer;
import com.daltetra.gh.core.models.security.GroupUsersContainer;
import com.daltetra.gh.core.models.security.RoleUsersContainer;
import com.daltetra.gh.core.models.security.UserUsersContainer;
import com.daltetra.gh.core.models.signoff.Signoff;
import com.daltetra.gh.core.models.signoff.SignoffConfiguration;
import com.daltetra.gh.core.models.signoff.SignoffId;
import com.daltetra.gh.core.models.signoff.SignoffUser;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class SignoffUtils {

    /**
     * At most 1001 UUIDs are drawn, because the draw and the contains check run before the
     * watchdog test; once the counter reaches zero the loop exits with the last draw. The set is
     * only read here and never updated.
     */
    public static String generateFeedbackId(Set<String> usedUUIDs) {
        String uuid;
        // retry on collision, giving up after a bounded number of attempts
        int watchdog = 1000;
        while (usedUUIDs.contains(uuid = UUID.randomUUID().toString()) && watchdog > 0) {
            watchdog--;
        }
        return uuid;
    }


    /**
     * A null or empty list yields an immutable empty list; otherwise there is one new signoff per
     * configuration, in the list's order.
     */
    public static List<Signoff> buildInitialSignoffsFromConfig(String artifactId, @Nullable List<SignoffConfiguration> configurations) {
        if(CollectionUtils.isEmpty(configurations) ) {
            return Collections.emptyList();
        }
        return configurations.stream().map(
                configuration -> buildSignoffFromConfig(artifactId, configuration)
        ).collect(Collectors.toList());
    }

    public static Signoff buildSignoffFromConfig(String artifactId, SignoffConfiguration signoffConfiguration) {
        Signoff signoff = new Signoff();
        // The signoff id pairs the artifact with the step id taken from the configuration's id.
        // The configuration object is attached by reference, not copied.
        signoff.signoffId = SignoffId.build(artifactId, signoffConfiguration.id.stepId);
        signoff.configuration = signoffConfiguration;
        signoff.updateStatus(Signoff.SignoffStatus.NOT_STARTED);
        return signoff;
    }

    /**
     * A null login or a null user matches nothing; otherwise only users whose container is a
     * UserUsersContainer with an equal login match.
     */
    public static Predicate<SignoffUser> userUsersContainerContainsUser(String userLogin) {
        return user -> {
            if (userLogin != null && user != null && user.usersContainer instanceof UserUsersContainer) {
                return StringUtils.equals(userLogin, ((UserUsersContainer) user.usersContainer).login);
            } else {
                return false;
            }
        };
    }

    /**
     * Unlike the login predicate, a null role id is not rejected: StringUtils.equals treats two
     * nulls as equal, so it matches role containers whose roleId is null.
     */
    public static Predicate<SignoffUser> roleUsersContainerContainsRoleId(String roleId) {
        return user -> {
            if (user != null && user.usersContainer instanceof RoleUsersContainer) {
                return StringUtils.equals(roleId, ((RoleUsersContainer) user.usersContainer).roleId);
            } else {
                return false;
            }
        };
    }

    /**
     * Has the same null handling as the role predicate: a null user fails, but a null group name
     * matches a container whose groupName is null.
     */
    public static Predicate<SignoffUser> groupUsersContainerContainsGroupName(String groupName) {
        return user -> {
            if (user != null && user.usersContainer instanceof GroupUsersContainer) {
                return StringUtils.equals(groupName, ((GroupUsersContainer) user.usersContainer).groupName);
            } else {
                return false;
            }
        };
    }

    public static Predicate<SignoffUser> globalApikeyUsersContainerContainsApiKeyId(String globalAPIKeyId) {
        return user -> {
            if (user != null && user.usersContainer instanceof GlobalAPIKeyUsersContainer) {
                return StringUtils.equals(globalAPIKeyId, ((GlobalAPIKeyUsersContainer) user.usersContainer).globalAPIKeyId);
            } else {
                return false;
            }
        };
    }


}
