/*
 * Extends the project identifier with an artifact id, copying nodeId and projectKey from an
 * existing identifier; toString prints artifactId under the label id.
 */
package com.daltetra.gh.core.models.dss;

import com.daltetra.dss_gh.api.models.identifiers.DSSProjectIdentifier;

public class DSSProjectIdentifierWithId extends DSSProjectIdentifier {
    public String artifactId;

    /**
     * Fields are assigned once here, so later reassignments on the source identifier do not show
     * in this object.
     */
    public DSSProjectIdentifierWithId(DSSProjectIdentifier dssProjectIdentifier, String artifactId) {
        this.nodeId = dssProjectIdentifier.nodeId;
        this.projectKey = dssProjectIdentifier.projectKey;
        this.artifactId = artifactId;
    }

    @Override
    public String toString() {
        return "DSSProjectIdentifierWithId{" +
                "id='" + artifactId + '\'' +
                ", nodeId='" + nodeId + '\'' +
                ", projectKey='" + projectKey + '\'' +
                '}';
    }
}
