// Stand-in for the node's sync API model: common part of the deployer deployment identifiers.
package com.daltetra.dss_gh.api.models.identifiers;

public abstract class DSSDeployerDeploymentIdentifier extends DSSItemIdentifier {
    public String nodeId;
    public String deploymentId;
}
