/*
 * Validates a sign-off and the feedbacks, approvals and configuration it holds, as a visitor with
 * one method per part. The sign-off check ties the parts together: every group ID found in
 * feedback responses must also name a feedback group of its configuration. The nested
 * configuration is handed to the owned signoffConfigurationValidator, so that configuration's
 * checks and collected containers belong to that validator.
 */
package com.daltetra.gh.core.services.validation.validators;

import com.daltetra.gh.core.models.signoff.Signoff;
import com.daltetra.gh.core.models.signoff.SignoffApproval;
import com.daltetra.gh.core.models.signoff.SignoffConfiguration;
import com.daltetra.gh.core.models.signoff.SignoffFeedback;
import com.daltetra.gh.core.utils.IdentifiersUtils;
import com.daltetra.gh.core.utils.ValidatorUtils;
import com.daltetra.gh.core.visitors.ISignoffVisitor;

import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class SignoffValidator implements ISignoffVisitor {
    
    /**
     * Public so a caller can read its usersContainersExtraction after the visit. One instance
     * serves every configuration this validator sees.
     */
    public final SignoffConfigurationValidator signoffConfigurationValidator = new SignoffConfigurationValidator();

    @Override
    public void visit(Signoff signoff) {
        // The ID must be non-null before its artifact and step IDs are read on the next lines.
        ValidatorUtils.validateThat(signoff.signoffId != null, "Sign-off id cannot be null");
        ValidatorUtils.validateThat(IdentifiersUtils.isValidArtifactId(signoff.signoffId.artifactId), "Invalid artifact Id: '%s'", signoff.signoffId.artifactId);
        ValidatorUtils.validateThat(StringUtils.isNotBlank(signoff.signoffId.stepId), "StepId cannot be empty");
        ValidatorUtils.validateThat(signoff.status != null, "Sign-off status cannot be null");
        ValidatorUtils.validateIsIsoOffsetDateTime(signoff.statusDate, "Sign-off statusDate has the wrong format '%s', use ISO date-time", signoff.statusDate);
        
        // Zero is accepted; only negative indexes fail.
        ValidatorUtils.validateThat(signoff.cycleIndex >= 0, "Invalid cycleIndex: '%d', it must be positive", signoff.cycleIndex);
        
        // Subset test: with configuration groups g1 and g2, responses from g1 pass, a response
        // from g3 fails, and no responses pass. Sets drop duplicates, so many responses from one
        // group count once.
        Set<String> feedbacksGroupsIds = signoff.configuration.feedbackUsersGroups.stream().map(group -> group.id).collect(Collectors.toSet());
        Set<String> feedbacksResponsesGroupsIds = signoff.feedbackResponses.stream().map(response -> response.groupId).collect(Collectors.toSet());
        ValidatorUtils.validateThat(
            feedbacksGroupsIds.containsAll(feedbacksResponsesGroupsIds), 
            "There is at least one commenter group id in the sign-off object that does not exist in the sign-off configuration. Group ids in sign-off: '%s', Group ids in sign-off configuration: '%s'",
            feedbacksResponsesGroupsIds,
            feedbacksGroupsIds
        );
    }

    @Override
    public void visit(SignoffFeedback feedback) {
        ValidatorUtils.validateThat(StringUtils.isNotBlank(feedback.id), "Id is required");
        ValidatorUtils.validateThat(StringUtils.isNotBlank(feedback.groupId), "Group id is required");
        ValidatorUtils.validateThat(feedback.status != null, "Status is required");
        ValidatorUtils.validateIsIsoOffsetDateTime(feedback.creationDate, "Creation Date has the wrong format '%s', use ISO date-time", feedback.creationDate);
        // The edition date is optional and is format-checked only when present, while the creation
        // date is always checked.
        if (feedback.editionDate != null) {
            ValidatorUtils.validateIsIsoOffsetDateTime(feedback.editionDate, "Edition Date has the wrong format '%s', use ISO date-time", feedback.editionDate);
        }
        ValidatorUtils.validateThat(StringUtils.isNotBlank(feedback.user), "Feedback user identifier is required");
    }

    @Override
    public void visit(SignoffApproval approval) {
        ValidatorUtils.validateThat(approval.status != null, "Status is required");
        ValidatorUtils.validateIsIsoOffsetDateTime(approval.creationDate, "Creation Date has the wrong format '%s', use ISO date-time", approval.creationDate);
        // Same optional edition date rule as for feedbacks.
        if (approval.editionDate != null) {
            ValidatorUtils.validateIsIsoOffsetDateTime(approval.editionDate, "Edition Date has the wrong format '%s', use ISO date-time", approval.editionDate);
        }
        ValidatorUtils.validateThat(StringUtils.isNotBlank(approval.user), "Approver user identifier is required");
    }

    @Override
    public void visit(SignoffConfiguration signoffConfiguration) {
        signoffConfiguration.accept(signoffConfigurationValidator);
    }

}
