/*
 * Keeps loaded plugin descriptors in a concurrent map keyed by plugin id and routes action calls
 * to them. Failed lookups throw CodedExceptions with the plugin or action not-found codes, and the
 * getters return copies taken at call time.
 */
package com.daltetra.gh.core.services.plugins;

import com.daltetra.dip.CodedRuntimeException;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.gh.core.models.plugins.GHPluginAction;
import com.daltetra.gh.core.models.plugins.PluginDesc;
import com.google.common.collect.Lists;
import com.google.gson.JsonObject;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Service;

@Service
public class PluginsRegistryService implements IPluginsRegistryService {

    private final Map<String, PluginDesc> map = new ConcurrentHashMap<>();

    @Override
    public void checkNotRegistered(String pluginId) {
        // Registering the same id twice is rejected here, while register itself overwrites without
        // complaint, so loaders must call this first.
        if (map.containsKey(pluginId)) {
            throw new CodedRuntimeException(PluginCodes.ERR_PLUGIN_CANNOT_LOAD,
                "Duplicate plugin identifier: '" + pluginId + "' is already loaded.");
        }
    }

    @Override
    public void register(String pluginId, PluginDesc pluginDesc) {
        map.put(pluginId, pluginDesc);
    }

    @Override
    public JsonObject runAction(AuthCtx authCtx, String pluginId, String actionId, String artifactId, JsonObject params) throws CodedException {

        PluginDesc pluginDesc = map.get(pluginId);
        if (pluginDesc == null) {
            throw new CodedException(PluginCodes.ERR_PLUGIN_NOT_FOUND, 
                "Cannot perform action, plugin not found: " + pluginId);
        }

        GHPluginAction action = pluginDesc.actions.get(actionId);
        if (action == null) {
            throw new CodedException(PluginCodes.ERR_ACTION_NOT_FOUND,
                "Action not found: " + actionId + " (" + pluginId + ")");
        }

        try {
            // A CodedException from the action passes through unchanged and keeps its own code.
            // Any other Exception is wrapped as an action error with the cause attached, and
            // Errors are not caught.
            return action.runAction(authCtx, artifactId, params);
        } catch (CodedException e) {
            throw e;
        } catch (Exception e) {
            throw new CodedException(PluginCodes.ERR_ACTION_ERROR,
                "Error while executing action: " + actionId +" ("+ pluginId +")", e);
        }
    }

    @Override
    public Collection<PluginDesc> getLoadedPlugins() {
        // Because this is a new list, later registrations do not show up in the returned
        // collection, and changing it does not affect the registry.
        return Lists.newArrayList(map.values());
    }

    @Override
    public Collection<String> getLoadedPluginIds() {
        return Lists.newArrayList(map.keySet());
    }
}
