/*
 * Global-scope API key variant whose rights come from a single UsersDAO.GroupPermissions object,
 * which also decides whether the key counts as a global admin.
 */
package com.daltetra.gh.security.model;

import com.daltetra.gh.dao.UsersDAO;
import com.daltetra.j2ts.annotations.UIModel;

@UIModel
public class LegacyGlobalScopePublicAPIKey extends AbstractGlobalScopePublicAPIKey {
    
    private UsersDAO.GroupPermissions globalPermissions = new UsersDAO.GroupPermissions();
    
    public LegacyGlobalScopePublicAPIKey() {
        super();
    }
    
    public LegacyGlobalScopePublicAPIKey(LegacyGlobalScopePublicAPIKey globalScopePublicAPIKey) {
        super(globalScopePublicAPIKey);
        // Deep-copies the permissions so the copy can be changed independently of the source.
        this.globalPermissions = globalScopePublicAPIKey.globalPermissions.deepCopy();
    }
    
    @Override
    public LegacyGlobalScopePublicAPIKey deepCopy() {
        return new LegacyGlobalScopePublicAPIKey(this);
    }
    
    public UsersDAO.GroupPermissions getGlobalPermissions() {
        return globalPermissions;
    }
    
    public void setGlobalPermissions(UsersDAO.GroupPermissions globalPermissions) {
        // Stores the given object itself; no copy is made.
        this.globalPermissions = globalPermissions;
    }
    
    @Override
    public boolean isGlobalAdmin() {
        // Throws NullPointerException if setGlobalPermissions was given null.
        return globalPermissions.isAdmin();
    }

}
