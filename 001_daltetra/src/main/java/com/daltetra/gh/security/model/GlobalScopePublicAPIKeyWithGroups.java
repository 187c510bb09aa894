/*
 * Global-scope API key variant that holds a list of group names and exposes that list only as
 * read-only views.
 */
package com.daltetra.gh.security.model;

import com.daltetra.j2ts.annotations.UIModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@UIModel
public class GlobalScopePublicAPIKeyWithGroups extends AbstractGlobalScopePublicAPIKey {

    private List<String> groups = new ArrayList<>();
    
    public GlobalScopePublicAPIKeyWithGroups() {
        super();
    }
    
    public GlobalScopePublicAPIKeyWithGroups(List<String> groups) {
        super();
        // Wraps the caller's list in an unmodifiable view instead of copying it, so later changes
        // to that list show through; a null list throws NullPointerException.
        this.groups = Collections.unmodifiableList(groups);
    }
    
    public GlobalScopePublicAPIKeyWithGroups(GlobalScopePublicAPIKeyWithGroups globalScopePublicAPIKey) {
        super(globalScopePublicAPIKey);
        // The copy wraps the source's list, so the copy and the source share the same backing
        // list.
        this.groups = Collections.unmodifiableList(globalScopePublicAPIKey.groups);
    }
    
    @Override
    public GlobalScopePublicAPIKeyWithGroups deepCopy() {
        return new GlobalScopePublicAPIKeyWithGroups(this);
    }
    
    public List<String> getGroups() {
        return Collections.unmodifiableList(groups);
    }

}
