/*
 * Root of a tree of template contexts, each of which builds a FreeMarker model. Users, the
 * recipient login and the permission mapping are pushed from a node to all its descendants through
 * getChildren. Children must therefore exist before enrichment, and enrichment must happen before
 * models are built.
 */
package com.daltetra.gh.core.models.notifications;

import com.daltetra.gh.core.models.enriched.EnrichedArtifact;
import com.daltetra.gh.core.models.roles.permissions.EffectivePermissionsItem;
import com.daltetra.gh.dao.UsersDAO;

import freemarker.template.Configuration;
import freemarker.template.DefaultObjectWrapperBuilder;
import freemarker.template.TemplateModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class TemplateContext {
    /**
     * One shared wrapper builder, used by subclasses to wrap model values.
     */
    protected static final DefaultObjectWrapperBuilder WRAPPER_BUILDER = new DefaultObjectWrapperBuilder(Configuration.VERSION_2_3_30);
    protected Map<String, UsersDAO.User> users;
    protected String userLogin;
    /**
     * Keyed by artifact id, then by user login, as read by the permission-protected contexts.
     */
    protected Map<String, Map<String, EffectivePermissionsItem>> permissionMapping;

    public abstract List<? extends TemplateContext> getChildren();

    public void enrichWithUsers(Map<String, UsersDAO.User> users) {
        this.users = users;
        getChildren().forEach(c -> c.enrichWithUsers(users));
    }

    public void enrichWithCurrentUserLogin(String userLogin) {
        this.userLogin = userLogin;
        getChildren().forEach(c -> c.enrichWithCurrentUserLogin(userLogin));
    }

    public void enrichWithPermissions(Map<String, Map<String, EffectivePermissionsItem>> permissionMapping) {
        this.permissionMapping = permissionMapping;
        getChildren().forEach(c -> c.enrichWithPermissions(permissionMapping));
    }

    public abstract TemplateModel buildTemplateModel();

    /**
     * Returns all the enriched artifacts that are children of this context, including through breadcrumbs.
     */
    public List<EnrichedArtifact> retrieveAllEnrichedArtifactChildren() {
        // Collects depth-first across children; this base adds nothing of its own, so a context
        // without artifact-bearing descendants returns an empty list.
        List<EnrichedArtifact> enrichedArtifacts = new ArrayList<>();
        getChildren().forEach(c -> enrichedArtifacts.addAll(c.retrieveAllEnrichedArtifactChildren()));
        return enrichedArtifacts;
    }
}
