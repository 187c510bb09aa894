/*
 * Builds the notification context for an abandoned signoff. The constructor passes every argument
 * to SignoffNotificationContext, and the only added behaviour is naming the abandon_signoff.ftl
 * template.
 */
package com.daltetra.gh.core.models.notifications.signoff;

import com.daltetra.gh.core.models.enriched.EnrichedArtifact;
import com.daltetra.gh.core.models.signoff.Signoff;

public class AbandonSignoffNotificationContext extends SignoffNotificationContext {
    // region Constructors
    public AbandonSignoffNotificationContext(EnrichedArtifact enrichedArtifact,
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
        return "abandon_signoff.ftl";
    }
    // endregion
}
