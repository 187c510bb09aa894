/*
 * Builds the notification context for an approval request, rendered with request_approval.ftl.
 * Unlike the base class, it notifies the user without checking whether they can see the artifact.
 */
package com.daltetra.gh.core.models.notifications.signoff;

import com.daltetra.gh.core.models.enriched.EnrichedArtifact;
import com.daltetra.gh.core.models.signoff.Signoff;

public class RequestApprovalSignoffNotificationContext extends SignoffNotificationContext {
    // region Constructors
    public RequestApprovalSignoffNotificationContext(EnrichedArtifact enrichedArtifact,
                                                     Signoff signoff,
                                                     SignoffGroupData groupData,
                                                     String userWhoDidActionLogin) {
        super(enrichedArtifact, signoff, groupData, userWhoDidActionLogin);
    }
    // endregion

    // region Methods
    @Override
    protected String getEmailTemplateFilename() {
        return "request_approval.ftl";
    }

    @Override
    public boolean userShouldReceiveNotification() {
        // This replaces the base check artifactTemplateContext.userCanSeeContext(), so the request
        // is sent even to a user that check would skip.
        return true;
    }
    // endregion
}
