// Stand-in for the node's sync API model: visitor over the concrete DSS item identifier kinds.
package com.daltetra.dss_gh.api.visitors;

import com.daltetra.dss_gh.api.models.identifiers.DSSAPIDeployerDeploymentIdentifier;
import com.daltetra.dss_gh.api.models.identifiers.DSSAPIDeployerInfraIdentifier;
import com.daltetra.dss_gh.api.models.identifiers.DSSBundleIdentifier;
import com.daltetra.dss_gh.api.models.identifiers.DSSDatasetIdentifier;
import com.daltetra.dss_gh.api.models.identifiers.DSSProjectDeployerDeploymentIdentifier;
import com.daltetra.dss_gh.api.models.identifiers.DSSProjectDeployerInfraIdentifier;
import com.daltetra.dss_gh.api.models.identifiers.DSSProjectIdentifier;
import com.daltetra.dss_gh.api.models.identifiers.DSSRetrievableKnowledgeIdentifier;
import com.daltetra.dss_gh.api.models.identifiers.DSSSavedModelIdentifier;
import com.daltetra.dss_gh.api.models.identifiers.DSSSavedModelVersionIdentifier;

public interface IDSSItemIdentifierVisitor {
    void visit(DSSProjectIdentifier dssProjectIdentifier);
    void visit(DSSDatasetIdentifier dssDatasetIdentifier);
    void visit(DSSBundleIdentifier dssBundleIdentifier);
    void visit(DSSSavedModelIdentifier dssSavedModelIdentifier);
    void visit(DSSRetrievableKnowledgeIdentifier dssRetrievableKnowledgeIdentifier);
    void visit(DSSSavedModelVersionIdentifier dssSavedModelVersionIdentifier);
    void visit(DSSAPIDeployerInfraIdentifier dssAPIDeployerInfraIdentifier);
    void visit(DSSAPIDeployerDeploymentIdentifier dssAPIDeployerDeploymentIdentifier);
    void visit(DSSProjectDeployerInfraIdentifier dssProjectDeployerInfraIdentifier);
    void visit(DSSProjectDeployerDeploymentIdentifier dssProjectDeployerDeploymentIdentifier);
}
