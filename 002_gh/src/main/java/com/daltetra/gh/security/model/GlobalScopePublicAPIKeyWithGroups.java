/*
 * A global-scope API key that also carries a list of group names. Every constructor except the
 * no-argument one stores the groups as an unmodifiable view, and the getter wraps them again, so
 * callers cannot change the list through this object.
 */
package com.daltetra.gh.security.model;

import com.daltetra.j2ts.annotations.UIModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@UIModel
public class GlobalScopePublicAPIKeyWithGroups extends AbstractGlobalScopePublicAPIKey {

    /**
     * Starts as an empty mutable list, which only the no-argument constructor leaves in place.
     */
    private List<String> groups = new ArrayList<>();


    public GlobalScopePublicAPIKeyWithGroups() {
    }

    /**
     * A null list becomes an empty list; the view still reflects later changes made by whoever
     * holds the passed list.
     */
    public GlobalScopePublicAPIKeyWithGroups(List<String> groups) {
        // Security: read-only view
        this.groups = groups == null ? Collections.emptyList(): Collections.unmodifiableList(groups);
    }

    /**
     * The copy wraps the same group list as the source, read-only.
     */
    public GlobalScopePublicAPIKeyWithGroups(GlobalScopePublicAPIKeyWithGroups other) {
        super(other);
        // Security: read-only view
        this.groups = Collections.unmodifiableList(other.groups);
    }

    public GlobalScopePublicAPIKeyWithGroups(GlobalScopePublicAPIKeyWithGroups other, List<String> groups) {
        super(other);
        // Security: read-only view
        this.groups = groups == null ? Collections.emptyList() : Collections.unmodifiableList(groups);
    }

    @Override
    public GlobalScopePublicAPIKeyWithGroups deepCopy() {
        // Goes through the copy constructor, so the base fields are copied by super(other) and the
        // groups are wrapped as above.
        return new GlobalScopePublicAPIKeyWithGroups(this);
    }

    public List<String> getGroups() {
        // Security: read-only view
        return Collections.unmodifiableList(groups);
    }
}
