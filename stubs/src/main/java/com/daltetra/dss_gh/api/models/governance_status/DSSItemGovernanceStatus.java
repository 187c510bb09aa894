// Stand-in for the node's sync API model: governance status of one requested item.
package com.daltetra.dss_gh.api.models.governance_status;

import com.daltetra.dss_gh.api.models.identifiers.DSSItemIdentifier;

public class DSSItemGovernanceStatus {
    public DSSItemIdentifier dssItemIdentifier;
    public GovernanceStatus governanceStatus;
}
