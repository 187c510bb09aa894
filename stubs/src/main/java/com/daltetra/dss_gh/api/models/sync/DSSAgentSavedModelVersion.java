// Stand-in for the node's sync API model: a saved model version of kind "agent".
package com.daltetra.dss_gh.api.models.sync;

public class DSSAgentSavedModelVersion extends DSSSavedModelVersion {
    public static final String TYPE = "agent";

    @Override
    public void accept(IDSSSavedModelVersionVisitor visitor) {
        visitor.visit(this);
    }
}
