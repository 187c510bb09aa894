/*
 * Builds the notification context sent when a signoff approval is edited. It keeps all base-class
 * behaviour and only names the edit_approval.ftl template.
 */
package com.daltetra.gh.core.models.notifications.signoff;

import com.daltetra.gh.core.models.enriched.EnrichedArtifact;
import com.daltetra.gh.core.models.signoff.Signoff;

public class EditApprovalSignoffNotificationContext extends SignoffNotificationContext {
    // region Constructors
    public EditApprovalSignoffNotificationContext(EnrichedArtifact enrichedArtifact,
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
        return "edit_approval.ftl";
    }
    // endregion
}
