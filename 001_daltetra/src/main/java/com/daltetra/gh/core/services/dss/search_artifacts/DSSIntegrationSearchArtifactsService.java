/*
 * Looks up the governance artifacts that stand for DSS items and deployer items. Each lookup
 * builds a list of ArtifactFilter values from an identifier, one or more system blueprints and
 * optional field-value filters. It runs that list through
 * IArtifactsDataService.searchArtifactsStream over all artifact sources. Project-side results are
 * sorted into a DSSProjectArtifactsContainer by DSSIntegrationUtils, and each single-item lookup
 * then reads one slot of that container by the item's own key. Deployer searches go through a
 * separate mapper or return the raw artifacts.
 */
package com.daltetra.gh.core.services.dss.search_artifacts;

import com.daltetra.dss_gh.api.models.identifiers.DSSBundleIdentifier;
import com.daltetra.dss_gh.api.models.identifiers.DSSDatasetIdentifier;
import com.daltetra.dss_gh.api.models.identifiers.DSSItemIdentifier;
import com.daltetra.dss_gh.api.models.identifiers.DSSProjectIdentifier;
import com.daltetra.dss_gh.api.models.identifiers.DSSRetrievableKnowledgeIdentifier;
import com.daltetra.dss_gh.api.models.identifiers.DSSSavedModelIdentifier;
import com.daltetra.dss_gh.api.models.identifiers.DSSSavedModelVersionIdentifier;
import com.daltetra.gh.core.models.artifacts.Artifact;
import com.daltetra.gh.core.models.dss.DSSArtifactContainer;
import com.daltetra.gh.core.models.dss.DSSDeployerArtifactsContainer;
import com.daltetra.gh.core.models.dss.DSSProjectArtifactsContainer;
import com.daltetra.gh.core.models.enriched.EnrichedArtifact;
import com.daltetra.gh.core.models.search.ArtifactFilter;
import com.daltetra.gh.core.models.search.ArtifactSearchSourceConfig;
import com.daltetra.gh.core.services.artifacts.IArtifactsDataService;
import com.daltetra.gh.core.services.governance.config.IAutoGovernanceConfigurationDataService;
import com.daltetra.gh.core.services.system.SystemProvidedConstants;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DSSIntegrationSearchArtifactsService implements IDSSIntegrationSearchArtifactsService {
    
    @Autowired private IArtifactsDataService artifactsDataService;
    /**
     * In the code shown, this is used only by findDSSProjectArtifactsWithAutoGovernSettings, to
     * add effective configurations to an already built project container.
     */
    @Autowired private IAutoGovernanceConfigurationDataService autoGovernanceConfigurationDataService;

    
    /**
     * Finds DSS artifacts searching by the list of provided filters.
     */
    @Override
    public DSSProjectArtifactsContainer findDSSArtifacts(List<ArtifactFilter> filters) throws IOException {
        // The stream is opened in try-with-resources and fully collected into a list inside the
        // block, so the mapper never sees an open stream and the stream is closed even if mapping
        // throws.
        try (Stream<EnrichedArtifact> searchResults = this.artifactsDataService.searchArtifactsStream(ArtifactSearchSourceConfig.AllArtifactSearchSource.build(), filters, null, null)) {
            return DSSIntegrationUtils.mapSearchResultToDSSContainer(searchResults.collect(Collectors.toList()));
        }
    }

    @Override
    public Artifact findDSSProjectArtifact(DSSProjectIdentifier dssItemIdentifier) throws IOException {
        // Filters on the project identifier and the project blueprint only, with no extra field
        // filters, so the container's project slot is the only one this caller reads.
        List<ArtifactFilter> filters = DSSIntegrationArtifactsSearchQueryBuilder.buildFilters(
            dssItemIdentifier,
            Collections.singletonList(SystemProvidedConstants.DALTETRA_PROJECT),
            Collections.emptyList());
        DSSProjectArtifactsContainer existingArtifacts = findDSSArtifacts(filters);
        // When nothing matched, getDSSProject() is null and this returns null rather than
        // throwing, so callers must null-check the result.
        return Optional.ofNullable(existingArtifacts.getDSSProject()).map(DSSArtifactContainer::getArtifact).orElse(null);
    }

    @Override
    public DSSProjectArtifactsContainer findDSSProjectArtifacts(DSSProjectIdentifier dssProjectIdentifier) throws IOException {
        // Passes every value of DALTETRA_PROJECT_ITEMS_SYSTEM_BLUEPRINT_BY_ID, so the project and
        // all its item kinds come back from a single search and fill every slot of the container.
        List<ArtifactFilter> filters = DSSIntegrationArtifactsSearchQueryBuilder.buildFilters(
            dssProjectIdentifier,
            Lists.newArrayList(SystemProvidedConstants.DALTETRA_PROJECT_ITEMS_SYSTEM_BLUEPRINT_BY_ID.values()),
            Collections.emptyList());

        return findDSSArtifacts(filters);
    }

    @Override
    public DSSProjectArtifactsContainer findDSSProjectArtifactsWithAutoGovernSettings(DSSProjectIdentifier dssProjectIdentifier) throws IOException {
        // Same search as findDSSProjectArtifacts, then each item gets its effective auto-governance configuration.
        return autoGovernanceConfigurationDataService.fillArtifactContainerWithEffectiveAutoGovernConfigurations(findDSSProjectArtifacts(dssProjectIdentifier));
    }

    @Override
    public DSSDeployerArtifactsContainer findDSSDeployerArtifacts(String nodeId) throws IOException {
        // Uses the buildFilters overload that takes a plain node id string together with the
        // deployer blueprints.
        List<ArtifactFilter> filters = DSSIntegrationArtifactsSearchQueryBuilder.buildFilters(
            nodeId,
            Lists.newArrayList(SystemProvidedConstants.DEPLOYER_ITEMS_SYSTEM_BLUEPRINT_BY_ID.values()),
            Collections.emptyList());
        // Runs the same search as findDSSArtifacts, but the results are sorted by the deployer
        // mapper, which only knows deployer blueprints.
        try (Stream<EnrichedArtifact> searchResults = this.artifactsDataService.searchArtifactsStream(ArtifactSearchSourceConfig.AllArtifactSearchSource.build(),
                filters, null, null)) {
            return DSSIntegrationUtils.mapDeployerSearchResultToContainer(searchResults.collect(Collectors.toList()));
        }
    }

    @Override
    public Artifact findDSSBundleArtifact(DSSBundleIdentifier dssItemIdentifier) throws IOException {
        // Besides the identifier and bundle blueprint, adds a field filter on bundle_id, so only
        // the requested bundle is searched for, not every bundle of the project.
        List<ArtifactFilter> filters = DSSIntegrationArtifactsSearchQueryBuilder.buildFilters(
            dssItemIdentifier, 
            Collections.singletonList(SystemProvidedConstants.DALTETRA_BUNDLE), 
            Collections.singletonList(DSSIntegrationArtifactsSearchQueryBuilder.buildFieldValueArtifactFilter("bundle_id", dssItemIdentifier.bundleId, false, false)));
        DSSProjectArtifactsContainer existingArtifacts = findDSSArtifacts(filters);
        // The bundles map is read with the same bundleId used in the filter; a missing key gives
        // null through the Optional chain.
        return Optional.ofNullable(existingArtifacts.getDSSBundles().get(dssItemIdentifier.bundleId)).map(DSSArtifactContainer::getArtifact).orElse(null);
    }

    @Override
    public Artifact findDSSDatasetArtifact(DSSDatasetIdentifier dssItemIdentifier) throws IOException {
        List<ArtifactFilter> filters = DSSIntegrationArtifactsSearchQueryBuilder.buildFilters(
            dssItemIdentifier, 
            Collections.singletonList(SystemProvidedConstants.DALTETRA_DATASET), 
            Collections.singletonList(DSSIntegrationArtifactsSearchQueryBuilder.buildFieldValueArtifactFilter("dataset_name", dssItemIdentifier.datasetName, false, false)));
        DSSProjectArtifactsContainer existingArtifacts = findDSSArtifacts(filters);
        return Optional.ofNullable(existingArtifacts.getDSSDatasets().get(dssItemIdentifier.datasetName)).map(DSSArtifactContainer::getArtifact).orElse(null);
    }
    
    @Override
    public Artifact findDSSSavedModelArtifact(DSSSavedModelIdentifier dssItemIdentifier) throws IOException {
        List<ArtifactFilter> filters = DSSIntegrationArtifactsSearchQueryBuilder.buildFilters(
            dssItemIdentifier, 
            Collections.singletonList(SystemProvidedConstants.DALTETRA_SAVED_MODEL), 
            Collections.singletonList(DSSIntegrationArtifactsSearchQueryBuilder.buildFieldValueArtifactFilter("saved_model_id", dssItemIdentifier.savedModelId, false, false)));
        DSSProjectArtifactsContainer existingArtifacts = findDSSArtifacts(filters);
        return Optional.ofNullable(existingArtifacts.getDSSSavedModels().get(dssItemIdentifier.savedModelId)).map(DSSArtifactContainer::getArtifact).orElse(null);
    }
    
    @Override
    public Artifact findDSSRetrievableKnowledgeArtifact(DSSRetrievableKnowledgeIdentifier dssItemIdentifier) throws IOException {
        List<ArtifactFilter> filters = DSSIntegrationArtifactsSearchQueryBuilder.buildFilters(
            dssItemIdentifier, 
            Collections.singletonList(SystemProvidedConstants.DALTETRA_RETRIEVABLE_KNOWLEDGE), 
            Collections.singletonList(DSSIntegrationArtifactsSearchQueryBuilder.buildFieldValueArtifactFilter("retrievable_knowledge_id", dssItemIdentifier.retrievableKnowledgeId, false, false)));
        DSSProjectArtifactsContainer existingArtifacts = findDSSArtifacts(filters);
        return Optional.ofNullable(existingArtifacts.getDSSRetrievableKnowledges().get(dssItemIdentifier.retrievableKnowledgeId)).map(DSSArtifactContainer::getArtifact).orElse(null);
    }
    
    @Override
    public Artifact findDSSSavedModelVersionArtifact(DSSSavedModelVersionIdentifier dssItemIdentifier) throws IOException {
        // Sends two field filters, saved_model_id and full_model_version_id, both from the
        // identifier.
        List<ArtifactFilter> filters = DSSIntegrationArtifactsSearchQueryBuilder.buildFilters(
            dssItemIdentifier,
            Collections.singletonList(SystemProvidedConstants.DALTETRA_SAVED_MODEL_VERSION),
            Lists.newArrayList(
                DSSIntegrationArtifactsSearchQueryBuilder.buildFieldValueArtifactFilter("saved_model_id", dssItemIdentifier.savedModelId, false, false),
                DSSIntegrationArtifactsSearchQueryBuilder.buildFieldValueArtifactFilter("full_model_version_id", dssItemIdentifier.fullModelVersionId, false, false)));
        DSSProjectArtifactsContainer existingArtifacts = findDSSArtifacts(filters);
        // The versions map is read by fullModelVersionId, not by savedModelId, because only the
        // full version id is looked up in that slot.
        return Optional.ofNullable(existingArtifacts.getDSSSavedModelVersions().get(dssItemIdentifier.fullModelVersionId)).map(DSSArtifactContainer::getArtifact).orElse(null);
    }

    @Override
    public DSSProjectArtifactsContainer findDSSItemWithSubItems(DSSItemIdentifier dssItemIdentifier) throws IOException {
        List<ArtifactFilter> filters = buildDSSItemFiltersForItemAndSubItems(dssItemIdentifier);
        return findDSSArtifacts(filters);
    }

    /**
     * The identifier's accept dispatches to the builder's method for its concrete type, and that
     * method fills artifactFilters. A new builder is created on every call, so filters never carry
     * over between searches.
     */
    private List<ArtifactFilter> buildDSSItemFiltersForItemAndSubItems(DSSItemIdentifier dssItemIdentifier) {
        DSSIntegrationArtifactsSearchQueryBuilder.ProjectItemAndSubItemsQueryBuilder projectItemAndSubItemsQueryBuilder = new DSSIntegrationArtifactsSearchQueryBuilder.ProjectItemAndSubItemsQueryBuilder();
        dssItemIdentifier.accept(projectItemAndSubItemsQueryBuilder);
        return projectItemAndSubItemsQueryBuilder.artifactFilters;
    }

    @Override
    public List<Artifact> findDeployerItemArtifacts(DSSItemIdentifier dssDeployerIdentifier) throws IOException {
        List<ArtifactFilter> filters = buildDeployerItemQuery(dssDeployerIdentifier);
        try (Stream<EnrichedArtifact> searchResults = this.artifactsDataService.searchArtifactsStream(ArtifactSearchSourceConfig.AllArtifactSearchSource.build(),
                filters, null, null)) {
			// Only the artifact part of each enriched result is kept; the blueprint and other
			// enrichment are dropped.
			return searchResults.map(enrichedArtifact -> enrichedArtifact.artifact).collect(Collectors.toList());
		}
    }

    @Override
    public List<String> findRelatedProjectsApplicationInstanceArtifactIds(List<String> projectApplicationTemplateArtifactIds) throws IOException {
        // Returning early avoids sending an Or filter with no children to the search.
        if (projectApplicationTemplateArtifactIds.isEmpty()) {
            // Nothing to search
            return Collections.emptyList();
        }

        // Multiple filters to search reverse relationship between Projects and Project Application templates/project
        ArtifactFilter.OrArtifactFilter multipleProjects = new ArtifactFilter.OrArtifactFilter();
        // Builds one field-value filter on project_application_template per template id. Unlike
        // the item lookups, the last flag is passed as true.
        multipleProjects.artifactFilters.addAll(projectApplicationTemplateArtifactIds.stream().map(
                id -> DSSIntegrationArtifactsSearchQueryBuilder.buildFieldValueArtifactFilter("project_application_template", id, false, true)
        ).toList());

        // For example, ids [a, b] give three filters: the project blueprint, Or(template = a,
        // template = b), and archived = false.
        List<ArtifactFilter> filters = Lists.newArrayList(
                DSSIntegrationArtifactsSearchQueryBuilder.buildBlueprintFilter(SystemProvidedConstants.DALTETRA_PROJECT), // Only projects
                multipleProjects,
                // Search among only non-archived artifacts
                ArtifactFilter.ArchivedStatusArtifactFilter.build(false)
        );

        try (Stream<EnrichedArtifact> searchResults = this.artifactsDataService.searchArtifactsStream(ArtifactSearchSourceConfig.AllArtifactSearchSource.build(),
                filters, null, null)) {
            // Only the artifact ids are returned, in stream order.
            return searchResults.map(enrichedArtifact -> enrichedArtifact.artifact.id).collect(Collectors.toList());
        }
    }
    
    /**
     * Uses the same visitor approach as buildDSSItemFiltersForItemAndSubItems, but with the
     * deployer query builder.
     */
    private List<ArtifactFilter> buildDeployerItemQuery(DSSItemIdentifier dssDeployerIdentifier) {
        DSSIntegrationArtifactsSearchQueryBuilder.DeployerItemQueryBuilder deployerItemQueryBuilder = new DSSIntegrationArtifactsSearchQueryBuilder.DeployerItemQueryBuilder();
        dssDeployerIdentifier.accept(deployerItemQueryBuilder);
        return deployerItemQueryBuilder.artifactFilters;
    }
    
}
