// Stand-in for the node's sync API model: a version of a saved model.
package com.daltetra.dss_gh.api.models.identifiers;

import com.daltetra.dss_gh.api.visitors.IDSSItemIdentifierVisitor;

public class DSSSavedModelVersionIdentifier extends DSSSavedModelIdentifier {
    public static final String TYPE = "saved-model-version";
    public String fullModelVersionId;

    @Override
    public void accept(IDSSItemIdentifierVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    public String toString() {
        return "DSSSavedModelVersionIdentifier{" + "nodeId='" + nodeId + "', projectKey='" + projectKey + "', savedModelId='" + savedModelId + "', fullModelVersionId='" + fullModelVersionId + "'" + "}";
    }
}
