/*
 * Visitor that checks each part of a sign-off configuration (the configuration itself, its users
 * groups, users, the four kinds of users container and the recurrence settings) through
 * ValidatorUtils checks with a message per rule. The container visits also record each visited
 * container in usersContainersExtraction, so after a traversal the caller can read every user,
 * role, group and API key container that was met. That field is the only state, and it only grows,
 * so one validator instance reused on a second configuration keeps the containers from the first.
 */
package com.daltetra.gh.core.services.validation.validators;

import com.daltetra.gh.core.models.security.GlobalAPIKeyUsersContainer;
import com.daltetra.gh.core.models.security.GroupUsersContainer;
import com.daltetra.gh.core.models.security.RoleUsersContainer;
import com.daltetra.gh.core.models.security.UserUsersContainer;
import com.daltetra.gh.core.models.security.UsersContainersExtraction;
import com.daltetra.gh.core.models.signoff.SignoffConfiguration;
import com.daltetra.gh.core.models.signoff.SignoffRecurrenceConfiguration;
import com.daltetra.gh.core.models.signoff.SignoffUser;
import com.daltetra.gh.core.models.signoff.SignoffUsersGroup;
import com.daltetra.gh.core.utils.IdentifiersUtils;
import com.daltetra.gh.core.utils.ValidatorUtils;
import com.daltetra.gh.core.visitors.ISignoffConfigurationVisitor;

import org.apache.commons.lang3.StringUtils;

public class SignoffConfigurationValidator implements ISignoffConfigurationVisitor {

  /**
   * Shared accumulator filled by the four container visits; it is public and final so callers read
   * it after the traversal, and it is never cleared here.
   */
  public final UsersContainersExtraction usersContainersExtraction = new UsersContainersExtraction();

  @Override
  public void visit(SignoffConfiguration signoffConfiguration) {
    // The checks run from outer to inner: id, then id.blueprintVersionId, then their fields, so
    // each field read follows the check on the object that holds it.
    ValidatorUtils.validateThat(signoffConfiguration.id != null, "SignoffConfiguration id cannot be null");
    ValidatorUtils.validateThat(signoffConfiguration.id.blueprintVersionId != null, "SignoffConfiguration id.blueprintVersionId cannot be null");
    ValidatorUtils.validateThat(StringUtils.isNotBlank(signoffConfiguration.id.blueprintVersionId.blueprintId),  "SignoffConfiguration id.blueprintVersionId.blueprintId cannot be empty");
    ValidatorUtils.validateThat(StringUtils.isNotBlank(signoffConfiguration.id.blueprintVersionId.versionId),  "SignoffConfiguration id.blueprintVersionId.versionId cannot be empty");
    ValidatorUtils.validateThat(StringUtils.isNotBlank(signoffConfiguration.id.stepId), "SignoffConfiguration id.stepId cannot be empty");
    ValidatorUtils.validateThat(StringUtils.isNotBlank(signoffConfiguration.title), "SignoffConfiguration title is required");
    // Blank and null ids are dropped before distinct(), so duplicates and blanks both shrink the
    // count: ids ["a","b","a"] give 2 against a size of 3, and ["a",""] give 1 against 2, and both
    // fail the check below; feedbackUsersGroups itself must be non-null.
    long nbDistinctCommentersGroupsIds = signoffConfiguration.feedbackUsersGroups.stream().map(group -> group.id).filter(StringUtils::isNotBlank).distinct().count();
    ValidatorUtils.validateThat(nbDistinctCommentersGroupsIds == signoffConfiguration.feedbackUsersGroups.size(), "Invalid sign-off configuration: some feedbacks groups ids are not uniques and/or empty");
  }

  @Override
  public void visit(SignoffUsersGroup usersGroup) {
    // The id format rule lives in IdentifiersUtils.isValidHumanReadableId, and the rejected id is
    // placed into the message through '%s'.
    ValidatorUtils.validateThat(IdentifiersUtils.isValidHumanReadableId(usersGroup.id), "Invalid users group id: '%s'", usersGroup.id);
    ValidatorUtils.validateThat(StringUtils.isNotBlank(usersGroup.title), "Users group title is required");
  }

  @Override
  public void visit(SignoffUser signoffUser) {
    // addedOn must be an ISO date-time with an offset, and the bad value is echoed in the message.
    ValidatorUtils.validateIsIsoOffsetDateTime(signoffUser.addedOn, "The addedOn has the wrong format '%s', use ISO date-time", signoffUser.addedOn);
    ValidatorUtils.validateThat(StringUtils.isNotBlank(signoffUser.addedBy), "The addedBy login is required");
  }

  @Override
  public void visit(UserUsersContainer userUsersContainer) {
    ValidatorUtils.validateThat(StringUtils.isNotBlank(userUsersContainer.login), "Login of the user is required");
    // Recording happens after the login check, so every user container visited is added to the
    // extraction.
    this.usersContainersExtraction.add(userUsersContainer);
  }

  @Override
  public void visit(RoleUsersContainer roleUsersContainer) {
    ValidatorUtils.validateThat(IdentifiersUtils.isValidRoleId(roleUsersContainer.roleId), "The role Id '%s' is invalid", roleUsersContainer.roleId);
    this.usersContainersExtraction.add(roleUsersContainer);
  }

  @Override
  public void visit(GroupUsersContainer groupUsersContainer) {
    ValidatorUtils.validateThat(StringUtils.isNotBlank(groupUsersContainer.groupName), "Name of the group is required");
    this.usersContainersExtraction.add(groupUsersContainer);
  }

  @Override
  public void visit(GlobalAPIKeyUsersContainer globalAPIKeyUsersContainer) {
    ValidatorUtils.validateThat(StringUtils.isNotBlank(globalAPIKeyUsersContainer.globalAPIKeyId), "Api Key id is required");
    this.usersContainersExtraction.add(globalAPIKeyUsersContainer);
  }

  @Override
  public void visit(SignoffRecurrenceConfiguration signoffRecurrenceConfiguration) {
    // Each interval part must be zero or more on its own before the total is considered.
    ValidatorUtils.validateThat(signoffRecurrenceConfiguration.years >= 0, "Recurrence interval attribute ('years') must be >= 0");
    ValidatorUtils.validateThat(signoffRecurrenceConfiguration.months >= 0, "Recurrence interval attribute ('months') must be >= 0");
    ValidatorUtils.validateThat(signoffRecurrenceConfiguration.weeks >= 0, "Recurrence interval attribute ('weeks') must be >= 0");
    ValidatorUtils.validateThat(signoffRecurrenceConfiguration.days >= 0, "Recurrence interval attribute ('days') must be >= 0");
    // A positive total is required only when recurrence is activated: activated with years 0,
    // months 0, weeks 2, days 0 sums to 2 and passes, activated with all four at 0 fails, and a
    // deactivated recurrence with all four at 0 passes.
    if (signoffRecurrenceConfiguration.activated){
      ValidatorUtils.validateThat(
          signoffRecurrenceConfiguration.years + signoffRecurrenceConfiguration.months + signoffRecurrenceConfiguration.weeks + signoffRecurrenceConfiguration.days > 0,
          "A recurrence interval must be set (at least one of the following attributes: 'years', 'months', 'weeks', 'days' must be greater than 0)"
      );
    }
  }
}
