/*
 * Declares the registry contract for loaded plugins: a loader calls checkNotRegistered and then
 * register for each plugin id, and callers later dispatch actions by plugin id and action id or
 * list what was loaded. PluginCodes supplies the message codes used to report load, lookup and
 * execution failures.
 */
package com.daltetra.gh.core.services.plugins;

import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.gh.core.models.plugins.PluginDesc;
import com.google.gson.JsonObject;

import java.util.Collection;

public interface IPluginsRegistryService {

    /**
     * Each constant's code is its enum name, so renaming a constant changes the code string that
     * gets reported; load and lookup failures point to the plugin admin settings, while action
     * execution errors are left uncategorised.
     */
    public static enum PluginCodes implements InfoMessage.MessageCode {
        ERR_PLUGIN_CANNOT_LOAD("Plugin cannot be loaded", InfoMessage.FixabilityCategory.ADMIN_SETTINGS_PLUGINS),
        ERR_PLUGIN_NOT_FOUND("Plugin not found", InfoMessage.FixabilityCategory.ADMIN_SETTINGS_PLUGINS),
        ERR_ACTION_NOT_FOUND("Action not found", InfoMessage.FixabilityCategory.ADMIN_SETTINGS_PLUGINS),
        ERR_ACTION_ERROR("Error while executing action", InfoMessage.FixabilityCategory.UNKNOWN);

        private final String title;
        private final InfoMessage.FixabilityCategory fixability;

        PluginCodes(String title, InfoMessage.FixabilityCategory fixability) {
            this.title = title;
            this.fixability = fixability;
        }

        @Override public String getCode() {
            return this.name();
        }

        @Override public String getCodeTitle() {
            return title;
        }

        @Override public InfoMessage.FixabilityCategory getFixability() {
            return fixability;
        }
    }

    void checkNotRegistered(String pluginId);

    void register(String pluginId, PluginDesc pluginDesc);

    JsonObject runAction(AuthCtx authCtx, String pluginId, String actionId, String artifactId, JsonObject params) throws CodedException;

    Collection<PluginDesc> getLoadedPlugins();

    Collection<String> getLoadedPluginIds();
}
