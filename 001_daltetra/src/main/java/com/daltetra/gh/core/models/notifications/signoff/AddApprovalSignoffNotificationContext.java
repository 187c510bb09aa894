/*
 * Builds the notification context sent when an approval is added to a signoff. It reuses every
 * base-class part unchanged and only names the add_approval.ftl template.
 */
package com.daltetra.gh.core.models.notifications.signoff;

import com.daltetra.gh.core.models.enriched.EnrichedArtifact;
import com.daltetra.gh.core.models.signoff.Signoff;

public class AddApprovalSignoffNotificationContext extends SignoffNotificationContext {
    // region Constructors
    public AddApprovalSignoffNotificationContext(EnrichedArtifact enrichedArtifact,
                                                 Signoff signoff,
                                                 SignoffGroupData groupData,
                                                 String userWhoDidActionLogin) {
        super(enrichedArtifact, signoff, groupData, userWhoDidActionLogin);
    }
    // endregion

    // region Private and protected methods
    @Override
    protected String getEmailTemplateFilename() {
        // This is only the file name; the base class supplies the signoffs/ folder through
        // getEmailTemplateFolder.
        return "add_approval.ftl";
    }
    // endregion
}
