// Stand-in for the node's sync API model: a project deployer infrastructure.
package com.daltetra.dss_gh.api.models.identifiers;

import com.daltetra.dss_gh.api.visitors.IDSSItemIdentifierVisitor;

public class DSSProjectDeployerInfraIdentifier extends DSSDeployerInfraIdentifier {
    public static final String TYPE = "project-deployer-infra";

    @Override
    public void accept(IDSSItemIdentifierVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    public String toString() {
        return "DSSProjectDeployerInfraIdentifier{" + "nodeId='" + nodeId + "', infraId='" + infraId + "'" + "}";
    }
}
