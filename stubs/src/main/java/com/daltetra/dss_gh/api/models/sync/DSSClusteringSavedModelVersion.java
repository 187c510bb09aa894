// Stand-in for the node's sync API model: a saved model version of kind "clustering".
package com.daltetra.dss_gh.api.models.sync;

public class DSSClusteringSavedModelVersion extends DSSSavedModelVersion {
    public static final String TYPE = "clustering";

    @Override
    public void accept(IDSSSavedModelVersionVisitor visitor) {
        visitor.visit(this);
    }
}
