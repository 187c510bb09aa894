/*
 * Identifier visitor that accepts only deployer identifiers. The four deployer infra and
 * deployment identifier visits have empty bodies and return normally. The six project-side
 * identifiers (project, dataset, bundle, saved model, saved model version, retrievable knowledge)
 * are each passed to ValidationUtils.throwIllegalArgumentExceptionForDeployerIdentifier. The class
 * keeps no state, so one instance can check any number of identifiers.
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
 * Because this implements IDSSItemIdentifierVisitor, each identifier type added to that interface
 * must get its own visit here, and that visit decides whether the type is allowed.
 */
public class DSSDeployerItemIdentifierValidator implements IDSSItemIdentifierVisitor {
    @Override
    public void visit(DSSProjectIdentifier dssProjectIdentifier) {
        // Every rejected type goes through the same helper, so the error for a non-deployer
        // identifier is built in one place and receives the offending identifier.
        ValidationUtils.throwIllegalArgumentExceptionForDeployerIdentifier(dssProjectIdentifier);
    }
    @Override
    public void visit(DSSDatasetIdentifier dssDatasetIdentifier) {
        ValidationUtils.throwIllegalArgumentExceptionForDeployerIdentifier(dssDatasetIdentifier);
    }
    @Override
    public void visit(DSSBundleIdentifier dssBundleIdentifier) {
        ValidationUtils.throwIllegalArgumentExceptionForDeployerIdentifier(dssBundleIdentifier);
    }
    @Override
    public void visit(DSSSavedModelIdentifier dssSavedModelIdentifier) {
        ValidationUtils.throwIllegalArgumentExceptionForDeployerIdentifier(dssSavedModelIdentifier);
    }
    @Override
    public void visit(DSSRetrievableKnowledgeIdentifier dssRetrievableKnowledgeIdentifier) {
        ValidationUtils.throwIllegalArgumentExceptionForDeployerIdentifier(dssRetrievableKnowledgeIdentifier);
    }
    @Override
    public void visit(DSSSavedModelVersionIdentifier dssSavedModelVersionIdentifier) {
        ValidationUtils.throwIllegalArgumentExceptionForDeployerIdentifier(dssSavedModelVersionIdentifier);
    }
    /**
     * An empty body is the acceptance path: the visit returns and validation of this identifier is
     * done.
     */
    @Override
    public void visit(DSSAPIDeployerInfraIdentifier dssAPIDeployerInfraIdentifier) {
        // OK
    }
    @Override
    public void visit(DSSAPIDeployerDeploymentIdentifier dssAPIDeployerDeploymentIdentifier) {
        // OK
    }

    @Override
    public void visit(DSSProjectDeployerInfraIdentifier dssProjectDeployerInfraIdentifier) {
        // OK
    }

    @Override
    public void visit(DSSProjectDeployerDeploymentIdentifier dssProjectDeployerDeploymentIdentifier) {
        // OK
    }
}
