/*
 * Builds a model with the login, display name and optional email of one user, found in the
 * enriched users map.
 */
package com.daltetra.gh.core.models.notifications.common;

import com.daltetra.gh.core.models.notifications.TemplateContext;
import com.daltetra.gh.dao.UsersDAO;

import freemarker.template.SimpleHash;

import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class UserTemplateContext extends TemplateContext {
    /**
     * Set at construction and distinct from the inherited recipient login, so enrichment with the
     * current login does not change which user this describes.
     */
    private final String userLogin;

    public UserTemplateContext(String userLogin) {
        this.userLogin = userLogin;
    }

    @Override
    public List<TemplateContext> getChildren() {
        return Collections.emptyList();
    }

    @Override
    public SimpleHash buildTemplateModel() {
        // Null for a blank login or for a user absent from the map; users must be enriched before
        // this runs.
        if (StringUtils.isBlank(this.userLogin)) {
            return null;
        }

        UsersDAO.User user = this.users.getOrDefault(this.userLogin, null);
        if (user == null) {
            return null;
        }

        SimpleHash data = new SimpleHash(WRAPPER_BUILDER.build());
        data.put("login", user.login);
        data.put("displayName", user.displayName);
        if (StringUtils.isNotBlank(user.email)) {
            data.put("email", user.email);
        }
        return data;
    }
}
