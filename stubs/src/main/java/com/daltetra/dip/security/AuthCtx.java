// Stand-in for the platform's authentication context: who is calling (source, user, groups, API key, delegation chain).
package com.daltetra.dip.security;

import com.daltetra.common.server.APIKeyBase;
import com.daltetra.dip.exceptions.DKUSecurityException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class AuthCtx {
    public enum AuthSource {
        NONE,
        USER_FROM_UI,
        PERSONAL_API_KEY,
        CONFIGURABLE_API_KEY_GLOBAL,
        CONFIGURABLE_API_KEY_PROJECT,
        GLOBAL_API_KEY_WITH_GROUPS
    }

    protected AuthSource authSource = AuthSource.NONE;
    protected String realUserLogin;
    protected String realUserEmail;
    protected String userAccessToken;
    protected String userProfile;
    protected Set<String> userGroups;
    protected APIKeyBase apiKey;
    /** Delegation chain, e.g. "proxyuser-from: admin". */
    protected List<String> via = new ArrayList<>();
    protected String parentUser;
    protected AuthCtx immediateParent;

    protected AuthCtx() {
    }

    protected AuthCtx(AuthSource authSource) {
        this.authSource = authSource;
    }

    /** Copy constructor: collections are copied, the key and the parent are shared. */
    protected AuthCtx(AuthCtx other) {
        this.authSource = other.authSource;
        this.realUserLogin = other.realUserLogin;
        this.realUserEmail = other.realUserEmail;
        this.userAccessToken = other.userAccessToken;
        this.userProfile = other.userProfile;
        this.userGroups = other.userGroups == null ? null : new HashSet<>(other.userGroups);
        this.apiKey = other.apiKey;
        this.via = other.via == null ? new ArrayList<>() : new ArrayList<>(other.via);
        this.parentUser = other.parentUser;
        this.immediateParent = other.immediateParent;
    }

    public AuthSource getAuthSource() {
        return authSource;
    }

    public String getUserProfile() {
        return userProfile;
    }

    public List<String> getVia() {
        return via;
    }

    public void addVia(String v) {
        if (via == null) via = new ArrayList<>();
        via.add(v);
    }

    /** Records the context this one was derived from (e.g. the admin that used X-DKU-ProxyUser). */
    public void addParent(AuthCtx parent) {
        this.immediateParent = parent;
        this.parentUser = parent == null ? null : parent.getAssociatedDSSUserOrIdentifier();
    }

    public AuthCtx getImmediateParent() {
        return immediateParent;
    }

    public String getParentUser() {
        return parentUser;
    }

    /** True for the sources whose groups are known: users (UI or personal key) and keys with groups. */
    public boolean isGroupsAware() {
        return authSource == AuthSource.USER_FROM_UI
                || authSource == AuthSource.PERSONAL_API_KEY
                || authSource == AuthSource.GLOBAL_API_KEY_WITH_GROUPS;
    }

    /** The groups when the source has groups, else an empty set. */
    public Set<String> getGroupsIfRelevant() {
        if (!isGroupsAware() || userGroups == null) return Collections.emptySet();
        return userGroups;
    }

    public boolean isGlobalApiKey() {
        return authSource == AuthSource.CONFIGURABLE_API_KEY_GLOBAL
                || authSource == AuthSource.GLOBAL_API_KEY_WITH_GROUPS;
    }

    public abstract AuthCtx refresh() throws IOException, DKUSecurityException;

    public abstract String getIdentifier();

    public abstract String getAssociatedDSSUser();

    public abstract String getAssociatedDSSUserMand() throws DKUSecurityException;

    public abstract String getDSSUserForImpersonation();

    public abstract String getAssociatedDSSUserOrIdentifier();

    public abstract Set<String> getGroups() throws DKUSecurityException;

    public abstract boolean isInGroup(String group);

    public abstract boolean isAdmin();

    @Override
    public String toString() {
        return "AuthCtx[source=" + authSource + ", identifier=" + getIdentifier()
                + (via == null || via.isEmpty() ? "" : ", via=" + via) + "]";
    }
}
