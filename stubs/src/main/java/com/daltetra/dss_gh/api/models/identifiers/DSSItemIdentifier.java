// Stand-in for the node's sync API model: base of the identifiers of the items a node syncs, tagged by "type".
package com.daltetra.dss_gh.api.models.identifiers;

import com.daltetra.dip.utils.polyjson.Mapping;
import com.daltetra.dip.utils.polyjson.PolyJSON;
import com.daltetra.dss_gh.api.visitors.IDSSItemIdentifierVisitor;

@PolyJSON({
    @Mapping(type = DSSProjectIdentifier.TYPE, value = DSSProjectIdentifier.class),
    @Mapping(type = DSSDatasetIdentifier.TYPE, value = DSSDatasetIdentifier.class),
    @Mapping(type = DSSBundleIdentifier.TYPE, value = DSSBundleIdentifier.class),
    @Mapping(type = DSSSavedModelIdentifier.TYPE, value = DSSSavedModelIdentifier.class),
    @Mapping(type = DSSSavedModelVersionIdentifier.TYPE, value = DSSSavedModelVersionIdentifier.class),
    @Mapping(type = DSSRetrievableKnowledgeIdentifier.TYPE, value = DSSRetrievableKnowledgeIdentifier.class),
    @Mapping(type = DSSAPIDeployerInfraIdentifier.TYPE, value = DSSAPIDeployerInfraIdentifier.class),
    @Mapping(type = DSSAPIDeployerDeploymentIdentifier.TYPE, value = DSSAPIDeployerDeploymentIdentifier.class),
    @Mapping(type = DSSProjectDeployerInfraIdentifier.TYPE, value = DSSProjectDeployerInfraIdentifier.class),
    @Mapping(type = DSSProjectDeployerDeploymentIdentifier.TYPE, value = DSSProjectDeployerDeploymentIdentifier.class),
})
public abstract class DSSItemIdentifier {
    public abstract void accept(IDSSItemIdentifierVisitor visitor);
}
