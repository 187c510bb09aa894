/*
 * Builds the model for one sign-off feedback entry: author, comment, status, group title and
 * dates, all hidden when the recipient cannot read the artifact. The author context is the only
 * child, so enrichment reaches it.
 */
package com.daltetra.gh.core.models.notifications.common;

import com.daltetra.gh.core.models.enriched.EnrichedArtifact;
import com.daltetra.gh.core.models.notifications.NotificationContextUtils;
import com.daltetra.gh.core.models.notifications.PermissionProtectedTemplateContext;
import com.daltetra.gh.core.models.notifications.TemplateContext;
import com.daltetra.gh.core.models.signoff.SignoffConfiguration;
import com.daltetra.gh.core.models.signoff.SignoffFeedback;

import freemarker.template.SimpleHash;

import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class FeedbackTemplateContext extends PermissionProtectedTemplateContext {
    private final SignoffFeedback signoffFeedback;
    private final SignoffConfiguration signoffConfiguration;

    private final UserTemplateContext feedbackUserTemplateContext;

    public FeedbackTemplateContext(EnrichedArtifact enrichedArtifact, SignoffFeedback signoffFeedback, SignoffConfiguration signoffConfiguration) {
        super(enrichedArtifact);
        this.signoffFeedback = signoffFeedback;
        this.signoffConfiguration = signoffConfiguration;
        // Describes the feedback author, not the recipient.
        this.feedbackUserTemplateContext = new UserTemplateContext(signoffFeedback.user);
    }

    @Override
    public List<TemplateContext> getChildren() {
        return Collections.singletonList(this.feedbackUserTemplateContext);
    }

    @Override
    public SimpleHash buildTemplateModel() {
        // Returns null instead of a model when the recipient lacks read permission on the
        // artifact.
        if (!userCanSeeContext()) return null;

        SimpleHash data = new SimpleHash(WRAPPER_BUILDER.build());
        data.put("user", this.feedbackUserTemplateContext.buildTemplateModel());
        data.put("comment", signoffFeedback.comment);
        data.put("status", signoffFeedback.status.toString());
        // The group title is looked up by the feedback's group id in the sign-off configuration.
        data.put("group", signoffConfiguration.findFeedbackGroupById(signoffFeedback.groupId).get().title);
        // Dates pass through parseDate, so an unparsable one is null.
        data.put("creationDate", NotificationContextUtils.parseDate(signoffFeedback.creationDate));
        // The edition date is added only when set, so templates see no editionDate for unedited
        // feedback.
        if (StringUtils.isNotBlank(signoffFeedback.editionDate)) {
            data.put("editionDate", NotificationContextUtils.parseDate(signoffFeedback.editionDate));
        }
        return data;
    }

}
