// Stand-in for the node's sync API model: what a node learns when it checks its credentials.
package com.daltetra.dss_gh.api.models;

public class GovernInstanceStatus {
    public boolean isAdmin;
}
