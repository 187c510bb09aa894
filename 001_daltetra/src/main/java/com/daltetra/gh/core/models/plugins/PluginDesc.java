/*
 * Collects what a plugin contributes: actions and blueprints keyed by string, and blueprint
 * versions keyed by BlueprintVersionId. Each map starts as an empty, mutable HashMap.
 */
package com.daltetra.gh.core.models.plugins;

import com.daltetra.gh.core.models.blueprints.Blueprint;
import com.daltetra.gh.core.models.blueprints.BlueprintVersion;
import com.daltetra.gh.core.models.blueprints.BlueprintVersionId;

import java.util.HashMap;
import java.util.Map;

public class PluginDesc {
    // region Attributes

    public Map<String, GHPluginAction> actions = new HashMap<>();
    public Map<String, Blueprint> blueprints = new HashMap<>();
    public Map<BlueprintVersionId, BlueprintVersion> blueprintVersions = new HashMap<>();

    // endregion
}
