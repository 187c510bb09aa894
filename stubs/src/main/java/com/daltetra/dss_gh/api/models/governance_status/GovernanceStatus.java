// Stand-in for the node's sync API model: sync and governance state of one item.
package com.daltetra.dss_gh.api.models.governance_status;

import java.util.ArrayList;
import java.util.List;

public class GovernanceStatus {
    public boolean synced;
    public boolean governed;
    public String governArtifactId;
    public String governArtifactName;
    public ValidationStatus validationStatus;
    public ProductionStatus productionStatus;
    public List<GovernanceComment> governanceComments = new ArrayList<>();
}
