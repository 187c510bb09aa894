package com.daltetra.gh.core.models.notifications.signoff;

import com.daltetra.gh.core.models.enriched.EnrichedArtifact;
import com.daltetra.gh.core.models.notifications.NotificationContext;
import com.daltetra.gh.core.models.notifications.TemplateContext;
import com.daltetra.gh.core.models.notifications.common.ArtifactTemplateContext;
import com.daltetra.gh.core.models.notifications.common.SignoffTemplateContext;
import com.daltetra.gh.core.models.notifications.common.UserTemplateContext;
import com.daltetra.gh.core.models.signoff.Signoff;
import com.google.common.collect.Lists;

import freemarker.template.SimpleHash;

import java.util.Collections;
import java.util.List;

/**
 * Base for every signoff notification. The constructor turns the artifact, signoff, group data and
 * acting user's login into three template contexts, which the overrides then feed to
 * NotificationContext: getChildren lists them, the breadcrumb method hands out the artifact
 * context, and buildTemplateModel puts each model under userWhoDidAction, artifact and signoff.
 * Subclasses name a template under signoffs/ and may add children, model keys or a different
 * recipient rule. By default, a user is notified only when they can see the artifact.
 */
public abstract class SignoffNotificationContext extends NotificationContext {
    // region Attributes
    protected final EnrichedArtifact enrichedArtifact;
    /**
     * Wraps the login of the user who performed the signoff action.
     */
    protected final UserTemplateContext userWhoDidActionTemplateContext;
    /**
     * The only context returned for breadcrumb enrichment, and the one that decides visibility in
     * userShouldReceiveNotification.
     */
    protected final ArtifactTemplateContext artifactTemplateContext;
    /**
     * Combines the artifact, the signoff and the group data for the template.
     */
    protected final SignoffTemplateContext signoffTemplateContext;
    // endregion

    // region Constructors

    SignoffNotificationContext(EnrichedArtifact enrichedArtifact,
                               Signoff signoff,
                               SignoffGroupData groupData,
                               String userWhoDidActionLogin) {
        // The constructor is package-private, so only classes in this package can extend this
        // class.
        this.enrichedArtifact = enrichedArtifact;
        this.artifactTemplateContext = new ArtifactTemplateContext(this.enrichedArtifact);
        this.signoffTemplateContext = new SignoffTemplateContext(this.enrichedArtifact, signoff, groupData);
        this.userWhoDidActionTemplateContext = new UserTemplateContext(userWhoDidActionLogin);
    }
    // endregion

    // region Methods
    @Override
    protected String getEmailTemplateFolder() {
        // All signoff templates are looked up under this folder, and each subclass supplies only
        // the file name.
        return "signoffs/";
    }

    @Override
    public List<TemplateContext> getChildren() {
        // This class's own contexts come before the parent's; subclasses that add a context, such
        // as the feedback one, put theirs in front of these.
        List<TemplateContext> list = Lists.newArrayList(
            this.userWhoDidActionTemplateContext,
            this.artifactTemplateContext,
            this.signoffTemplateContext
        );
        list.addAll(super.getChildren());
        return list;
    }

    @Override
    public List<ArtifactTemplateContext> getArtifactContextsToEnrichWithBreadcrumb() {
        // Only the artifact context gets a breadcrumb. singletonList is immutable, so callers
        // cannot add to the returned list.
        return Collections.singletonList(this.artifactTemplateContext);
    }

    @Override
    public SimpleHash buildTemplateModel() {
        // The parent model comes first, and these three keys are added to it.
        SimpleHash model = super.buildTemplateModel();
        model.put("userWhoDidAction", this.userWhoDidActionTemplateContext.buildTemplateModel());
        model.put("artifact", this.artifactTemplateContext.buildTemplateModel());
        model.put("signoff", this.signoffTemplateContext.buildTemplateModel());
        return model;
    }

    @Override
    public boolean userShouldReceiveNotification() {
        // A user who cannot see the artifact is skipped; the approval and feedback request
        // contexts override this to always send.
        return this.artifactTemplateContext.userCanSeeContext();
    }
    // endregion
}
