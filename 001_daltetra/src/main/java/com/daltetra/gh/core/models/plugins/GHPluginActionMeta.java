package com.daltetra.gh.core.models.plugins;

/**
 * Plugin action metadata holding just a class name.
 */
public class GHPluginActionMeta {
    // region Attributes

    public String className;

    // endregion
}
