// Stand-in for the node's sync API model: a deployment of the API deployer with the model versions it serves.
package com.daltetra.dss_gh.api.models.sync;

import com.daltetra.dss_gh.api.models.identifiers.DSSAPIDeployerDeploymentIdentifier;
import com.daltetra.dss_gh.api.models.identifiers.DSSAPIDeployerInfraIdentifier;
import com.daltetra.dss_gh.api.models.identifiers.DSSSavedModelVersionIdentifier;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DSSAPIDeployerDeployment {
    public DSSAPIDeployerDeploymentIdentifier dssAPIDeployerDeploymentIdentifier;
    public DSSAPIDeployerInfraIdentifier dssAPIDeployerInfraIdentifier;
    public List<DSSSavedModelVersionIdentifier> savedModelVersionIdentifiers = new ArrayList<>();
    public Map<String, Object> details = new HashMap<>();

    @Override
    public String toString() {
        return "DSSAPIDeployerDeployment{" + dssAPIDeployerDeploymentIdentifier + ", " + dssAPIDeployerInfraIdentifier + "}";
    }
}
