package com.daltetra.gh.core.models.notifications;

import com.daltetra.gh.core.models.enriched.EnrichedArtifact;
import com.daltetra.gh.core.models.roles.permissions.EffectivePermissionsItem;
import com.google.common.collect.Lists;

import java.util.List;

/**
 * Context tied to one artifact whose template output depends on what the current user may read of
 * it.
 */
public abstract class PermissionProtectedTemplateContext extends TemplateContext {
    protected final EnrichedArtifact enrichedArtifact;

    protected PermissionProtectedTemplateContext(EnrichedArtifact enrichedArtifact) {
        this.enrichedArtifact = enrichedArtifact;
    }

    @Override
    public List<EnrichedArtifact> retrieveAllEnrichedArtifactChildren() {
        // Puts this context's own artifact first, then those of its children.
        List<EnrichedArtifact> list = Lists.newArrayList(enrichedArtifact);
        list.addAll(super.retrieveAllEnrichedArtifactChildren());
        return list;
    }

    public EnrichedArtifact getAssociatedEnrichedArtifact() {
        return this.enrichedArtifact;
    }

    /**
     * Returns the rights that user has on enrichedArtifact.
     */
    protected EffectivePermissionsItem getPermissionsForUser(String userLogin) {
        // Throws if the artifact id is missing from permissionMapping. Permissions must be
        // enriched before this is called.
        return this.permissionMapping.get(enrichedArtifact.artifact.id).get(userLogin);
    }

    /**
     * If the user can't see the artifact and it is nested in the email, that part of the email won't be displayed.
     */
    public boolean userCanSeeContext() {
        EffectivePermissionsItem epi = getPermissionsForUser(this.userLogin);
        // A null permission entry for the user counts as not readable.
        return (epi != null) && epi.artifactPermissionsItem.hasReadPermission();
    }
}
