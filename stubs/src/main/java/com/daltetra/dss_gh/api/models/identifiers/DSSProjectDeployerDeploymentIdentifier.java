// Stand-in for the node's sync API model: a project deployer deployment.
package com.daltetra.dss_gh.api.models.identifiers;

import com.daltetra.dss_gh.api.visitors.IDSSItemIdentifierVisitor;

public class DSSProjectDeployerDeploymentIdentifier extends DSSDeployerDeploymentIdentifier {
    public static final String TYPE = "project-deployer-deployment";

    @Override
    public void accept(IDSSItemIdentifierVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    public String toString() {
        return "DSSProjectDeployerDeploymentIdentifier{" + "nodeId='" + nodeId + "', deploymentId='" + deploymentId + "'" + "}";
    }
}
