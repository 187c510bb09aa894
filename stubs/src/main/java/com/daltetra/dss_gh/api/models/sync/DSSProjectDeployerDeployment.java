// Stand-in for the node's sync API model: a deployment of the project deployer with the bundle it runs.
package com.daltetra.dss_gh.api.models.sync;

import com.daltetra.dss_gh.api.models.identifiers.DSSBundleIdentifier;
import com.daltetra.dss_gh.api.models.identifiers.DSSProjectDeployerDeploymentIdentifier;
import com.daltetra.dss_gh.api.models.identifiers.DSSProjectDeployerInfraIdentifier;

import java.util.HashMap;
import java.util.Map;

public class DSSProjectDeployerDeployment {
    public DSSProjectDeployerDeploymentIdentifier dssProjectDeployerDeploymentIdentifier;
    public DSSProjectDeployerInfraIdentifier dssProjectDeployerInfraIdentifier;
    public DSSBundleIdentifier bundleIdentifier;
    public Map<String, Object> details = new HashMap<>();

    @Override
    public String toString() {
        return "DSSProjectDeployerDeployment{" + dssProjectDeployerDeploymentIdentifier + ", " + dssProjectDeployerInfraIdentifier + ", bundle=" + bundleIdentifier + "}";
    }
}
