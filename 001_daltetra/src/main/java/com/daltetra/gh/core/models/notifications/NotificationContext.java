/*
 * Base for notification email contexts: a subclass picks the template folder and file and decides
 * whether the recipient should get the mail, and this class assembles the shared FreeMarker model.
 * The notification artifact is its only child, so users, permissions and the recipient login
 * pushed into this context reach it. The artifact must therefore be set before enriching, and
 * enriching must happen before building the model.
 */
package com.daltetra.gh.core.models.notifications;

import com.daltetra.gh.core.models.enriched.EnrichedArtifact;
import com.daltetra.gh.core.models.notifications.common.ArtifactTemplateContext;
import com.daltetra.gh.core.models.notifications.common.UserTemplateContext;

import freemarker.template.SimpleHash;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public abstract class NotificationContext extends TemplateContext {

    protected String ghUrl;
    /**
     * Maps a user login to the artifact through which that user is subscribed; only the current
     * recipient's entry is read.
     */
    protected Map<String, EnrichedArtifact> subscriptionReasons;
    protected ArtifactTemplateContext notificationArtifactContext;

    /**
     * Whether the user context this template is enriched with should receive the notification corresponding to the template.
     * You may use the user context to implement the logic.
     *
     * @return true if the user should receive this notification. False, if not.
     */
    public abstract boolean userShouldReceiveNotification();

    public String getEmailTemplatePath() {
        // Plain concatenation, so the folder must end with a separator: "mail/" plus "x.ftl" gives
        // "mail/x.ftl".
        return getEmailTemplateFolder() + getEmailTemplateFilename();
    }

    public List<ArtifactTemplateContext> getArtifactContextsToEnrichWithBreadcrumb() {
        return Collections.emptyList();
    }

    @Override
    public List<TemplateContext> getChildren() {
        return this.notificationArtifactContext == null ? Collections.emptyList() : Collections.singletonList(this.notificationArtifactContext);
    }

    protected abstract String getEmailTemplateFolder();

    protected abstract String getEmailTemplateFilename();

    public void setNotificationArtifact(EnrichedArtifact notificationArtifact) {
        // Replaces any earlier context with a fresh, unenriched one, so enrichment done before
        // this call does not reach it.
        this.notificationArtifactContext = new ArtifactTemplateContext(notificationArtifact);
    }

    public void setGhUrl(String ghUrl) {
        this.ghUrl = ghUrl;
    }

    @Override
    public SimpleHash buildTemplateModel() {
        SimpleHash model = new SimpleHash(WRAPPER_BUILDER.build());
        // Needs only the users map, because it looks up the login passed here rather than an
        // enriched one.
        UserTemplateContext notificationRecipientContext = new UserTemplateContext(userLogin);
        notificationRecipientContext.enrichWithUsers(users);

        if (this.notificationArtifactContext != null) {
            model.put("notificationArtifact", this.notificationArtifactContext.buildTemplateModel());
        }
        if (this.subscriptionReasons != null) {
            EnrichedArtifact subscriptionReasonArtifact = this.subscriptionReasons.get(userLogin);
            if (subscriptionReasonArtifact != null) {
                // This context is not a child, so it is enriched here directly with users,
                // permissions and login before its model is built.
                ArtifactTemplateContext subscriptionReasonArtifactContext = new ArtifactTemplateContext(subscriptionReasonArtifact);
                subscriptionReasonArtifactContext.enrichWithUsers(users);
                subscriptionReasonArtifactContext.enrichWithPermissions(this.permissionMapping);
                subscriptionReasonArtifactContext.enrichWithCurrentUserLogin(this.userLogin);
                model.put("subscriptionReasonArtifact", subscriptionReasonArtifactContext.buildTemplateModel());
            }
        }
        model.put("notificationRecipient", notificationRecipientContext.buildTemplateModel());
        model.put("ghUrl", this.ghUrl);
        return model;
    }

    public void enrichWithSubscriptionReasons(Map<String, EnrichedArtifact> subscriptionReasons) {
        this.subscriptionReasons = subscriptionReasons;
    }
}
