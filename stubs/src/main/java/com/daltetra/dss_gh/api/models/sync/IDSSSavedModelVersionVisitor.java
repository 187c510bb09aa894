// Stand-in for the node's sync API model: visitor over the saved model version kinds.
package com.daltetra.dss_gh.api.models.sync;

public interface IDSSSavedModelVersionVisitor {
    void visit(DSSPredictionSavedModelVersion dssPredictionSavedModelVersion);
    void visit(DSSClusteringSavedModelVersion dssClusteringSavedModelVersion);
    void visit(DSSFineTuningSavedModelVersion dssFineTuningSavedModelVersion);
    void visit(DSSAgentSavedModelVersion dssAgentSavedModelVersion);
    void visit(DSSAugmentedSavedModelVersion dssAugmentedSavedModelVersion);
}
