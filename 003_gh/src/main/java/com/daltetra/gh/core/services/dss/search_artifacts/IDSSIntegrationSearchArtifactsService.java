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
 * Looks up Govern artifacts that mirror DSS items. All lookups may fail with IOException.
 */
public interface IDSSIntegrationSearchArtifactsService {

    /**
     * Returns matches for the given filters, sorted into one project container.
     */
    DSSProjectArtifactsContainer findDSSArtifacts(List<ArtifactFilter> artifactsFilters) throws IOException;

    /**
     * Returns the artifact that stands for the given DSS project.
     */
    Artifact findDSSProjectArtifact(DSSProjectIdentifier projectIdentifier) throws IOException;

    /**
     * List all artifacts matching the given project: project, bundles, datasets, models
     */
    DSSProjectArtifactsContainer findDSSProjectArtifacts(DSSProjectIdentifier projectIdentifier) throws IOException;

    /**
     * List DSS artifacts matching the given project, bundles, datasets and model. While, fetching related artifacts it checks
     * automatic govern settings.
     */
    DSSProjectArtifactsContainer findDSSProjectArtifactsWithAutoGovernSettings(DSSProjectIdentifier projectIdentifier) throws IOException;

    Artifact findDSSBundleArtifact(DSSBundleIdentifier bundleIdentifier) throws IOException;

    Artifact findDSSDatasetArtifact(DSSDatasetIdentifier datasetIdentifier) throws IOException;

    Artifact findDSSSavedModelArtifact(DSSSavedModelIdentifier modelIdentifier) throws IOException;

    Artifact findDSSRetrievableKnowledgeArtifact(DSSRetrievableKnowledgeIdentifier dssRetrievableKnowledgeIdentifier) throws IOException;

    Artifact findDSSSavedModelVersionArtifact(DSSSavedModelVersionIdentifier modelVersionIdentifier) throws IOException;

    /**
     * Returns the artifact for the given item together with the artifacts of the items below it,
     * in a project container.
     */
    DSSProjectArtifactsContainer findDSSItemWithSubItems(DSSItemIdentifier dssItemIdentifier) throws IOException;

    /**
     * Builds the deployer container for the deployer node with the given id.
     */
    DSSDeployerArtifactsContainer findDSSDeployerArtifacts(String nodeId) throws IOException;

    /**
     * Returns the deployer-side artifacts linked to the given DSS item.
     */
    List<Artifact> findDeployerItemArtifacts(DSSItemIdentifier dssItemIdentifier) throws IOException;

    /**
     * Returns the artifact ids of the application instance projects related to the given project
     * application template artifact ids.
     */
    List<String> findRelatedProjectsApplicationInstanceArtifactIds(List<String> projectApplicationTemplateArtifactIds) throws IOException;

}
