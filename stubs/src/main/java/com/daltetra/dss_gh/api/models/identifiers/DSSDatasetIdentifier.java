// Stand-in for the node's sync API model: a dataset of a project.
package com.daltetra.dss_gh.api.models.identifiers;

import com.daltetra.dss_gh.api.visitors.IDSSItemIdentifierVisitor;

public class DSSDatasetIdentifier extends DSSProjectIdentifier {
    public static final String TYPE = "dataset";
    public String datasetName;

    @Override
    public void accept(IDSSItemIdentifierVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    public String toString() {
        return "DSSDatasetIdentifier{" + "nodeId='" + nodeId + "', projectKey='" + projectKey + "', datasetName='" + datasetName + "'" + "}";
    }
}
