// Stand-in for the node's sync API model: a saved model version of kind "fine_tuning".
package com.daltetra.dss_gh.api.models.sync;

public class DSSFineTuningSavedModelVersion extends DSSSavedModelVersion {
    public static final String TYPE = "fine_tuning";

    @Override
    public void accept(IDSSSavedModelVersionVisitor visitor) {
        visitor.visit(this);
    }
}
