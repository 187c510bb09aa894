/*
 * Builds the notification context for a feedback request on a signoff, rendered with
 * request_feedback.ftl. It holds a map from user key to requested group names and, for the user
 * being notified, puts that user's list into the model. Like the approval request, it is sent
 * regardless of artifact visibility.
 */
package com.daltetra.gh.core.models.notifications.signoff;

import com.daltetra.gh.core.models.enriched.EnrichedArtifact;
import com.daltetra.gh.core.models.signoff.Signoff;

import freemarker.template.SimpleHash;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class RequestFeedbackSignoffNotificationContext extends SignoffNotificationContext {
    // region Attributes
    private final Map<String, List<String>> groupsRequestedPerUser;
    // endregion

    // region Constructors
    public RequestFeedbackSignoffNotificationContext(EnrichedArtifact enrichedArtifact,
                                                     Signoff signoff,
                                                     SignoffGroupData groupData,
                                                     String userWhoDidActionLogin,
                                                     Map<String, List<String>> groupsRequestedPerUser) {
        super(enrichedArtifact, signoff, groupData, userWhoDidActionLogin);
        // The map is kept as given and must not be null, since buildTemplateModel calls
        // getOrDefault on it.
        this.groupsRequestedPerUser = groupsRequestedPerUser;
    }
    // endregion

    // region Methods
    @Override
    protected String getEmailTemplateFilename() {
        return "request_feedback.ftl";
    }

    @Override
    public boolean userShouldReceiveNotification() {
        // This overrides the base artifact-visibility check, so every user the caller targets is
        // notified.
        return true;
    }

    @Override
    public SimpleHash buildTemplateModel() {
        SimpleHash model = super.buildTemplateModel();
        // userLogin is inherited from NotificationContext. A key missing from the map gives an
        // empty list rather than null, so for map {"u1": ["QA"]} and userLogin "u2" the template
        // gets [].
        model.put("requestedGroups", this.groupsRequestedPerUser.getOrDefault(this.userLogin, Collections.emptyList()));
        return model;
    }
    // endregion
}
