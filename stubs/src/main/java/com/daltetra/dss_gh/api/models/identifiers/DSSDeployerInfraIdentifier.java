// Stand-in for the node's sync API model: common part of the deployer infrastructure identifiers.
package com.daltetra.dss_gh.api.models.identifiers;

public abstract class DSSDeployerInfraIdentifier extends DSSItemIdentifier {
    public String nodeId;
    public String infraId;
}
