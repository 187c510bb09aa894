package com.daltetra.gh.core.models.signoff;

import com.daltetra.gh.core.visitors.ISignoffConfigurationVisitor;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;

/**
 * Represents the sign-off configuration
 */
public class SignoffConfiguration {

    /**
     * Id of the sign-off configuration
     */
    public SignoffConfigurationId id;

    /**
     * Title of the sign-off configuration
     */
    public String title;

    /**
     * Description of the sign-off configuration
     */
    @Nullable
    public String description;

    /**
     * Is the sign-off mandatory?
     */
    public boolean mandatory = true;

    /**
     * The sign-off users groups to which other users can give their feedback
     */
    public List<SignoffUsersGroup> feedbackUsersGroups = new ArrayList<>();

    /**
     * The sign-off users who should approve
     */
    public List<SignoffUser> approvers = new ArrayList<>();

    /**
     * The sign-off recurrence configuration over time
     */
    public SignoffRecurrenceConfiguration recurrenceConfiguration = new SignoffRecurrenceConfiguration();

    /**
     * Children are visited before the configuration itself, so a visitor can reach visit(this)
     * with its per-child work already done. Lists are visited in order: feedback groups, then
     * approvers, then recurrence.
     */
    public void accept(ISignoffConfigurationVisitor visitor) {
        // Accept all children first, then this configuration (bottom-to-top)
        feedbackUsersGroups.forEach(g -> g.accept(visitor));
        approvers.forEach(u -> u.accept(visitor));
        recurrenceConfiguration.accept(visitor);
        visitor.visit(this);
    }

    /**
     * Returns the first group whose id matches, so a later group with a duplicate id is never
     * returned. StringUtils.equals is null-tolerant, so a null groupId matches a group with a null
     * id.
     */
    public Optional<SignoffUsersGroup> findFeedbackGroupById(String groupId) {
        return feedbackUsersGroups
                .stream()
                .filter(group -> StringUtils.equals(group.id, groupId))
                .findFirst();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Compares exact classes rather than instanceof, so a subclass instance is never equal to
        // a SignoffConfiguration.
        if (o == null || getClass() != o.getClass()) return false;
        SignoffConfiguration that = (SignoffConfiguration) o;
        // List equality depends on order, so the same approvers in another order make the
        // configurations unequal.
        return Objects.equals(id, that.id)
                && Objects.equals(title, that.title)
                && Objects.equals(description, that.description)
                && Objects.equals(feedbackUsersGroups, that.feedbackUsersGroups)
                && Objects.equals(approvers, that.approvers)
                && Objects.equals(recurrenceConfiguration, that.recurrenceConfiguration)
                && mandatory == that.mandatory;
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, including mandatory, so hashing stays consistent with
        // equality.
        return Objects.hash(id, title, description, feedbackUsersGroups, approvers, recurrenceConfiguration, mandatory);
    }

}
