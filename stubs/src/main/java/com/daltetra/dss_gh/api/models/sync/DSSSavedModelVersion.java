// Stand-in for the node's sync API model: a version of a saved model, tagged by "type" with its kind.
package com.daltetra.dss_gh.api.models.sync;

import com.daltetra.dip.utils.polyjson.Mapping;
import com.daltetra.dip.utils.polyjson.PolyJSON;

import java.util.HashMap;
import java.util.Map;

@PolyJSON({
    @Mapping(type = DSSPredictionSavedModelVersion.TYPE, value = DSSPredictionSavedModelVersion.class),
    @Mapping(type = DSSClusteringSavedModelVersion.TYPE, value = DSSClusteringSavedModelVersion.class),
    @Mapping(type = DSSFineTuningSavedModelVersion.TYPE, value = DSSFineTuningSavedModelVersion.class),
    @Mapping(type = DSSAgentSavedModelVersion.TYPE, value = DSSAgentSavedModelVersion.class),
    @Mapping(type = DSSAugmentedSavedModelVersion.TYPE, value = DSSAugmentedSavedModelVersion.class),
})
public abstract class DSSSavedModelVersion {
    public String fullModelVersionId;
    public String name;
    public String savedModelVersionCreationDate;
    public Map<String, Object> details = new HashMap<>();

    public abstract void accept(IDSSSavedModelVersionVisitor visitor);
}
