/*
 * Abstract root of governance configurations. Its PolyJSON mapping pairs each listed subclass with
 * its TYPE string for polymorphic JSON. getId returns whatever JSON.getType gives for the
 * instance, so no id field is stored.
 */
package com.daltetra.gh.core.models.configuration;

import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.polyjson.Mapping;
import com.daltetra.dip.utils.polyjson.PolyJSON;

@PolyJSON({
        @Mapping(value = DefaultBlueprintPermissionsGovernConfiguration.class, type = DefaultBlueprintPermissionsGovernConfiguration.TYPE),
        @Mapping(value = CustomPageOrderGovernConfiguration.class, type = CustomPageOrderGovernConfiguration.TYPE),
        @Mapping(value = DefaultAutoGovernanceConfiguration.class, type = DefaultAutoGovernanceConfiguration.TYPE),
})
public abstract class GovernConfiguration {
  public String getId(){
    return JSON.getType(this);
  }
}
