// Stand-in for the node's sync API model: the infrastructures and deployments of a node's deployers.
package com.daltetra.dss_gh.api.models.sync;

import java.util.ArrayList;
import java.util.List;

public class DSSDeployerItems {
    public String nodeId;
    public List<DSSAPIDeployerInfra> apiInfras = new ArrayList<>();
    public List<DSSProjectDeployerInfra> projectInfras = new ArrayList<>();
    public List<DSSAPIDeployerDeployment> apiDeployments = new ArrayList<>();
    public List<DSSProjectDeployerDeployment> projectDeployments = new ArrayList<>();

    @Override
    public String toString() {
        return "DSSDeployerItems{nodeId='" + nodeId + "', apiInfras=" + apiInfras + ", projectInfras=" + projectInfras
                + ", apiDeployments=" + apiDeployments + ", projectDeployments=" + projectDeployments + "}";
    }
}
