/*
 * Static helpers for sign-offs: one draws a random UUID string that avoids a given set of used
 * ids, two build Signoff objects in NOT_STARTED status from configurations, and four return
 * predicates that match a SignoffUser by the kind of users container it holds and one key field.
 * buildInitialSignoffsFromConfig maps each configuration through buildSignoffFromConfig with the
 * same artifactId, so every signoff built for one artifact shares that artifact in its id.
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

  public static String generateFeedbackId(Set<String> usedUUIDs) {
    String uuid;
    // The loop body runs at most 1000 times, so at most 1001 UUIDs are drawn; if the last draw is
    // still in usedUUIDs it is returned anyway.
    int watchdog = 1000;
    while (usedUUIDs.contains(uuid = UUID.randomUUID().toString()) && watchdog > 0) {
      watchdog--;
    }
    return uuid;
  }

  public static List<Signoff> buildInitialSignoffsFromConfig(final String artifactId, @Nullable List<SignoffConfiguration> configurations) {
    // Null and empty input both give an empty list rather than null, so callers can stream the
    // result directly.
    if (CollectionUtils.isEmpty(configurations)) return Collections.emptyList();
    return configurations.stream().map(configuration -> buildSignoffFromConfig(artifactId, configuration)).collect(Collectors.toList());
  }

  public static Signoff buildSignoffFromConfig(String artifactId, SignoffConfiguration signoffConfiguration) {
    Signoff signoff = new Signoff();
    // The signoff id pairs the artifact with the configuration's stepId, so configuration.id must
    // be non-null here.
    signoff.signoffId = SignoffId.build(artifactId, signoffConfiguration.id.stepId);
    signoff.configuration = signoffConfiguration;
    signoff.updateStatus(Signoff.SignoffStatus.NOT_STARTED);
    return signoff;
  }

  public static Predicate<SignoffUser> userUsersContainerContainsUser(final String userLogin) {
    return user -> {
      // A null login never matches, even a container whose login is null, unlike the three
      // predicates below.
      if (userLogin == null || user == null) return false;
      if (!(user.usersContainer instanceof UserUsersContainer)) return false;
      return StringUtils.equals(userLogin, ((UserUsersContainer) user.usersContainer).login);
    };
  }

  public static Predicate<SignoffUser> roleUsersContainerContainsRoleId(String roleId) {
    return user -> {
      if (user == null) return false;
      if (!(user.usersContainer instanceof RoleUsersContainer)) return false;
      // StringUtils.equals treats two nulls as equal, so a null roleId matches a role container
      // whose roleId is also null; the group and API key predicates behave the same way.
      return StringUtils.equals(roleId, ((RoleUsersContainer) user.usersContainer).roleId);
    };
  }

  public static Predicate<SignoffUser> groupUsersContainerContainsGroupName(String groupName) {
    return user -> {
      if (user == null) return false;
      if (!(user.usersContainer instanceof GroupUsersContainer)) return false;
      return StringUtils.equals(groupName, ((GroupUsersContainer) user.usersContainer).groupName);
    };
  }

  public static Predicate<SignoffUser> globalApikeyUsersContainerContainsApiKeyId(String globalAPIKeyId) {
    return user -> {
      if (user == null) return false;
      if (!(user.usersContainer instanceof GlobalAPIKeyUsersContainer)) return false;
      return StringUtils.equals(globalAPIKeyId, ((GlobalAPIKeyUsersContainer) user.usersContainer).globalAPIKeyId);
    };
  }
}
