// Stand-in for the node's sync API model: an API deployer infrastructure.
package com.daltetra.dss_gh.api.models.identifiers;

import com.daltetra.dss_gh.api.visitors.IDSSItemIdentifierVisitor;

public class DSSAPIDeployerInfraIdentifier extends DSSDeployerInfraIdentifier {
    public static final String TYPE = "api-deployer-infra";

    @Override
    public void accept(IDSSItemIdentifierVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    public String toString() {
        return "DSSAPIDeployerInfraIdentifier{" + "nodeId='" + nodeId + "', infraId='" + infraId + "'" + "}";
    }
}
