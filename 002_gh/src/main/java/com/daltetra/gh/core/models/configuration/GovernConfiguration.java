/*
 * Abstract root of the governance configurations, each subclass registered under its own TYPE
 * string for polymorphic JSON.
 */
package com.daltetra.gh.core.models.configuration;

import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.polyjson.Mapping;
import com.daltetra.dip.utils.polyjson.PolyJSON;

@PolyJSON({
        @Mapping(value = DefaultBlueprintPermissionsGovernConfiguration.class, type = DefaultBlueprintPermissionsGovernConfiguration.TYPE),
        @Mapping(value = CustomPageOrderGovernConfiguration.class, type = CustomPageOrderGovernConfiguration.TYPE),
        @Mapping(value = DefaultAutoGovernanceConfiguration.class, type = DefaultAutoGovernanceConfiguration.TYPE),
        @Mapping(value = DkuInternalSettingsGovernConfiguration.class, type = DkuInternalSettingsGovernConfiguration.TYPE)
})
public abstract class GovernConfiguration
{
    // The id is taken from JSON.getType, not from a stored field, so it follows from the
    // configuration's type rather than from any instance data.
    public String getId()
    {
        return JSON.getType(this);
    }
}
