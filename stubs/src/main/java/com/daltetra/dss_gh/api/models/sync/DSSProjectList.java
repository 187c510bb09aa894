// Stand-in for the node's sync API model: all the projects a node holds, for the delete diff.
package com.daltetra.dss_gh.api.models.sync;

import com.daltetra.dss_gh.api.models.identifiers.DSSProjectIdentifier;

import java.util.ArrayList;
import java.util.List;

public class DSSProjectList {
    public String nodeId;
    public List<DSSProjectIdentifier> projects = new ArrayList<>();

    @Override
    public String toString() {
        return "DSSProjectList{nodeId='" + nodeId + "', projects=" + projects + "}";
    }
}
