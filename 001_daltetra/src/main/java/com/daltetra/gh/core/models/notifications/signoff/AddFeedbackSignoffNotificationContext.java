/*
 * Builds the notification context for feedback added to a signoff, rendered with add_feedback.ftl.
 * On top of the base acting-user, artifact and signoff contexts, it wraps the feedback in its own
 * FeedbackTemplateContext. That context is listed first among the children, and its model is
 * exposed under the "feedback" key of the template model.
 */
package com.daltetra.gh.core.models.notifications.signoff;

import com.daltetra.gh.core.models.enriched.EnrichedArtifact;
import com.daltetra.gh.core.models.notifications.TemplateContext;
import com.daltetra.gh.core.models.notifications.common.FeedbackTemplateContext;
import com.daltetra.gh.core.models.signoff.Signoff;
import com.daltetra.gh.core.models.signoff.SignoffFeedback;
import com.google.common.collect.Lists;

import freemarker.template.SimpleHash;

import java.util.ArrayList;
import java.util.List;

public class AddFeedbackSignoffNotificationContext extends SignoffNotificationContext {
    // region Attributes
    private final FeedbackTemplateContext feedbackTemplateContext;
    // endregion

    // region Constructors
    public AddFeedbackSignoffNotificationContext(EnrichedArtifact enrichedArtifact,
                                                 Signoff signoff,
                                                 SignoffGroupData groupData,
                                                 SignoffFeedback feedback,
                                                 String userWhoDidActionLogin) {
        super(enrichedArtifact, signoff, groupData, userWhoDidActionLogin);
        // This runs after super, and it reads signoff.configuration, so a null signoff throws
        // here.
        this.feedbackTemplateContext = new FeedbackTemplateContext(enrichedArtifact, feedback, signoff.configuration);
    }
    // endregion

    // region Methods
    @Override
    protected String getEmailTemplateFilename() {
        return "add_feedback.ftl";
    }

    @Override
    public List<TemplateContext> getChildren() {
        // The feedback context goes first, ahead of the acting-user, artifact and signoff contexts
        // that super.getChildren() appends.
        ArrayList<TemplateContext> list = Lists.newArrayList(feedbackTemplateContext);
        list.addAll(super.getChildren());
        return list;
    }

    @Override
    public SimpleHash buildTemplateModel() {
        SimpleHash model = super.buildTemplateModel();
        // The key is added to the base model, so the template sees feedback next to
        // userWhoDidAction, artifact and signoff.
        model.put("feedback", this.feedbackTemplateContext.buildTemplateModel());
        return model;
    }
    // endregion
}
