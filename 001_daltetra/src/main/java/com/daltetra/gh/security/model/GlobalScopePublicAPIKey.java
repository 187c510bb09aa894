/*
 * API key scoped to the whole instance. It holds global permissions, admin-side and user-side JSON
 * properties, a managed flag and an expiry, and its admin status comes from its permissions.
 */
package com.daltetra.gh.security.model;

import com.daltetra.gh.dao.UsersDAO;
import com.daltetra.j2ts.annotations.UIModel;
import com.google.gson.JsonObject;

import java.util.ArrayList;

@UIModel
public class GlobalScopePublicAPIKey extends ConfigurablePublicAPIKey {

    public static class KeyList extends ArrayList<GlobalScopePublicAPIKey> {
        private static final long serialVersionUID = 1L;
    }

    public UsersDAO.GroupPermissions globalPermissions = new UsersDAO.GroupPermissions();

    public JsonObject adminProperties = new JsonObject();
    public JsonObject userProperties = new JsonObject();

    /**
     * Boxed so clearManagedKeyField can set it to null. isManagedKey reads null as false.
     */
    public Boolean managedKey = false;
    public int expiry = 0;

    public boolean isManagedKey() {
        return managedKey != null && managedKey;
    }

    public void clearManagedKeyField() {
        this.managedKey = null;
    }

    public GlobalScopePublicAPIKey() {
        super();
    }

    public GlobalScopePublicAPIKey(String key) {
        super(key);
    }
    

    public GlobalScopePublicAPIKey(GlobalScopePublicAPIKey key) {
        super(key);
        // Permissions and both JSON objects are deep-copied, so changing the copy leaves the
        // source untouched. Each must be non-null in the source, or this throws
        // NullPointerException.
        this.globalPermissions = key.globalPermissions.deepCopy();
        this.adminProperties = key.adminProperties.deepCopy();
        this.userProperties = key.userProperties.deepCopy();
        this.managedKey = key.managedKey;
        this.expiry = key.expiry;
    }
    
    
    @Override
    public GlobalScopePublicAPIKey deepCopy() {
        return new GlobalScopePublicAPIKey(this);
    }

    public boolean isGlobalAdmin() {
        return globalPermissions.isAdmin();
    }

}
