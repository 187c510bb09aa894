// Stand-in for the node's sync API model: an infrastructure of the project deployer.
package com.daltetra.dss_gh.api.models.sync;

import com.daltetra.dss_gh.api.models.identifiers.DSSProjectDeployerInfraIdentifier;

import java.util.HashMap;
import java.util.Map;

public class DSSProjectDeployerInfra {
    public DSSProjectDeployerInfraIdentifier dssProjectDeployerInfraIdentifier;
    public Map<String, Object> details = new HashMap<>();

    @Override
    public String toString() {
        return "DSSProjectDeployerInfra{" + dssProjectDeployerInfraIdentifier + "}";
    }
}
