// Stand-in for the node's sync API model: a project of a node.
package com.daltetra.dss_gh.api.models.identifiers;

import com.daltetra.dss_gh.api.visitors.IDSSItemIdentifierVisitor;

public class DSSProjectIdentifier extends DSSItemIdentifier {
    public static final String TYPE = "project";
    public String nodeId;
    public String projectKey;

    @Override
    public void accept(IDSSItemIdentifierVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    public String toString() {
        return "DSSProjectIdentifier{" + "nodeId='" + nodeId + "', projectKey='" + projectKey + "'" + "}";
    }
}
