/*
 * Identifier visitor that mirrors the deployer validator. It accepts project-side identifiers
 * (project, dataset, bundle, saved model, saved model version, retrievable knowledge) by returning
 * without action. It passes the four API and project deployer infra and deployment identifiers to
 * ValidationUtils.throwIllegalArgumentExceptionForProjectIdentifier. It holds no state, so an
 * instance can be reused.
 */
package com.daltetra.gh.core.services.validation.validators;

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
import com.daltetra.dss_gh.api.visitors.IDSSItemIdentifierVisitor;
import com.daltetra.gh.core.services.validation.utils.ValidationUtils;

/**
 * Each visit here has the reverse outcome of the same visit in DSSDeployerItemIdentifierValidator,
 * so a new identifier type normally needs a matching decision in both classes.
 */
public class DSSProjectItemIdentifierValidator implements IDSSItemIdentifierVisitor {
    @Override
    public void visit(DSSProjectIdentifier dssProjectIdentifier) {
        // OK
    }
    @Override
    public void visit(DSSDatasetIdentifier dssDatasetIdentifier) {
        // OK
    }
    @Override
    public void visit(DSSBundleIdentifier dssBundleIdentifier) {
        // OK
    }
    @Override
    public void visit(DSSSavedModelIdentifier dssSavedModelIdentifier) {
        // OK
    }
    @Override
    public void visit(DSSRetrievableKnowledgeIdentifier dssRetrievableKnowledgeIdentifier) {
        // OK
    }
    @Override
    public void visit(DSSSavedModelVersionIdentifier dssSavedModelVersionIdentifier) {
        // OK
    }
    @Override
    public void visit(DSSAPIDeployerInfraIdentifier dssAPIDeployerInfraIdentifier) {
        // All four deployer identifier types go through this one helper with the identifier
        // itself, so the wording of the error is shared.
        ValidationUtils.throwIllegalArgumentExceptionForProjectIdentifier(dssAPIDeployerInfraIdentifier);
    }
    @Override
    public void visit(DSSAPIDeployerDeploymentIdentifier dssAPIDeployerDeploymentIdentifier) {
        ValidationUtils.throwIllegalArgumentExceptionForProjectIdentifier(dssAPIDeployerDeploymentIdentifier);
    }

    @Override
    public void visit(DSSProjectDeployerInfraIdentifier dssProjectDeployerInfraIdentifier) {
        ValidationUtils.throwIllegalArgumentExceptionForProjectIdentifier(dssProjectDeployerInfraIdentifier);
    }

    @Override
    public void visit(DSSProjectDeployerDeploymentIdentifier dssProjectDeployerDeploymentIdentifier) {
        ValidationUtils.throwIllegalArgumentExceptionForProjectIdentifier(dssProjectDeployerDeploymentIdentifier);
    }
}
