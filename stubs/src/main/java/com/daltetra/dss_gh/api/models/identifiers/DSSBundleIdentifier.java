// Stand-in for the node's sync API model: a bundle of a project.
package com.daltetra.dss_gh.api.models.identifiers;

import com.daltetra.dss_gh.api.visitors.IDSSItemIdentifierVisitor;

public class DSSBundleIdentifier extends DSSProjectIdentifier {
    public static final String TYPE = "bundle";
    public String bundleId;

    @Override
    public void accept(IDSSItemIdentifierVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    public String toString() {
        return "DSSBundleIdentifier{" + "nodeId='" + nodeId + "', projectKey='" + projectKey + "', bundleId='" + bundleId + "'" + "}";
    }
}
