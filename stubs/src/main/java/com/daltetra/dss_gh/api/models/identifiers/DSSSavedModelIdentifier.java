// Stand-in for the node's sync API model: a saved model of a project.
package com.daltetra.dss_gh.api.models.identifiers;

import com.daltetra.dss_gh.api.visitors.IDSSItemIdentifierVisitor;

public class DSSSavedModelIdentifier extends DSSProjectIdentifier {
    public static final String TYPE = "saved-model";
    public String savedModelId;

    @Override
    public void accept(IDSSItemIdentifierVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    public String toString() {
        return "DSSSavedModelIdentifier{" + "nodeId='" + nodeId + "', projectKey='" + projectKey + "', savedModelId='" + savedModelId + "'" + "}";
    }
}
