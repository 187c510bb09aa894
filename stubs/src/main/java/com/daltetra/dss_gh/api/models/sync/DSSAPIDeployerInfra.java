// Stand-in for the node's sync API model: an infrastructure of the api deployer.
package com.daltetra.dss_gh.api.models.sync;

import com.daltetra.dss_gh.api.models.identifiers.DSSAPIDeployerInfraIdentifier;

import java.util.HashMap;
import java.util.Map;

public class DSSAPIDeployerInfra {
    public DSSAPIDeployerInfraIdentifier dssAPIDeployerInfraIdentifier;
    public Map<String, Object> details = new HashMap<>();

    @Override
    public String toString() {
        return "DSSAPIDeployerInfra{" + dssAPIDeployerInfraIdentifier + "}";
    }
}
