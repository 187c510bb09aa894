package com.daltetra.gh.core.services.dss.govern;

import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.gh.core.models.dss.DaltetraDeploymentSourceObjects;
import com.daltetra.gh.core.models.dss.DaltetraSourceObjects;
import com.daltetra.gh.core.models.ui.UIArtifact;

import java.io.IOException;
import java.util.List;

/**
 * Services linking Govern artifacts with the Daltetra projects, items and deployments they relate
 * to.
 */
public interface IDSSIntegrationService {

    /**
     * Marks the artifact archived and clears its links to other Govern artifacts.
     */
    void archiveGovernArtifact(final String governArtifact) throws IOException;

    List<UIArtifact> listRelatedProjects(AuthCtx authCtx, String artifactId) throws IOException, DKUSecurityException;

    /**
     * Accepts a Govern deployable or a Daltetra deployable artifact id.
     */
    DaltetraDeploymentSourceObjects getDaltetraDeploymentSources(AuthCtx authCtx, String artifactId) throws DKUSecurityException, IOException;

    DaltetraSourceObjects getDaltetraSources(AuthCtx authCtx, String artifactId) throws IOException, DKUSecurityException;
}
