/*
 * Builds the model for a sign-off step on an artifact: feedback grouped by group id, the
 * approver's response, and the recipient's group titles and approver flag. Feedback entries and
 * the approver are child contexts, so enrichment reaches them. The whole model is null when the
 * recipient cannot read the artifact.
 */
package com.daltetra.gh.core.models.notifications.common;

import com.daltetra.gh.core.models.enriched.EnrichedArtifact;
import com.daltetra.gh.core.models.notifications.NotificationContextUtils;
import com.daltetra.gh.core.models.notifications.PermissionProtectedTemplateContext;
import com.daltetra.gh.core.models.notifications.TemplateContext;
import com.daltetra.gh.core.models.notifications.signoff.SignoffGroupData;
import com.daltetra.gh.core.models.signoff.Signoff;
import com.daltetra.gh.core.models.signoff.SignoffConfiguration;
import com.daltetra.gh.core.models.signoff.SignoffFeedback;
import com.daltetra.gh.core.models.signoff.SignoffUsersGroup;

import freemarker.template.SimpleHash;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class SignoffTemplateContext extends PermissionProtectedTemplateContext {
    private final Signoff signoff;
    /**
     * Keyed by user login; the recipient's entry supplies the titles in userGroups.
     */
    private final Map<String, List<SignoffUsersGroup>> groupsPerUser;
    private final Set<String> approvers;

    /**
     * Feedback contexts grouped by feedback group id, in response order within each group.
     */
    private final Map<String, List<FeedbackTemplateContext>> feedbackTemplateContexts;
    private final UserTemplateContext approverUserTemplateContext;

    public SignoffTemplateContext(EnrichedArtifact enrichedArtifact, Signoff signoff, SignoffGroupData groupData) {
        super(enrichedArtifact);
        this.signoff = signoff;
        this.groupsPerUser = groupData.groupsPerUser;
        this.approvers = groupData.approvers;
        this.feedbackTemplateContexts = new HashMap<>();
        if (signoff.feedbackResponses != null) {
            for (SignoffFeedback feedback : signoff.feedbackResponses) {
                // Creates the group's list on first use, so two responses in group "g1" end up in
                // one list of two.
                List<FeedbackTemplateContext> list = feedbackTemplateContexts.computeIfAbsent(feedback.groupId, grpId -> new ArrayList<>());
                list.add(new FeedbackTemplateContext(enrichedArtifact, feedback, signoff.configuration));
            }
        }
        if (signoff.approverResponse != null) {
            // Null exactly when there is no approver response, which keeps the approval block from
            // using a missing context.
            this.approverUserTemplateContext = new UserTemplateContext(signoff.approverResponse.user);
        } else {
            this.approverUserTemplateContext = null;
        }
    }

    @Override
    public List<TemplateContext> getChildren() {
        List<TemplateContext> children = new ArrayList<>();
        // HashMap iteration, so feedback children come in no fixed group order.
        feedbackTemplateContexts.forEach((groupId, list) -> children.addAll(list));
        if (this.approverUserTemplateContext != null) {
            children.add(this.approverUserTemplateContext);
        }
        return children;
    }

    @Override
    public SimpleHash buildTemplateModel() {
        if (!userCanSeeContext()) return null;

        SimpleHash data = new SimpleHash(WRAPPER_BUILDER.build());
        SignoffConfiguration signoffConfiguration = signoff.configuration;
        data.put("title", signoffConfiguration.title);
        data.put("stepId", signoffConfiguration.id.stepId);

        // feedback
        SimpleHash feedbackMap = new SimpleHash(WRAPPER_BUILDER.build());
        // Each group maps to its list of feedback models; those share this artifact, so with the
        // same enrichment they pass the read check already passed here.
        feedbackTemplateContexts.forEach((groupId, list) -> feedbackMap.put(groupId, list.stream().map(FeedbackTemplateContext::buildTemplateModel).collect(Collectors.toList())));
        data.put("feedbackResponses", feedbackMap);

        // approval
        if (signoff.approverResponse != null) {
            // Built only when an approver response exists; the edition date is added only when
            // set.
            SimpleHash approvalLookup = new SimpleHash(WRAPPER_BUILDER.build());
            approvalLookup.put("user", this.approverUserTemplateContext.buildTemplateModel());
            approvalLookup.put("comment", signoff.approverResponse.comment);
            approvalLookup.put("status", signoff.approverResponse.status.toString());
            // Dates pass through parseDate, so an unparsable creation date is null in the model.
            approvalLookup.put("creationDate", NotificationContextUtils.parseDate(signoff.approverResponse.creationDate));
            if (StringUtils.isNotBlank(signoff.approverResponse.editionDate)) {
                approvalLookup.put("editionDate", NotificationContextUtils.parseDate(signoff.approverResponse.editionDate));
            }
            data.put("approverResponse", approvalLookup);
        }

        // A recipient in no group gets an empty list rather than an error.
        List<String> userGroupTitles = groupsPerUser.getOrDefault(this.userLogin, Collections.emptyList()).stream().map(group -> group.title).collect(Collectors.toList());
        data.put("userGroups", userGroupTitles);
        // True only if the recipient's login is in the approver set.
        data.put("userIsApprover", approvers.contains(this.userLogin));
        return data;
    }
}
