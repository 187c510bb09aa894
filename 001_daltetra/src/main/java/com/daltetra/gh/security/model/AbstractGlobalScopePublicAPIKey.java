/*
 * Models a global-scope public API key that holds admin and user JSON property bags, a managed-key
 * marker and an expiry, and registers a JSON adapter that chooses the concrete subclass when
 * reading. Deserialization returns a GlobalScopePublicAPIKeyWithGroups when the object has a
 * non-null "groups" member, and a LegacyGlobalScopePublicAPIKey otherwise. Serialization writes
 * each value using its runtime class.
 */
package com.daltetra.gh.security.model;

import com.daltetra.dip.utils.JSON;
import com.daltetra.j2ts.annotations.UIModel;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;

import java.lang.reflect.Type;
import java.util.ArrayList;

@UIModel
public abstract class AbstractGlobalScopePublicAPIKey extends ConfigurablePublicAPIKey {
    public static class KeyList extends ArrayList<AbstractGlobalScopePublicAPIKey> {
        private static final long serialVersionUID = 1L;
    }
    
    public JsonObject adminProperties = new JsonObject();
    public JsonObject userProperties = new JsonObject();
    
    /**
     * Boxed so it can hold null as well as true or false; clearManagedKeyField sets it to null,
     * and isManagedKey reads null as false.
     */
    public Boolean managedKey = false;
    public int expiry = 0;
    
    public AbstractGlobalScopePublicAPIKey() {}
    
    /**
     * Copies both property bags with JsonObject.deepCopy so edits to the copy do not reach the
     * source; both bags on the source must be non-null.
     */
    public AbstractGlobalScopePublicAPIKey(AbstractGlobalScopePublicAPIKey globalScopePublicAPIKey) {
        super(globalScopePublicAPIKey);
        this.adminProperties = globalScopePublicAPIKey.adminProperties.deepCopy();
        this.userProperties = globalScopePublicAPIKey.userProperties.deepCopy();
        this.managedKey = globalScopePublicAPIKey.managedKey;
        this.expiry = globalScopePublicAPIKey.expiry;
    }
    
    @Override
    public abstract AbstractGlobalScopePublicAPIKey deepCopy();
    
    /**
     * Returns true if the key is an internal/managed marked as such (more
     * precisely, the {@link #managedKey} was set to <code>true</code>).
     * Returns false otherwise.
     */
    public boolean isManagedKey() {
        // Null-safe unboxing: null and false both give false.
        return managedKey != null && managedKey.booleanValue();
    }
    
    /**
     * Removes the managed key marker
     */
    public void clearManagedKeyField() {
        managedKey = null;
    }
    
    public static void registerAdapter() {
        JSON.registerAdapter(AbstractGlobalScopePublicAPIKey.class, new JSON.Adapter<AbstractGlobalScopePublicAPIKey>() {
            @Override
            public AbstractGlobalScopePublicAPIKey deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext context) throws JsonParseException {
                JsonObject obj = jsonElement.getAsJsonObject();
                // A "groups" member set explicitly to JSON null selects the legacy type, the same
                // as an absent member.
                if (obj.has("groups") && !obj.get("groups").isJsonNull()) {
                    return context.deserialize(jsonElement, GlobalScopePublicAPIKeyWithGroups.class);
                } else {
                    return context.deserialize(jsonElement, LegacyGlobalScopePublicAPIKey.class);
                }
            }
            @Override
            public JsonElement serialize(AbstractGlobalScopePublicAPIKey abstractGlobalScopePublicAPIKey, Type type,
                    JsonSerializationContext context) {
                // Passes the runtime class rather than the declared abstract type, so the value is
                // serialized as its concrete subclass.
                return context.serialize(abstractGlobalScopePublicAPIKey, abstractGlobalScopePublicAPIKey.getClass());
            }
        });
    }
}
