// Stand-in for the node's sync API model: an API deployer deployment.
package com.daltetra.dss_gh.api.models.identifiers;

import com.daltetra.dss_gh.api.visitors.IDSSItemIdentifierVisitor;

public class DSSAPIDeployerDeploymentIdentifier extends DSSDeployerDeploymentIdentifier {
    public static final String TYPE = "api-deployer-deployment";

    @Override
    public void accept(IDSSItemIdentifierVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    public String toString() {
        return "DSSAPIDeployerDeploymentIdentifier{" + "nodeId='" + nodeId + "', deploymentId='" + deploymentId + "'" + "}";
    }
}
