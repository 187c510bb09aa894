// Stand-in for the node's sync API model: a saved model version of kind "augmented".
package com.daltetra.dss_gh.api.models.sync;

public class DSSAugmentedSavedModelVersion extends DSSSavedModelVersion {
    public static final String TYPE = "augmented";

    @Override
    public void accept(IDSSSavedModelVersionVisitor visitor) {
        visitor.visit(this);
    }
}
