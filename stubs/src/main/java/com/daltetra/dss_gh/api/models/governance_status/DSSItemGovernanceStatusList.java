// Stand-in for the node's sync API model: governance statuses in the order of the requested items.
package com.daltetra.dss_gh.api.models.governance_status;

import java.util.ArrayList;
import java.util.List;

public class DSSItemGovernanceStatusList {
    public List<DSSItemGovernanceStatus> dssItemGovernanceStatuses = new ArrayList<>();
}
