/*
 * Describes one sign-off step: its title, its description, whether it is mandatory, its feedback
 * groups, its approvers, and an optional recurrence setting. accept lets a visitor walk every
 * group, every approver and the recurrence before the configuration itself, and
 * findFeedbackGroupById looks up a group by its id.
 */
package com.daltetra.gh.core.models.signoff;

import com.daltetra.gh.core.visitors.ISignoffConfigurationVisitor;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;

public class SignoffConfiguration {
    public SignoffConfigurationId id;
    public String title;
    public String description;
    /**
     * Defaults to true, so a configuration created without setting this field is mandatory.
     */
    public boolean mandatory = true;
    public List<SignoffUsersGroup> feedbackUsersGroups = new ArrayList<>();
    public List<SignoffUser> approvers = new ArrayList<>();

    @Nullable
    public SignoffRecurrenceConfiguration recurrenceConfiguration;

    public void accept(ISignoffConfigurationVisitor visitor) {
        feedbackUsersGroups.forEach(group->group.accept(visitor));
        approvers.forEach(user->user.accept(visitor));
        // The recurrence is optional, so it is visited only when present; the configuration itself
        // is visited last.
        if (recurrenceConfiguration != null) { this.recurrenceConfiguration.accept(visitor); }

        visitor.visit(this);
    }

    public Optional<SignoffUsersGroup> findFeedbackGroupById(String groupId) {
        // StringUtils.equals treats two nulls as equal, so a null groupId matches the first group
        // with a null id; when ids repeat, the first group in list order wins.
        return this.feedbackUsersGroups.stream().filter(group-> StringUtils.equals(group.id, groupId)).findFirst();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SignoffConfiguration that = (SignoffConfiguration) o;
        return Objects.equals(id, that.id) && Objects.equals(title, that.title) && Objects.equals(description, that.description) && Objects.equals(feedbackUsersGroups, that.feedbackUsersGroups) && Objects.equals(approvers, that.approvers) && Objects.equals(recurrenceConfiguration, that.recurrenceConfiguration)&& mandatory == that.mandatory;
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, title, description, feedbackUsersGroups, approvers,  recurrenceConfiguration, mandatory);
    }
}
