package com.daltetra.gh.core.services.dss.search_artifacts;

import com.daltetra.dss_gh.api.models.identifiers.DSSBundleIdentifier;
import com.daltetra.dss_gh.api.models.identifiers.DSSDatasetIdentifier;
import com.daltetra.dss_gh.api.models.identifiers.DSSItemIdentifier;
import com.daltetra.dss_gh.api.models.identifiers.DSSProjectIdentifier;
import com.daltetra.dss_gh.api.models.identifiers.DSSRetrievableKnowledgeIdentifier;
import com.daltetra.dss_gh.api.models.identifiers.DSSSavedModelIdentifier;
import com.daltetra.dss_gh.api.models.identifiers.DSSSavedModelVersionIdentifier;
import com.daltetra.gh.core.models.artifacts.Artifact;
import com.daltetra.gh.core.models.dss.DSSDeployerArtifactsContainer;
import com.daltetra.gh.core.models.dss.DSSProjectArtifactsContainer;
import com.daltetra.gh.core.models.search.ArtifactFilter;

import java.io.IOException;
import java.util.List;

/**
 * Lookups of DSS-sourced artifacts in the governance artifact store; single-item finders return
 * null when nothing matches.
 */
public interface IDSSIntegrationSearchArtifactsService {

    /**
     * Finds DSS artifacts searching by the list of provided filters.
     */
    public DSSProjectArtifactsContainer findDSSArtifacts(List<ArtifactFilter> filters) throws IOException;
    
    /**
     * Returns the project artifact for the identifier, or null if none exists.
     */
    public Artifact findDSSProjectArtifact(DSSProjectIdentifier dssItemIdentifier) throws IOException;
    
    /**
     * Returns the project and all its items in one container.
     */
    public DSSProjectArtifactsContainer findDSSProjectArtifacts(DSSProjectIdentifier dssProjectIdentifier) throws IOException;
    
    public Artifact findDSSBundleArtifact(DSSBundleIdentifier dssItemIdentifier) throws IOException;
    
    public Artifact findDSSDatasetArtifact(DSSDatasetIdentifier dssItemIdentifier) throws IOException;
    
    public Artifact findDSSSavedModelArtifact(DSSSavedModelIdentifier dssItemIdentifier) throws IOException;
    
    public Artifact findDSSRetrievableKnowledgeArtifact(DSSRetrievableKnowledgeIdentifier dssItemIdentifier) throws IOException;
    
    public Artifact findDSSSavedModelVersionArtifact(DSSSavedModelVersionIdentifier dssItemIdentifier) throws IOException;
    
    /**
     * Returns the item named by the identifier together with its sub-items, with the filters
     * chosen by the identifier's concrete type.
     */
    public DSSProjectArtifactsContainer findDSSItemWithSubItems(DSSItemIdentifier dssItemIdentifier) throws IOException;
    
    /**
     * Returns the deployer infrastructures and deployments found for the given id, sorted into a
     * deployer container.
     */
    public DSSDeployerArtifactsContainer findDSSDeployerArtifacts(String dssDeployerInfraId) throws IOException;
    
    /**
     * Returns matching deployer artifacts as a flat list with no blueprint sorting.
     */
    public List<Artifact> findDeployerItemArtifacts(DSSItemIdentifier dssDeployerIdentifier) throws IOException;

    /**
     * Searches for project artifacts that related (reverse relationship) to given "project application" template artifacts.
     * Ignores the archived projects.
     * Return empty list when list of Template artifact ids is empty.
     * @param projectApplicationTemplateArtifactIds List of "Project Application" project template artifact ids.
     * @return List of artifact ids (gh-artifact) of the project that are (reverse) related to given project application artifact ids.
     * @throws IOException
     */
    public List<String> findRelatedProjectsApplicationInstanceArtifactIds(List<String> projectApplicationTemplateArtifactIds) throws IOException;

}
