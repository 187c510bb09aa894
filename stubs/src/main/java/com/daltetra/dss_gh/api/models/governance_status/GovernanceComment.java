// Stand-in for the node's sync API model: a reviewer comment returned with a governance status.
package com.daltetra.dss_gh.api.models.governance_status;

public class GovernanceComment {
    public String comment;
    public String statusDate;
    public String user;
}
