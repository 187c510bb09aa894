/*
 * Builds the notification context sent when abandoning a signoff is cancelled. It keeps all
 * base-class behaviour and only names the cancel_abandon.ftl template.
 */
package com.daltetra.gh.core.models.notifications.signoff;

import com.daltetra.gh.core.models.enriched.EnrichedArtifact;
import com.daltetra.gh.core.models.signoff.Signoff;

public class CancelAbandonSignoffNotificationContext extends SignoffNotificationContext {
    // region Constructors
    public CancelAbandonSignoffNotificationContext(EnrichedArtifact enrichedArtifact,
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
        return "cancel_abandon.ftl";
    }
    // endregion
}
