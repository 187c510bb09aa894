/*
 * Mirrors items sent from DSS into Govern artifacts: projects with their bundles, datasets, saved
 * models and saved model versions, and the deployer's infrastructures and deployments. Each public
 * entry point checks admin rights and maps the payload to artifact containers. It loads the
 * matching existing artifacts and asks the diff solver to split them into create, update,
 * up-to-date and delete groups. It then upserts each kind in parent-first order, because each
 * kind's link callback reads its parents from a stored-artifacts container that the earlier
 * upserts filled. Full sync (withDeletion true) also archives removed and duplicated artifacts and
 * clears old time series data before pushing new points; partial sync only creates and updates.
 */
package com.daltetra.gh.core.services.dss.sync;

import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dss_gh.api.models.identifiers.DSSItemIdentifier;
import com.daltetra.dss_gh.api.models.identifiers.DSSProjectIdentifier;
import com.daltetra.dss_gh.api.models.identifiers.DSSSavedModelVersionIdentifier;
import com.daltetra.dss_gh.api.models.metrics.DSSMetricDatapoint;
import com.daltetra.dss_gh.api.models.metrics.DSSSavedModelVersionEvaluationMetrics;
import com.daltetra.dss_gh.api.models.sync.DSSAPIDeployerDeployment;
import com.daltetra.dss_gh.api.models.sync.DSSDeployerItems;
import com.daltetra.dss_gh.api.models.sync.DSSProject;
import com.daltetra.dss_gh.api.models.sync.DSSProjectDeployerDeployment;
import com.daltetra.dss_gh.api.models.sync.DSSProjectList;
import com.daltetra.gh.core.models.artifacts.Artifact;
import com.daltetra.gh.core.models.dss.DSSArtifactContainer;
import com.daltetra.gh.core.models.dss.DSSDeployerArtifactsContainer;
import com.daltetra.gh.core.models.dss.DSSProjectArtifactsContainer;
import com.daltetra.gh.core.models.enriched.EnrichedArtifact;
import com.daltetra.gh.core.models.enriched.EnrichedBlueprintVersion;
import com.daltetra.gh.core.models.fields.FieldType;
import com.daltetra.gh.core.models.search.ArtifactFilter;
import com.daltetra.gh.core.models.search.ArtifactSearchSourceConfig;
import com.daltetra.gh.core.models.system.SystemProvidedEnrichedBlueprint;
import com.daltetra.gh.core.models.time_series.TimeSeriesDatapoint;
import com.daltetra.gh.core.services.artifacts.IArtifactsDataService;
import com.daltetra.gh.core.services.blueprints.IBlueprintsDataService;
import com.daltetra.gh.core.services.dss.govern.IDSSIntegrationService;
import com.daltetra.gh.core.services.dss.search_artifacts.DSSIntegrationArtifactsSearchQueryBuilder;
import com.daltetra.gh.core.services.dss.search_artifacts.IDSSIntegrationSearchArtifactsService;
import com.daltetra.gh.core.services.system.ISystemArtifactService;
import com.daltetra.gh.core.services.system.ISystemProvidedBlueprintVersionsCacheService;
import com.daltetra.gh.core.services.system.SystemProvidedConstants;
import com.daltetra.gh.core.services.time_series.ITimeSeriesDataService;
import com.daltetra.gh.core.services.utils.GHWriteTransaction;
import com.daltetra.gh.core.services.validation.errors.ValidationException;
import com.daltetra.gh.core.utils.FunctionUtils;
import com.daltetra.gh.security.IPermissionsService;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.SetUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Keeps no per-call state in fields: each sync builds its own stored-artifacts container, so only
 * the injected collaborators and the static logger are shared between calls.
 */
@Service
public class DSSIntegrationSyncService implements IDSSIntegrationSyncService {

    /**
     * Source of the artifacts already in Govern, looked up per project, deployer node, single DSS
     * item, deployer item or saved model version.
     */
    @Autowired
    private IDSSIntegrationSearchArtifactsService dssIntegrationSearchArtifactsService;

    /**
     * Creates and updates system artifacts; archiving also goes through its update-with-callback
     * form.
     */
    @Autowired
    private ISystemArtifactService systemArtifactService;

    /**
     * Used for the raw filter searches in this class; every result stream is opened in
     * try-with-resources so it is closed after collection.
     */
    @Autowired
    private IArtifactsDataService artifactsDataService;

    /**
     * Creates empty time series, clears or deletes them, and receives batched datapoint pushes.
     */
    @Autowired
    private ITimeSeriesDataService timeSeriesDataService;

    /**
     * Archives the artifact whose id was stored in a synced artifact's governed_by field.
     */
    @Autowired
    private IDSSIntegrationService dssIntegrationService;

    /**
     * Loads the default blueprint version whose TIME_SERIES fields decide which drift metrics a
     * saved model version can hold.
     */
    @Autowired
    private IBlueprintsDataService blueprintsDataService;

    /**
     * Turns a DSS project or deployer payload into containers keyed by DSS identifier, before any
     * comparison happens.
     */
    @Autowired
    private IDSSObjectsToArtifactMapperService dssObjectsToArtifactMapperService;

    /**
     * Compares existing and incoming containers and sorts each item into the create, update,
     * up-to-date or delete group.
     */
    @Autowired
    private IDSSArtifactsDiffSolverService dssArtifactsDiffSolverService;

    /**
     * Every public method calls checkAdmin first, so nothing is read or written for a caller
     * without admin rights.
     */
    @Autowired
    private IPermissionsService permissionsService;

    /**
     * Gives the cached default blueprint version used when stripping reference fields at archive
     * time.
     */
    @Autowired
    private ISystemProvidedBlueprintVersionsCacheService systemProvidedCacheService;

    /**
     * Archives every project artifact of the node that the diff solver reports as missing from the
     * DSS list, together with its sub-items. Projects present in both lists are left untouched; no
     * create or update happens here.
     */
    @Override
    @GHWriteTransaction
    public void projectListDeleteDiff(final AuthCtx authCtx, final DSSProjectList dssProjectList) throws IOException, UnauthorizedException {
        this.permissionsService.checkAdmin(authCtx);
        List<DSSProjectIdentifier> existingProjectsInDSS = dssProjectList.projects;
        // Reads the project identifiers of all project artifacts stored for the same node, so the
        // diff compares the DSS list against Govern for that node only.
        List<DSSProjectIdentifier> existingProjectsInGH = findAllProjectsIds(dssProjectList.nodeId);
        DSSArtifactsDiffSolverService.ProjectListDiffResult diffResult = this.dssArtifactsDiffSolverService.diffProjectList(existingProjectsInDSS, existingProjectsInGH);
        for (DSSProjectIdentifier dssProjectIdentifier : diffResult.projectsToDeleteInGH) {
            // Builds a fresh identifier that carries only the node id and project key, so
            // deleteDSSItem looks up the project with all of its sub-items.
            DSSProjectIdentifier deleteIdentifier = new DSSProjectIdentifier();
            deleteIdentifier.nodeId = dssProjectIdentifier.nodeId;
            deleteIdentifier.projectKey = dssProjectIdentifier.projectKey;
            deleteDSSItem(authCtx, deleteIdentifier);
        }
    }

    /**
     * Partial project sync: creates and updates artifacts but never archives removed items or
     * duplicates, and never clears existing time series data.
     */
    @Override
    @GHWriteTransaction
    public DSSProjectArtifactsContainer partialSync(final AuthCtx authCtx, final DSSProject dssProject) throws IOException, UnauthorizedException {
        this.permissionsService.checkAdmin(authCtx);
        return syncDSSProject(dssProject, false);
    }

    /**
     * Full project sync: the same flow as partialSync, but removed items and duplicates are
     * archived and existing metric time series are cleared before the new points are pushed.
     */
    @Override
    @GHWriteTransaction
    public DSSProjectArtifactsContainer fullSync(final AuthCtx authCtx, final DSSProject dssProject) throws IOException, UnauthorizedException {
        this.permissionsService.checkAdmin(authCtx);
        return syncDSSProject(dssProject, true);
    }

    /**
     * Full deployer sync with deletion; returns the container of stored infra and deployment
     * artifacts.
     */
    @Override
    @GHWriteTransaction
    public DSSDeployerArtifactsContainer deployerFullSync(final AuthCtx authCtx, final DSSDeployerItems dssDeployerItems) throws UnauthorizedException, IOException {
        this.permissionsService.checkAdmin(authCtx);
        return syncDSSDeployerItems(dssDeployerItems, true);
    }

    /**
     * Partial deployer sync without deletion; the stored container is built but not returned.
     */
    @Override
    @GHWriteTransaction
    public void deployerPartialSync(final AuthCtx authCtx, final DSSDeployerItems dssDeployerItems) throws UnauthorizedException, IOException {
        this.permissionsService.checkAdmin(authCtx);
        syncDSSDeployerItems(dssDeployerItems, false);
    }

    /**
     * Archives the item found for the identifier together with its sub-items, in the order used by
     * archiveArtifacts.
     */
    @Override
    @GHWriteTransaction
    public void deleteDSSItem(final AuthCtx authCtx, final DSSItemIdentifier dssItemIdentifier) throws IOException, UnauthorizedException {
        this.permissionsService.checkAdmin(authCtx);
        final DSSProjectArtifactsContainer existingArtifacts = this.dssIntegrationSearchArtifactsService.findDSSItemWithSubItems(dssItemIdentifier);
        archiveArtifacts(existingArtifacts);
    }

    /**
     * Archives each artifact matched to the deployer item, one at a time; no template references
     * are cleaned here.
     */
    @Override
    @GHWriteTransaction
    public void deleteDeployerItem(final AuthCtx authCtx, final DSSItemIdentifier deployerItemIdentifier) throws UnauthorizedException, IOException {
        this.permissionsService.checkAdmin(authCtx);
        final List<Artifact> artifacts = this.dssIntegrationSearchArtifactsService.findDeployerItemArtifacts(deployerItemIdentifier);
        for (Artifact artifact : artifacts) {
            archiveDSSArtifact(artifact.id);
        }
    }

    /**
     * Adds evaluation metrics to an existing saved model version without deleting anything; it
     * throws a ValidationException when no artifact matches the identifier.
     */
    @Override
    @GHWriteTransaction
    public void partialSync(final AuthCtx authCtx, final DSSSavedModelVersionEvaluationMetrics dssSavedModelVersionEvaluationMetrics) throws IOException, UnauthorizedException {
        this.permissionsService.checkAdmin(authCtx);

        final Artifact dssSavedModelVersionArtifact = this.dssIntegrationSearchArtifactsService.findDSSSavedModelVersionArtifact(dssSavedModelVersionEvaluationMetrics.dssSavedModelVersionIdentifier);
        if (dssSavedModelVersionArtifact == null) {
            throw new ValidationException("Can't find an artifact corresponding to the savedModelIdentifier " + dssSavedModelVersionEvaluationMetrics.dssSavedModelVersionIdentifier);
        }

        // Wraps the stored artifact together with the incoming metric points, so the two time
        // series helpers can read the points and write series ids into the artifact fields.
        DSSArtifactContainer.DSSSavedModelVersionArtifactContainer modelVersionContainer = DSSArtifactContainer.buildSavedModelVersion(dssSavedModelVersionArtifact, dssSavedModelVersionEvaluationMetrics.evaluationMetrics);
        boolean artifactChanged = syncTimeseries(modelVersionContainer, false); // could insert the drift metrics, so we need to update the artifact
        // The compound assignment evaluates the right side even when the drift sync already
        // returned true, so custom metrics are always synced; the flag ends up true if either
        // helper added a series id.
        artifactChanged |= syncCustomMetricsTimesSeries(modelVersionContainer, false);

        if (artifactChanged) { // if we updated the artifact with a new time series, then update the artifact
            // Only a newly created series id changes the artifact's fields; datapoint pushes alone
            // do not need an artifact update.
            this.systemArtifactService.updateSystemArtifact(dssSavedModelVersionArtifact);
        }
    }

    // Removes the reference to the given project template from the projects instantiated from it.
    private void removeTemplateReferenceFromRelatedProjects(String projectArtifactId) throws IOException {
        // The search takes a list of project ids; here it gets one. Each matching project instance
        // is then updated on its own, with project_application_template removed inside the update
        // callback.
        List <String> relatedProjectApplicationInstanceIds = this.dssIntegrationSearchArtifactsService.findRelatedProjectsApplicationInstanceArtifactIds(List.of(projectArtifactId));
        for (String id : relatedProjectApplicationInstanceIds) {
            this.systemArtifactService.updateSystemArtifact(id, artifact -> {
                artifact.fields.remove("project_application_template");
            });
        }
    }

    /**
     * Order of steps: map the request, load the existing artifacts, diff them, resolve the
     * template, then upsert kind by kind into storedArtifacts. Each kind's link callback reads the
     * parents stored by the earlier kinds, for example bundles read the project id that
     * upsertDSSProject stored.
     */
    private DSSProjectArtifactsContainer syncDSSProject(final DSSProject dssProject, boolean withDeletion) throws IOException {
        // Build an DSSArtifactContainer for every artifact from the request.
        final DSSProjectArtifactsContainer newArtifacts = this.dssObjectsToArtifactMapperService.mapDSSProjectItemsToArtifacts(dssProject);
        // Logs per-kind counts of the incoming items, before any comparison.
        generateLogOfSyncedObjects(newArtifacts, "elements sent to Sync");
        // Existing artifacts also carry duplicatedArtifacts, which are archived at the end of a
        // full sync.
        final DSSProjectArtifactsContainer existingArtifacts = this.dssIntegrationSearchArtifactsService.findDSSProjectArtifacts(dssProject.dssProjectIdentifier);
        generateLogOfSyncedObjects(existingArtifacts, "already existing elements found in Govern");
        final DSSArtifactsDiffSolverService.DiffResult<DSSProjectArtifactsContainer> result = this.dssArtifactsDiffSolverService.diffOldAndNewProjectItemsArtifacts(existingArtifacts, newArtifacts);
        // Resolved before the project upsert because the project's link callback writes this id
        // into project_application_template; a null result clears that field.
        final String applicationProjectTemplateArtifactId = findProjectTemplateArtifactIdOrNull(dssProject);
        // Collects the artifact as stored after create, update or up-to-date handling, keyed by
        // DSS identifier; it is both the parent lookup for later kinds and the return value.
        DSSProjectArtifactsContainer storedArtifacts = new DSSProjectArtifactsContainer();

        // important to place the upsert calls in the order below to guarantee the existence of links parent-children
        // due to some check considering the existence of the expected parent of each created/updated artifacts in the artifact's stored childs
        // if this order is change then it might throw Exception or miss some missing links in the disapprenced direction
        // they should be pushed with order: Projects > Bundles > Datasets > SavedModel > SavedModelVersions
        upsertDSSProject(result, storedArtifacts, linkProjectInstanceToProjectTemplate(applicationProjectTemplateArtifactId));
        // The suppliers defer each group lookup until upsertDSSObjects iterates it; the stored-map
        // supplier returns the bundles map of storedArtifacts, so the results are visible to later
        // callbacks.
        Map<ModificationType, List<String>> modifiedBundlesFromUpsert = upsertDSSObjects(
                () -> result.artifactsToCreate.getDSSBundles().values(),
                () -> result.artifactsToUpdate.getDSSBundles().values(),
                () -> result.artifactsUpToDate.getDSSBundles().values(),
                () -> result.artifactsToDelete.getDSSBundles().values(),
                storedArtifacts::getDSSBundles,
                linkBundleToParent(storedArtifacts),
                SystemProvidedConstants.DALTETRA_BUNDLE, this::archiveDSSArtifact,
                withDeletion
        );
        generateIdsLogOfModifiedObjects(modifiedBundlesFromUpsert, "Bundles");
        Map<ModificationType, List<String>> modifiedDatasetsFromUpsert = upsertDSSObjects(
                () -> result.artifactsToCreate.getDSSDatasets().values(),
                () -> result.artifactsToUpdate.getDSSDatasets().values(),
                () -> result.artifactsUpToDate.getDSSDatasets().values(),
                () -> result.artifactsToDelete.getDSSDatasets().values(),
                storedArtifacts::getDSSDatasets,
                linkDatasetToParent(storedArtifacts),
                SystemProvidedConstants.DALTETRA_DATASET, this::archiveDSSArtifact,
                withDeletion
        );
        generateIdsLogOfModifiedObjects(modifiedDatasetsFromUpsert, "Datasets");
        Map<ModificationType, List<String>> modifiedSavedModelsFromUpsert = upsertDSSObjects(
                () -> result.artifactsToCreate.getDSSSavedModels().values(),
                () -> result.artifactsToUpdate.getDSSSavedModels().values(),
                () -> result.artifactsUpToDate.getDSSSavedModels().values(),
                () -> result.artifactsToDelete.getDSSSavedModels().values(),
                storedArtifacts::getDSSSavedModels,
                linkSavedModelToParent(storedArtifacts),
                SystemProvidedConstants.DALTETRA_SAVED_MODEL, this::archiveDSSArtifact,
                withDeletion
        );
        generateIdsLogOfModifiedObjects(modifiedSavedModelsFromUpsert, "Saved models");
        // The saved model version callback also syncs time series, so series ids are written into
        // each version's fields before it is created or updated.
        Map<ModificationType, List<String>> modifiedSavedModelVersionsFromUpsert = upsertDSSObjects(
                () -> result.artifactsToCreate.getDSSSavedModelVersions().values(),
                () -> result.artifactsToUpdate.getDSSSavedModelVersions().values(),
                () -> result.artifactsUpToDate.getDSSSavedModelVersions().values(),
                () -> result.artifactsToDelete.getDSSSavedModelVersions().values(),
                storedArtifacts::getDSSSavedModelVersions,
                linkSavedModelVersionToParentAndFillTimeSeries(storedArtifacts, withDeletion),
                SystemProvidedConstants.DALTETRA_SAVED_MODEL_VERSION, this::archiveDSSArtifact,
                withDeletion
        );
        generateIdsLogOfModifiedObjects(modifiedSavedModelVersionsFromUpsert, "Saved model versions");

        // archive duplicates only on full sync
        if (withDeletion && CollectionUtils.isNotEmpty(existingArtifacts.duplicatedArtifacts)) {
            // Duplicates come from the existing artifacts, not from the diff, and are archived
            // after all upserts, so none of them is used as a parent while linking.
            for (DSSArtifactContainer duplicatedArtifact : existingArtifacts.duplicatedArtifacts) {
                this.archiveDSSArtifact(duplicatedArtifact.getArtifact().id);
            }
        }

        // Up-to-date artifacts are included as well, so callers get every artifact that matches
        // the request; deleted ones are not.
        return storedArtifacts;
    }

    /**
     * Accepts null and logs only "No " plus the description. Example: a project, 2 bundles, 3
     * datasets, 1 saved model and 2 versions log "9 elements sent to Sync: 1 project, 2 bundles, 3
     * datasets, 1 saved models, 2 saved model versions."
     */
    private void generateLogOfSyncedObjects(@Nullable DSSProjectArtifactsContainer result, String postCountDescription) {
        if (result == null) {
            logger.info("No " + postCountDescription);
            return;
        }
        // A container holds at most one project, so it counts as 0 or 1.
        int projectsCount = result.getDSSProject() != null ? 1 : 0;
        int bundlesCount = result.getDSSBundles().size();
        int datasetsCount = result.getDSSDatasets().size();
        int savedModelsCount = result.getDSSSavedModels().size();
        int savedModelVersionsCount = result.getDSSSavedModelVersions().size();
        int totalCount = projectsCount + bundlesCount + datasetsCount + savedModelsCount + savedModelVersionsCount;
        logger.infoV("%s %s: %s project, %s bundles, %s datasets, %s saved models, %s saved model versions.",
                totalCount, postCountDescription,
                projectsCount, bundlesCount, datasetsCount, savedModelsCount, savedModelVersionsCount
        );
    }

    /**
     * Builds one log line per non-empty modification type, in enum order CREATE, UPDATE, DELETE.
     * Example: CREATE [a1, a2] with the others empty gives "Sync on Bundles result by ID: " then a
     * line "CREATE: a1 ; a2"; if every list is empty, "None" is appended instead.
     */
    private void generateIdsLogOfModifiedObjects(Map<ModificationType, List<String>> modifiedObjectsFromUpsert, String blueprintName) {
        StringBuilder fullLogMessage = new StringBuilder();
        fullLogMessage.append("Sync on ");
        fullLogMessage.append(blueprintName);
        fullLogMessage.append(" result by ID: ");
        boolean noModificationYet = true;
        for (ModificationType modificationType : ModificationType.values()) {
            // upsertDSSObjects pre-fills every key, so in practice only the empty-list check
            // filters here; the containsKey check covers maps built elsewhere.
            if (modifiedObjectsFromUpsert.containsKey(modificationType) && !modifiedObjectsFromUpsert.get(modificationType).isEmpty()) {
                fullLogMessage.append("\n");
                fullLogMessage.append(modificationType.toString());
                fullLogMessage.append(": ");
                fullLogMessage.append(String.join(" ; ", modifiedObjectsFromUpsert.get(modificationType)));
                noModificationYet = false;
            }
        }
        if (noModificationYet) {
            fullLogMessage.append("None");
        }
        logger.info(fullLogMessage.toString());
    }

    /**
     * Follows the same flow as the project sync, for one deployer node. The bundle and saved model
     * version maps are resolved before any upsert. Infras are upserted before deployments because
     * the deployment callbacks throw when their infra is not yet in storedArtifacts. The per-kind
     * id maps returned by upsertDSSObjects are not logged here.
     */
    private DSSDeployerArtifactsContainer syncDSSDeployerItems(final DSSDeployerItems dssDeployerItems, boolean withDeletion) throws IOException {
        DSSDeployerArtifactsContainer newArtifacts = this.dssObjectsToArtifactMapperService.mapDSSDeployerItemsToArtifacts(dssDeployerItems);
        // Existing deployer artifacts are looked up by node id alone, so the diff covers
        // everything stored for that node.
        DSSDeployerArtifactsContainer existingArtifacts = this.dssIntegrationSearchArtifactsService.findDSSDeployerArtifacts(dssDeployerItems.nodeId);

        final DSSArtifactsDiffSolverService.DiffResult<DSSDeployerArtifactsContainer> result = this.dssArtifactsDiffSolverService.diffOldAndNewDeployerArtifacts(existingArtifacts, newArtifacts);
        // Deployment id to an optional bundle artifact id; it holds one entry per incoming project
        // deployment, an empty Optional when the bundle could not be resolved.
        final Map<String, Optional<String>> bundlesMap = getDeploymentsToBundleArtifactsIdsMap(dssDeployerItems.projectDeployments);
        // Deployment id to the saved model version artifact ids found for it; deployments with no
        // resolved version get no entry.
        final Map<String, Set<String>> smvMap = getDeploymentsToSavedModelVersionArtifactIds(dssDeployerItems.apiDeployments);

        DSSDeployerArtifactsContainer storedArtifacts = new DSSDeployerArtifactsContainer();
        // Infras have nothing to link, so doNothing returns false and up-to-date infras are never
        // rewritten.
        upsertDSSObjects(
                () -> result.artifactsToCreate.getAPIInfras().values(),
                () -> result.artifactsToUpdate.getAPIInfras().values(),
                () -> result.artifactsUpToDate.getAPIInfras().values(),
                () -> result.artifactsToDelete.getAPIInfras().values(),
                storedArtifacts::getAPIInfras, doNothing(),
                SystemProvidedConstants.API_DEPLOYER_INFRA, this::archiveDSSArtifact,
                withDeletion
        );
        upsertDSSObjects(
                () -> result.artifactsToCreate.getProjectInfras().values(),
                () -> result.artifactsToUpdate.getProjectInfras().values(),
                () -> result.artifactsUpToDate.getProjectInfras().values(),
                () -> result.artifactsToDelete.getProjectInfras().values(),
                storedArtifacts::getProjectInfras, doNothing(),
                SystemProvidedConstants.PROJECT_DEPLOYER_INFRA, this::archiveDSSArtifact,
                withDeletion
        );
        upsertDSSObjects(
                () -> result.artifactsToCreate.getAPIDeployments().values(),
                () -> result.artifactsToUpdate.getAPIDeployments().values(),
                () -> result.artifactsUpToDate.getAPIDeployments().values(),
                () -> result.artifactsToDelete.getAPIDeployments().values(),
                storedArtifacts::getAPIDeployments,
                linkAPIDeploymentToInfraAndSavedModelsVersions(storedArtifacts, smvMap),
                SystemProvidedConstants.API_DEPLOYER_DEPLOYMENT, this::archiveDSSArtifact,
                withDeletion
        );
        upsertDSSObjects(
                () -> result.artifactsToCreate.getProjectDeployments().values(),
                () -> result.artifactsToUpdate.getProjectDeployments().values(),
                () -> result.artifactsUpToDate.getProjectDeployments().values(),
                () -> result.artifactsToDelete.getProjectDeployments().values(),
                storedArtifacts::getProjectDeployments,
                linkProjectDeploymentToInfraAndBundle(storedArtifacts, bundlesMap),
                SystemProvidedConstants.PROJECT_DEPLOYER_DEPLOYMENT, this::archiveDSSArtifact,
                withDeletion
        );

        // As in the project sync, duplicates are archived only on full sync and only after all
        // upserts.
        if (withDeletion && CollectionUtils.isNotEmpty(existingArtifacts.duplicatedArtifacts)) {
            for (DSSArtifactContainer duplicatedArtifact : existingArtifacts.duplicatedArtifacts) {
                this.archiveDSSArtifact(duplicatedArtifact.getArtifact().id);
            }
        }

        return storedArtifacts;
    }

    /**
     * Shared upsert for one artifact kind. Creates, updates and up-to-date items all run
     * addRelativeLinks first, so links and time series ids are in the fields before anything is
     * stored. Each stored item is put into the supplied map under its identifier. Deletes run only
     * with withDeletion and are never stored. Returns the ids per modification type for logging;
     * up-to-date items are not listed.
     */
    private Map<ModificationType, List<String>> upsertDSSObjects(
            Supplier<Collection<? extends DSSArtifactContainer>> toCreateSupplier,
            Supplier<Collection<? extends DSSArtifactContainer>> toUpdateSupplier,
            Supplier<Collection<? extends DSSArtifactContainer>> toUpToDateSupplier,
            Supplier<Collection<? extends DSSArtifactContainer>> toDeleteSupplier,
            Supplier<Map> storedArtifactsSupplier,
            FunctionUtils.FunctionCanThrowsException<DSSArtifactContainer, Boolean, IOException> addRelativeLinks,
            SystemProvidedEnrichedBlueprint systemProvidedEnrichedBlueprint,
            FunctionUtils.ConsumerCanThrowsException<String, IOException> archiveArtifact,
            boolean withDeletion
    ) throws IOException {
        // Pre-filled with an empty list for each type, so the get(...).add calls below never meet
        // a missing key and the log helper sees every type.
        Map<ModificationType, List<String>> actionToIds = new EnumMap<>(ModificationType.class);
        for (ModificationType modificationType : ModificationType.values()) {
            actionToIds.put(modificationType, new ArrayList<>());
        }

        // The link callback's result is ignored for creations, since the artifact is written in
        // full anyway.
        for (DSSArtifactContainer toCreate : toCreateSupplier.get()) {
            // Create Artifact.
            addRelativeLinks.apply(toCreate);
            // The container is cloned with the artifact returned by the create call, so later
            // lookups and the logged id use the stored artifact rather than the request copy.
            final DSSArtifactContainer storedContainer = toCreate.cloneWith(
                    this.systemArtifactService.createSystemArtifactWithDefaultBPV(systemProvidedEnrichedBlueprint, toCreate.artifact).artifact
            );
            // Marks the stored container as newly created.
            storedContainer.isCreation = true;
            storedArtifactsSupplier.get().put(storedContainer.getIdentifier(), storedContainer);
            actionToIds.get(ModificationType.CREATE).add(storedContainer.artifact.id);
        }
        // Updated items are linked first as well, so any link or series id change goes out in the
        // same update call.
        for (DSSArtifactContainer toUpdate : toUpdateSupplier.get()) {
            // Update Artifact.
            addRelativeLinks.apply(toUpdate);
            // Same cloning as for creation, with the artifact returned by the update.
            final DSSArtifactContainer storedContainer = toUpdate.cloneWith(this.systemArtifactService.updateSystemArtifact(toUpdate.artifact).artifact);
            storedArtifactsSupplier.get().put(storedContainer.getIdentifier(), storedContainer);
            actionToIds.get(ModificationType.UPDATE).add(storedContainer.artifact.id);
        }
        // Up-to-date items cost no write unless linking changed a field. Example: a dataset whose
        // daltetra_project already equals the stored project id returns false and is stored as is.
        for (DSSArtifactContainer upToDate : toUpToDateSupplier.get()) {
            // Up To Date Artifact.
            boolean artifactModified = addRelativeLinks.apply(upToDate);
            // artifactModified will be true if links were modified when linking the different artifacts
            // we need to propagate those changes into GH through an update
            if (artifactModified) {
                // Rebinding the loop variable keeps the updated artifact for the put below.
                upToDate = upToDate.cloneWith(this.systemArtifactService.updateSystemArtifact(upToDate.artifact).artifact);
            }
            // Stored even when unchanged, so child kinds can still find this item as a parent.
            storedArtifactsSupplier.get().put(upToDate.getIdentifier(), upToDate);
        }
        // Partial syncs skip this block, so items missing from a partial payload stay untouched.
        if (withDeletion) {
            for (DSSArtifactContainer toDelete : toDeleteSupplier.get()) {
                // Delete Artifact.
                archiveArtifact.accept(toDelete.artifact.id);
                // Archived ids are logged under DELETE, although the artifact is archived rather
                // than removed.
                actionToIds.get(ModificationType.DELETE).add(toDelete.artifact.id);
            }
        }
        return actionToIds;
    }

    /**
     * Keys of the per-kind modification log; declaration order sets the line order in
     * generateIdsLogOfModifiedObjects.
     */
    private enum ModificationType {
        CREATE,
        UPDATE,
        DELETE
    }

    /**
     * Returns null for a blank template key or when no artifact matches. The search covers
     * non-archived project artifacts of the same node whose project_key equals the template key;
     * with several matches it warns and uses the first in stream order.
     */
    private String findProjectTemplateArtifactIdOrNull(DSSProject dssProject) throws IOException {
        // find the artifact corresponding to the template project
        if (StringUtils.isBlank(dssProject.templateProjectKey)) {
            return null;
        }
        // The node id comes from the synced project, so a template is only found on the same node.
        final List<com.daltetra.gh.core.models.search.ArtifactFilter> projectFilter = DSSIntegrationArtifactsSearchQueryBuilder.buildFilters(
                dssProject.dssProjectIdentifier.nodeId,
                Collections.singletonList(SystemProvidedConstants.DALTETRA_PROJECT),
                Lists.newArrayList(
                        DSSIntegrationArtifactsSearchQueryBuilder.buildFieldValueArtifactFilter("project_key", dssProject.templateProjectKey, false, false),
                        ArtifactFilter.ArchivedStatusArtifactFilter.build(false)
                )
        );
        List<String> resultArtifactIds;
        try (Stream<EnrichedArtifact> searchResults = this.artifactsDataService.searchArtifactsStream(
                ArtifactSearchSourceConfig.AllArtifactSearchSource.build(),
                projectFilter,
                null,
                null
        )) {
            // All matching ids are collected so the count can be checked before choosing one.
            resultArtifactIds = searchResults.map((enrichedArtifact) -> enrichedArtifact.artifact.id).collect(Collectors.toList());
        }
        if (resultArtifactIds.isEmpty()) {
            logger.warn("Cannot find the artifact for the project template: " + dssProject.templateProjectKey);
            return null;
        } else if (resultArtifactIds.size() > 1) {
            logger.warn("Found more than one artifact for the project template: " + dssProject.templateProjectKey);
        }
        // Reached with one or more ids; with more than one, the choice depends on the search's
        // result order.
        return resultArtifactIds.get(0);
    }

    /**
     * Always writes the field: a blank id becomes null. Example: a project that pointed to
     * template A1 but now has none gets null; put returns A1, which differs, so the project is
     * reported as modified and updated.
     */
    private FunctionUtils.FunctionCanThrowsException<DSSArtifactContainer, Boolean, IOException> linkProjectInstanceToProjectTemplate(String projectTemplateArtifactId) {
        return project -> setArtifactKeyIsModified(project.artifact, "project_application_template", StringUtils.isNotBlank(projectTemplateArtifactId) ? projectTemplateArtifactId : null);
    }

    /**
     * At most one branch runs, in priority create, update, up to date. If the diff puts the
     * project in none of them, storedArtifacts gets no project, and the child link callbacks that
     * read storedArtifacts.getDSSProject() have no parent to read.
     */
    private void upsertDSSProject(
            DSSArtifactsDiffSolverService.DiffResult<DSSProjectArtifactsContainer> result,
            DSSProjectArtifactsContainer storedArtifacts,
            FunctionUtils.FunctionCanThrowsException<DSSArtifactContainer, Boolean, IOException> addRelativeLinks
    ) throws IOException {
        if (result.artifactsToCreate.getDSSProject() != null) {
            // Linking before the create makes the template reference part of the first stored
            // version.
            addRelativeLinks.apply(result.artifactsToCreate.getDSSProject());
            // Create Artifact.
            final EnrichedArtifact createdEnrichedArtifact = this.systemArtifactService.createSystemArtifactWithDefaultBPV(SystemProvidedConstants.DALTETRA_PROJECT, result.artifactsToCreate.getDSSProject().artifact);
            // The boolean passed to setProject is true only in this creation branch.
            storedArtifacts.setProject(createdEnrichedArtifact.artifact, true);
            logger.infoV("Created project with ID: %s", createdEnrichedArtifact.artifact.id);
        } else if (result.artifactsToUpdate.getDSSProject() != null) {
            addRelativeLinks.apply(result.artifactsToUpdate.getDSSProject());
            // Update Artifact.
            final EnrichedArtifact updatedEnrichedArtifact = this.systemArtifactService.updateSystemArtifact(result.artifactsToUpdate.getDSSProject().artifact);
            storedArtifacts.setProject(updatedEnrichedArtifact.artifact, false);
            logger.infoV("Created project with ID: %s", updatedEnrichedArtifact.artifact.id);
        } else if (result.artifactsUpToDate.getDSSProject() != null) {
            // Up To Date Artifact.
            if (addRelativeLinks.apply(result.artifactsUpToDate.getDSSProject())) {
                // artifactModified will be true if links were modified when linking the different artifacts
                // we need to propagate those changes into GH through an update
                EnrichedArtifact updatedEnrichedArtifact = this.systemArtifactService.updateSystemArtifact(result.artifactsUpToDate.getDSSProject().artifact);
                // The updated artifact replaces the up-to-date one, so children link to the stored
                // version.
                storedArtifacts.setProject(updatedEnrichedArtifact.artifact, false);
            } else {
                // otherwise no need to do an unnecessary update, just store the fact that the project was UpToDate
                storedArtifacts.setProject(result.artifactsUpToDate.getDSSProject());
            }
        }
    }

    /**
     * Three phases. First the requested full model version ids are grouped by (node id, project
     * key). Then one search per pair loads the non-archived saved model version artifacts of that
     * project whose full_model_version_id is a requested one. Finally each deployment's
     * identifiers are matched. Example: deployment D1 asks for v1 and v2 of (n1, p1); one search
     * finds a1 (v1) and a2 (v2), so D1 maps to {a1, a2}.
     */
    private Map<String, Set<String>> getDeploymentsToSavedModelVersionArtifactIds(List<DSSAPIDeployerDeployment> apiDeployments) throws IOException {
        // Grouping means each node and project pair is searched once, however many deployments
        // share it.
        Map<Pair<String, String>, List<String>> candidateSMVIdsForEachUniquePairOfNodeIdAndProjectKey = new HashMap<>();
        apiDeployments.forEach(deployment -> deployment.savedModelVersionIdentifiers.forEach(
                savedModelVersion -> candidateSMVIdsForEachUniquePairOfNodeIdAndProjectKey
                        .computeIfAbsent(Pair.of(savedModelVersion.nodeId, savedModelVersion.projectKey), key -> new ArrayList<>())
                        .add(savedModelVersion.fullModelVersionId)
        ));
        Map<Pair<String, String>, List<Pair<String, String>>> candidatesArtifactsForEachPair = new HashMap<>();
        for (Map.Entry<Pair<String, String>, List<String>> uniqueProjectAndRelatedSMVs : candidateSMVIdsForEachUniquePairOfNodeIdAndProjectKey.entrySet())  {
            final List<com.daltetra.gh.core.models.search.ArtifactFilter> smvFilter = DSSIntegrationArtifactsSearchQueryBuilder.buildFilters(
                    uniqueProjectAndRelatedSMVs.getKey().getLeft(),
                    Collections.singletonList(SystemProvidedConstants.DALTETRA_SAVED_MODEL_VERSION),
                    Lists.newArrayList(
                            DSSIntegrationArtifactsSearchQueryBuilder.buildFieldValueArtifactFilter("project_key", uniqueProjectAndRelatedSMVs.getKey().getRight(), false, false),
                            ArtifactFilter.ArchivedStatusArtifactFilter.build(false)
                    )
            );
            try (Stream<EnrichedArtifact> searchResults = artifactsDataService.searchArtifactsStream(
                    ArtifactSearchSourceConfig.AllArtifactSearchSource.build(),
                    smvFilter,
                    null,
                    null
            )) {
                // The instanceof check drops artifacts whose full_model_version_id is missing or
                // not a string before the cast.
                searchResults
                    .filter(enrichedArtifact -> enrichedArtifact.artifact.fields.get("full_model_version_id") instanceof String)
                    .filter(enrichedArtifact -> uniqueProjectAndRelatedSMVs.getValue().contains((String) enrichedArtifact.artifact.fields.get("full_model_version_id")))
                    .forEach(enrichedArtifact -> candidatesArtifactsForEachPair
                            .computeIfAbsent(uniqueProjectAndRelatedSMVs.getKey(), key -> new ArrayList<>())
                            .add(Pair.of(
                                    enrichedArtifact.artifact.id,
                                    (String) enrichedArtifact.artifact.fields.get("full_model_version_id")
                            ))
                    )
                ;
            }
        }
        Map<String, Set<String>> deploymentsMapToModelVersionArtifacts = new HashMap<>();
        for (DSSAPIDeployerDeployment apiDeployment : apiDeployments) {
            for (DSSSavedModelVersionIdentifier savedModelVersionIdentifier : apiDeployment.savedModelVersionIdentifiers) {
                // Pair equality compares left and right values, so a freshly built Pair finds the
                // grouping key.
                List<Pair<String, String>> candidateSavedModelVersions = candidatesArtifactsForEachPair.get(
                        Pair.of(
                                savedModelVersionIdentifier.nodeId,
                                savedModelVersionIdentifier.projectKey
                        )
                );
                // No artifact was found for the whole project; this version is skipped with a
                // warning and the deployment may still get the others.
                if (candidateSavedModelVersions == null) {
                    logger.warnV("Cannot find the associated daltetra saved model version for deployment: %s of saved model: %s", apiDeployment, savedModelVersionIdentifier);
                    continue;
                }
                // Collecting into a set removes repeats, so the same artifact listed twice counts
                // as one.
                Set<String> savedModelVersionIds = candidateSavedModelVersions.stream()
                    .filter(modelVersion -> Objects.equals(modelVersion.getRight(), savedModelVersionIdentifier.fullModelVersionId))
                    .map(Pair::getLeft)
                    .collect(Collectors.toSet());
                Iterator<String> iterator = savedModelVersionIds.iterator();
                if (!iterator.hasNext()) {
                    logger.warnV("Cannot find the associated daltetra saved model version for deployment: %s of saved model: %s", apiDeployment, savedModelVersionIdentifier);
                    continue;
                }
                // With several matches only one id is kept; which one depends on HashSet iteration
                // order.
                String artifactId = iterator.next();
                if (iterator.hasNext()) {
                    logger.warnV("Found more than one associated daltetra saved model version for deployment: %s of saved model: %s", apiDeployment, savedModelVersionIdentifier);
                }
                // Deployments whose versions all failed to resolve never get an entry, which the
                // API deployment callback treats as leaving the field untouched.
                deploymentsMapToModelVersionArtifacts.computeIfAbsent(apiDeployment.dssAPIDeployerDeploymentIdentifier.deploymentId, key -> new HashSet<>()).add(artifactId);
            }
        }
        return deploymentsMapToModelVersionArtifacts;
    }

    /**
     * Same three phases as the saved model version lookup, but keyed on bundle_id with at most one
     * bundle per deployment. Unlike that lookup, every incoming deployment gets an entry, so the
     * project deployment callback's get(...).isPresent() finds an entry for each deployment in the
     * request.
     */
    private Map<String, Optional<String>> getDeploymentsToBundleArtifactsIdsMap(List<DSSProjectDeployerDeployment> projectDeployments) throws IOException {
        Map<Pair<String, String>, List<String>> candidateBundleIdsForEachUniquePairOfNodeIdAndProjectKey = new HashMap<>();
        projectDeployments.forEach(deployment -> {
            // Deployments without a bundle identifier are left out of the searches and get an
            // empty Optional below.
            if (deployment.bundleIdentifier != null) {
                candidateBundleIdsForEachUniquePairOfNodeIdAndProjectKey
                        .computeIfAbsent(ImmutablePair.of(deployment.bundleIdentifier.nodeId, deployment.bundleIdentifier.projectKey), key -> new ArrayList<>())
                        .add(deployment.bundleIdentifier.bundleId);
            }
        });
        Map<Pair<String, String>, List<Pair<String, String>>> candidatesArtifactsForEachPair = new HashMap<>();
        for (Map.Entry<Pair<String, String>, List<String>> uniqueProjectAndRelatedBundles : candidateBundleIdsForEachUniquePairOfNodeIdAndProjectKey.entrySet()) {
            final List<com.daltetra.gh.core.models.search.ArtifactFilter> bundlesFilter = DSSIntegrationArtifactsSearchQueryBuilder.buildFilters(
                    uniqueProjectAndRelatedBundles.getKey().getLeft(),
                    Collections.singletonList(SystemProvidedConstants.DALTETRA_BUNDLE),
                    Lists.newArrayList(
                            DSSIntegrationArtifactsSearchQueryBuilder.buildFieldValueArtifactFilter("project_key", uniqueProjectAndRelatedBundles.getKey().getRight(), false, false),
                            ArtifactFilter.ArchivedStatusArtifactFilter.build(false)
                    )
            );
            try (Stream<EnrichedArtifact> searchResults = artifactsDataService.searchArtifactsStream(
                    ArtifactSearchSourceConfig.AllArtifactSearchSource.build(),
                    bundlesFilter,
                    null,
                    null
            )) {
                // Only artifacts whose bundle_id is a string listed for this project are kept as
                // candidates.
                searchResults
                        .filter(enrichedArtifact -> enrichedArtifact.artifact.fields.get("bundle_id") instanceof String)
                        .filter(enrichedArtifact -> uniqueProjectAndRelatedBundles.getValue().contains((String) enrichedArtifact.artifact.fields.get("bundle_id")))
                        .forEach(enrichedArtifact -> candidatesArtifactsForEachPair
                                .computeIfAbsent(uniqueProjectAndRelatedBundles.getKey(), key -> new ArrayList<>())
                                .add(Pair.of(
                                        enrichedArtifact.artifact.id,
                                        (String) enrichedArtifact.artifact.fields.get("bundle_id")
                                ))
                        )
                ;
            }
        }
        Map<String, Optional<String>> deploymentsMapToArtifactBundles = new HashMap<>();
        for (DSSProjectDeployerDeployment projectDeployment : projectDeployments) {
            // Missing bundle information is recorded as empty rather than skipped, so the map
            // still has this deployment's key.
            if (projectDeployment.bundleIdentifier == null) {
                logger.warnV("Cannot find the associated daltetra bundle because of missing information for deployment: %s", projectDeployment);
                deploymentsMapToArtifactBundles.put(projectDeployment.dssProjectDeployerDeploymentIdentifier.deploymentId, Optional.empty());
                continue;
            }
            List<Pair<String, String>> candidateBundles = candidatesArtifactsForEachPair.get(
                    Pair.of(
                            projectDeployment.bundleIdentifier.nodeId,
                            projectDeployment.bundleIdentifier.projectKey
                    )
            );
            // The project's search found no matching bundles at all.
            if (candidateBundles == null) {
                logger.warnV("Cannot find the associated daltetra bundle for deployment: %s", projectDeployment);
                deploymentsMapToArtifactBundles.put(projectDeployment.dssProjectDeployerDeploymentIdentifier.deploymentId, Optional.empty());
                continue;
            }
            Set<String> artifactIds = candidateBundles.stream()
                    .filter(bundle -> Objects.equals(bundle.getRight(), projectDeployment.bundleIdentifier.bundleId))
                    .map(Pair::getLeft)
                    .collect(Collectors.toSet());
            // The set may hold several artifacts with the same bundle_id; the first one from the
            // iterator is used after a warning.
            Iterator<String> iterator = artifactIds.iterator();
            if (!iterator.hasNext()) {
                logger.warnV("Cannot find the associated daltetra bundle for deployment: %s", projectDeployment);
                deploymentsMapToArtifactBundles.put(projectDeployment.dssProjectDeployerDeploymentIdentifier.deploymentId, Optional.empty());
                continue;
            }
            String artifactId = iterator.next();
            if (iterator.hasNext()) {
                logger.warnV("Found more than one associated daltetra bundle for deployment: %s", projectDeployment);
            }
            deploymentsMapToArtifactBundles.put(projectDeployment.dssProjectDeployerDeploymentIdentifier.deploymentId, Optional.of(artifactId));
        }
        return deploymentsMapToArtifactBundles;
    }

    /**
     * Sets daltetra_project to the stored project's id; it relies on the project having been
     * upserted first and reports true only when the value changed.
     */
    private FunctionUtils.FunctionCanThrowsException<DSSArtifactContainer, Boolean, IOException> linkBundleToParent(DSSProjectArtifactsContainer storedArtifacts) {
        return (bundle) -> setArtifactKeyIsModified(bundle.artifact, "daltetra_project", storedArtifacts.getDSSProject().artifact.id);
    }

    /**
     * Same parent link as for bundles: daltetra_project gets the stored project id.
     */
    private FunctionUtils.FunctionCanThrowsException<DSSArtifactContainer, Boolean, IOException> linkDatasetToParent(DSSProjectArtifactsContainer storedArtifacts) {
        return (dataset) -> setArtifactKeyIsModified(dataset.artifact, "daltetra_project", storedArtifacts.getDSSProject().artifact.id);
    }

    /**
     * Saved models link to the project in the same way; saved model versions then link to these
     * saved models.
     */
    private FunctionUtils.FunctionCanThrowsException<DSSArtifactContainer, Boolean, IOException> linkSavedModelToParent(DSSProjectArtifactsContainer storedArtifacts) {
        return (savedModel) -> setArtifactKeyIsModified(savedModel.artifact, "daltetra_project", storedArtifacts.getDSSProject().artifact.id);
    }

    /**
     * Runs the parent link and both time series syncs for a version and reports a change if any of
     * them changed a field. The cast holds because this callback is only used for the saved model
     * version groups.
     */
    private FunctionUtils.FunctionCanThrowsException<DSSArtifactContainer, Boolean, IOException> linkSavedModelVersionToParentAndFillTimeSeries(DSSProjectArtifactsContainer storedArtifacts, boolean withDeletion) {
        return (savedModelVersion) -> {
            // Evaluated before the time series calls, so the parent field is set even when the
            // series code throws afterwards.
            final boolean parentModified = linkSavedModelVersionToParent(storedArtifacts, savedModelVersion.artifact);
            boolean tsUpdated = syncTimeseries((DSSArtifactContainer.DSSSavedModelVersionArtifactContainer) savedModelVersion, withDeletion); // could insert the drift metrics
            // The compound assignment evaluates the custom metric sync even when the drift sync
            // already returned true.
            tsUpdated |= syncCustomMetricsTimesSeries((DSSArtifactContainer.DSSSavedModelVersionArtifactContainer) savedModelVersion, withDeletion);
            return parentModified || tsUpdated;
        };
    }

    /**
     * Links a project deployment to its infra through the infrastructure_id field and, when
     * resolved, to its bundle. The bundle link relies on bundleMap holding the deployment's id; an
     * empty Optional leaves daltetra_bundle as it was.
     */
    private FunctionUtils.FunctionCanThrowsException<DSSArtifactContainer, Boolean, IOException> linkProjectDeploymentToInfraAndBundle(DSSDeployerArtifactsContainer storedArtifacts, Map<String, Optional<String>> bundleMap) {
        return (deployment) -> {
            final String searchedInfra = (String) deployment.artifact.fields.get("infrastructure_id");
            // The infra must already be in storedArtifacts, which holds because project infras are
            // upserted before deployments; otherwise a ValidationException aborts the sync.
            final Artifact infra = Optional.ofNullable(storedArtifacts.getProjectInfras().get(searchedInfra))
                    .map(DSSArtifactContainer::getArtifact)
                    .orElseThrow(() -> new ValidationException("Can't find associated infra " + searchedInfra));
            final boolean infraModified = setArtifactKeyIsModified(deployment.artifact, "infrastructure", infra.id);

            // The map was built from the incoming deployments and has an entry for each of them,
            // with empty marking an unresolved bundle.
            if (bundleMap.get((String) deployment.artifact.fields.get("deployment_id")).isPresent()) {
                boolean bundleModified = setArtifactKeyIsModified(deployment.artifact, "daltetra_bundle", bundleMap.get((String) deployment.artifact.fields.get("deployment_id")).get());
                return bundleModified || infraModified;
            } else {
                return infraModified;
            }
        };
    }

    /**
     * API deployment counterpart: links the API infra and replaces daltetra_saved_model_versions
     * with the resolved set, compared without regard to order.
     */
    private FunctionUtils.FunctionCanThrowsException<DSSArtifactContainer, Boolean, IOException> linkAPIDeploymentToInfraAndSavedModelsVersions(DSSDeployerArtifactsContainer storedArtifacts, Map<String, Set<String>> smvMap) {
        return (deployment) -> {
            final String searchedInfra = (String) deployment.artifact.fields.get("infrastructure_id");
            // API infras are upserted first in syncDSSDeployerItems, so a missing entry here means
            // the infra id is unknown and the sync is aborted.
            final Artifact infra = Optional.ofNullable(storedArtifacts.getAPIInfras().get(searchedInfra))
                    .map(DSSArtifactContainer::getArtifact)
                    .orElseThrow(() -> new ValidationException("Can't find associated infra " + searchedInfra));
            final boolean infraModified = setArtifactKeyIsModified(deployment.artifact, "infrastructure", infra.id);

            // Deployments with no resolved saved model versions keep their current
            // daltetra_saved_model_versions value untouched.
            if (smvMap.get((String) deployment.artifact.fields.get("deployment_id")) != null) {
                // Replaces the stored list with the resolved ids; changed order alone does not
                // count as a modification.
                boolean bundleModified = setArtifactUnsortedListIsModified(deployment.artifact, "daltetra_saved_model_versions", smvMap.get((String) deployment.artifact.fields.get("deployment_id")));
                return bundleModified || infraModified;
            } else {
                return infraModified;
            }
        };
    }

    /**
     * Link callback for kinds with no parents; returning false means up-to-date items are never
     * rewritten.
     */
    private FunctionUtils.FunctionCanThrowsException<DSSArtifactContainer, Boolean, IOException> doNothing() {
        return deployment -> false;
    }

    /**
     * Reads saved_model_id from the version and looks it up among the saved models stored earlier
     * in this sync; throws a ValidationException when the saved model was not synced.
     */
    private boolean linkSavedModelVersionToParent(DSSProjectArtifactsContainer storedArtifacts, Artifact savedModelVersion) {
        final String searchedSavedModelId = (String) savedModelVersion.fields.get("saved_model_id");
        final Artifact parent = Optional.ofNullable(storedArtifacts.getDSSSavedModels().get(searchedSavedModelId))
                .map(DSSArtifactContainer::getArtifact)
                .orElseThrow(() -> new ValidationException("Can't find parent for saved_model_version " + searchedSavedModelId));
        // Stores the Govern id of the parent, not the DSS saved model id.
        return setArtifactKeyIsModified(savedModelVersion, "daltetra_saved_model", parent.id);
    }

    /**
     * Always writes the value and reports whether it differs from the previous one, using the
     * value returned by Map.put. Example: previous null and new null gives false; previous "a1"
     * and new "a2" gives true.
     */
    private boolean setArtifactKeyIsModified(final Artifact artifact, final String key, final String value) {
        Object oldValue = artifact.fields.put(key, value);
        return !Objects.equals(oldValue, value);
    }

    /**
     * Compares as unordered collections and always writes the field as a list of the new set's
     * elements. Example: old [a, b] and new {b, a} gives false; old [a, a] and new {a} gives true
     * because the sizes differ first.
     */
    private boolean setArtifactUnsortedListIsModified(final Artifact artifact, final String key, final Set<String> newValue) {
        // A missing field counts as an empty list; any present value is cast to a list of strings.
        List<String> oldValue = (List<String>) artifact.fields.getOrDefault(key, Lists.newArrayList());
        boolean modified = oldValue.size() != newValue.size();
        if (!modified) {
            // Reached only with equal sizes, so set equality decides the cases where order alone
            // differs.
            modified = !SetUtils.isEqualSet(Sets.newHashSet(oldValue), newValue);
        }
        artifact.fields.put(key, Lists.newArrayList(newValue));
        return modified;
    }

    /**
     * Archives the project first, after removing its id from project instances that use it as a
     * template, then bundles, datasets, saved models and versions. An absent project or one
     * without an artifact is skipped.
     */
    private void archiveArtifacts(DSSProjectArtifactsContainer artifactsToArchive) throws IOException {
        if (artifactsToArchive.getDSSProject() != null && artifactsToArchive.getDSSProject().artifact != null) {
            removeTemplateReferenceFromRelatedProjects(artifactsToArchive.getDSSProject().artifact.id);
            archiveDSSArtifact(artifactsToArchive.getDSSProject().artifact.id);
        }
        for (DSSArtifactContainer dssBundle : artifactsToArchive.getDSSBundles().values()) {
            archiveDSSArtifact(dssBundle.artifact.id);
        }
        for (DSSArtifactContainer dssDataset : artifactsToArchive.getDSSDatasets().values()) {
            archiveDSSArtifact(dssDataset.artifact.id);
        }
        for (DSSArtifactContainer dssSavedModel : artifactsToArchive.getDSSSavedModels().values()) {
            archiveDSSArtifact(dssSavedModel.artifact.id);
        }
        for (DSSArtifactContainer dssSavedModelVersion : artifactsToArchive.getDSSSavedModelVersions().values()) {
            archiveDSSArtifact(dssSavedModelVersion.artifact.id);
        }
    }

    /**
     * Removes governed_by inside the update callback and archives the artifact it named only after
     * the update call returns. The one-element array lets the callback hand the removed value out,
     * since a lambda can only capture effectively final locals.
     */
    private void archiveDSSArtifact(String id) throws IOException {
        final String[] governedBy = {null};
        this.systemArtifactService.updateSystemArtifact(id, artifact -> {
            governedBy[0] = (String) artifact.fields.remove("governed_by");
            archiveArtifactsAndRemoveReferenceFields(artifact);
        });
        // Blank or missing governed_by values skip the second archive call.
        if (StringUtils.isNotBlank(governedBy[0])) {
            this.dssIntegrationService.archiveGovernArtifact(governedBy[0]);
        }
    }

    /**
     * Marks the artifact archived and removes each field that its blueprint's cached default
     * version defines as REFERENCE, so the archived artifact keeps no links to other artifacts.
     * The blueprint is found by the artifact's blueprint id in the system blueprint table.
     */
    private void archiveArtifactsAndRemoveReferenceFields(Artifact artifact) throws IOException {
        EnrichedBlueprintVersion enrichedBlueprintVersion = systemProvidedCacheService.getSystemEnrichedDefaultBlueprintVersion(SystemProvidedConstants.SYSTEM_BLUEPRINT_BY_ID.get(artifact.blueprintVersionId.blueprintId));
        artifact.status.archived = true;
        enrichedBlueprintVersion.blueprintVersion.fieldDefinitions.entrySet().stream()
                .filter(es -> es.getValue().fieldType == FieldType.REFERENCE)
                .map(Map.Entry::getKey)
                .forEach(key -> artifact.fields.remove(key))
        ;
    }

    /**
     * Lists the project identifiers of every project artifact the search returns for the node,
     * rebuilt from each artifact's fields by the mapper's static helper.
     */
    private List<DSSProjectIdentifier> findAllProjectsIds(String nodeId) throws IOException {
        final List<com.daltetra.gh.core.models.search.ArtifactFilter> filters = DSSIntegrationArtifactsSearchQueryBuilder.buildFilters(
                nodeId,
                Collections.singletonList(SystemProvidedConstants.DALTETRA_PROJECT)
        );
        try (Stream<EnrichedArtifact> searchResults = this.artifactsDataService.searchArtifactsStream(
                ArtifactSearchSourceConfig.AllArtifactSearchSource.build(),
                filters,
                null,
                null
        )) {
            return searchResults
                    .map((enrichedArtifact) -> DSSObjectsToArtifactMapperService.getProjectIdentifierFromDaltetraProjectItemArtifact(enrichedArtifact.artifact))
                    .collect(Collectors.toList());
        }
    }

    // Sync custom metrics timeseries, create and update the field values as necessary
    private boolean syncCustomMetricsTimesSeries(DSSArtifactContainer.DSSSavedModelVersionArtifactContainer artifactContainer, boolean withDeletion) throws IOException {
        // custom_metric_names and custom_metric_evaluation_values are parallel lists: the series
        // id at index i holds the points of the metric name at index i.
        boolean artifactChanged = false;
        List<String> customMetricNames = getFieldAsListOfStringDefaultEmpty(artifactContainer.artifact.fields.get("custom_metric_names"));
        // The helper returns a list that is edited here and written back to the field further
        // down.
        List<String> timesSeriesIds = getFieldAsListOfStringDefaultEmpty(artifactContainer.artifact.fields.get("custom_metric_evaluation_values"));
        Set<String> createdTimeSeriesIds = new HashSet<>();

        // create time series if not present
        for (int i = 0; i < customMetricNames.size(); i++) {
            String customMetricName = customMetricNames.get(i);
            // The id list may be shorter than the name list; a missing index counts as a blank id.
            String timeSeriesId = i < timesSeriesIds.size() ? timesSeriesIds.get(i) : null;
            // Only named metrics get a series. Example: names [m1, m2, m3] with ids [t1] creates
            // two series, appends their ids after t1 and marks the artifact changed.
            if (StringUtils.isNotBlank(customMetricName) && StringUtils.isBlank(timeSeriesId)) {
                // create a new time series with no tags
                String newTimeSeriesId = this.timeSeriesDataService.create(Sets.newHashSet());
                // Remembered so the clearing step below does not wipe series created in this call.
                createdTimeSeriesIds.add(newTimeSeriesId);

                if (i < timesSeriesIds.size()) {
                    // Fills a blank slot in place, which keeps the ids aligned with their names.
                    timesSeriesIds.set(i, newTimeSeriesId);
                } else {
                    timesSeriesIds.add(newTimeSeriesId);
                }
                artifactChanged = true;
            }
        }
        // delete unused time series
        if (withDeletion && customMetricNames.size() < timesSeriesIds.size()) {
            // Full sync only: ids past the last name belong to no metric. Example: names [m1] with
            // ids [t1, t2] deletes t2 here and truncates the list to [t1].
            for (int i = customMetricNames.size(); i < timesSeriesIds.size(); i++) {
                String timeSeriesId = timesSeriesIds.get(i);
                if (StringUtils.isNotBlank(timeSeriesId)) {
                    // delete the current time series, as there are no longer any metrics using this one
                    this.timeSeriesDataService.delete(timeSeriesId, null, null);
                }
            }
            // remove the stale ids from the list of timesSeriesIds
            while (customMetricNames.size() < timesSeriesIds.size()) {
                // Removing at index names.size() repeatedly drops the tail one entry at a time
                // until both lists have the same length.
                timesSeriesIds.remove(customMetricNames.size());
                artifactChanged = true;
            }
        }
        // store the list of ids in their field
        artifactContainer.artifact.fields.put("custom_metric_evaluation_values", timesSeriesIds);

        // collect the datapoints of all custom metrics to push them in one batch
        Set<TimeSeriesDatapoint> allDatapoints = Sets.newHashSet();
        // Gathers all custom metric points into one set so a single push covers every metric.
        for (int i = 0; i < customMetricNames.size(); i++) {
            String customMetricName = customMetricNames.get(i);
            String timeSeriesId = i < timesSeriesIds.size() ? timesSeriesIds.get(i) : null;

            // Full sync clears each existing series' data before the new points are pushed, so
            // afterwards the series holds only the points from this request.
            if (withDeletion && StringUtils.isNotBlank(timeSeriesId) && !createdTimeSeriesIds.contains(timeSeriesId)) {
                // delete existing time series data
                this.timeSeriesDataService.delete(timeSeriesId, null, null);
            }
            // Blank names and metrics without a series id are skipped.
            if (StringUtils.isNotBlank(customMetricName) && StringUtils.isNotBlank(timeSeriesId)) {
                // Only points flagged as custom with the same metric id go into this series; drift
                // points are handled by syncTimeseries.
                List<DSSMetricDatapoint> customMetricDatapoints = artifactContainer.metricPointsList.stream()
                        .filter(mpl -> mpl.isCustom && StringUtils.equals(mpl.metricId, customMetricName))
                        .flatMap(mpl -> mpl.datapoints.stream()).collect(Collectors.toList());
                if (CollectionUtils.isNotEmpty(customMetricDatapoints)) {
                    Set<TimeSeriesDatapoint> timeseriesDatapoints = customMetricDatapoints.stream()
                            .map(datapoint -> {
                                TimeSeriesDatapoint timeseriesDatapoint = new TimeSeriesDatapoint();
                                timeseriesDatapoint.timeSeriesId = timeSeriesId;
                                timeseriesDatapoint.timestamp = datapoint.timestamp;
                                timeseriesDatapoint.value = datapoint.value;
                                return timeseriesDatapoint;
                            }).collect(Collectors.toSet());
                    allDatapoints.addAll(timeseriesDatapoints);
                }
            }
        }

        // No push happens when no custom metric sent any points.
        if (CollectionUtils.isNotEmpty(allDatapoints)) {
            // push all new points in one batch
            this.timeSeriesDataService.push(allDatapoints, true);
        }
        // Becomes true only when a series was created or stale ids were removed; datapoint pushes
        // alone leave it false.
        return artifactChanged;
    }

    // Sync metrics timeseries, create and update the field values as necessary
    private boolean syncTimeseries(DSSArtifactContainer.DSSSavedModelVersionArtifactContainer artifactContainer, boolean withDeletion) throws IOException {
        // Handles the built-in metrics: each TIME_SERIES field of the default blueprint version,
        // except the custom metric field, holds a series id. Incoming non-custom metrics without
        // such a field are logged as errors and their points are dropped.
        boolean artifactChanged = false;

        // intrinsic drift metrics
        SystemProvidedEnrichedBlueprint systemProvidedEnrichedBlueprint = SystemProvidedConstants.SYSTEM_BLUEPRINT_BY_ID.get(artifactContainer.artifact.blueprintVersionId.blueprintId);
        // Only system blueprints have a default version to read the metric fields from; any other
        // blueprint aborts with a ValidationException.
        if (systemProvidedEnrichedBlueprint == null) {
            throw new ValidationException("Unexpected Blueprint " + artifactContainer.artifact.blueprintVersionId + " for artifact with id: " + artifactContainer.artifact.id);
        }
        final EnrichedBlueprintVersion enrichedBlueprintVersion = this.blueprintsDataService.getBlueprintVersion(systemProvidedEnrichedBlueprint.defaultBlueprintVersionId);
        // The custom metric field is excluded because syncCustomMetricsTimesSeries manages it as a
        // list of ids.
        Set<String> metricsIds = enrichedBlueprintVersion.blueprintVersion.fieldDefinitions.entrySet().stream()
                .filter(es -> es.getValue().fieldType == FieldType.TIME_SERIES)
                .filter(es -> !Objects.equals(es.getKey(), "custom_metric_evaluation_values"))
                .map(Map.Entry::getKey).collect(Collectors.toSet());

        // Only logs the dropped metrics; the sync goes on with the known fields.
        artifactContainer.metricPointsList.stream().filter(p -> !p.isCustom).map(p -> p.metricId).filter(metricId -> !metricsIds.contains(metricId))
                .forEach(metricId -> logger.error("Drift metric error: field ID " + metricId + " does not exist in BlueprintVersion " + systemProvidedEnrichedBlueprint.defaultBlueprintVersionId + " or its type is not TIMESERIES"));

        Set<TimeSeriesDatapoint> allDatapoints = Sets.newHashSet();
        // A series is created only for a field that has no id yet and receives points. Example: a
        // TIME_SERIES field with no id and three incoming points gets a new series, stores its id
        // in the field, sets the changed flag and adds three points to the batch.
        for (String metricId : metricsIds) {
            // get the time series id to attach the datapoints to (create it if not existing)
            String timeseriesId = (String) artifactContainer.artifact.fields.get(metricId);
            // Full sync clears the existing series before adding points, so the series ends with
            // only this request's points.
            if (StringUtils.isNotBlank(timeseriesId) && withDeletion) {
                // delete existing time series data
                this.timeSeriesDataService.delete(timeseriesId, null, null);
            }
            List<DSSMetricDatapoint> datapoints = artifactContainer.metricPointsList.stream()
                    .filter(mpl -> !mpl.isCustom && StringUtils.equals(mpl.metricId, metricId))
                    .flatMap(mpl -> mpl.datapoints.stream()).collect(Collectors.toList());
            if (CollectionUtils.isNotEmpty(datapoints)) {
                if (StringUtils.isBlank(timeseriesId)) {
                    // create a new time series with no tags
                    timeseriesId = this.timeSeriesDataService.create(Sets.newHashSet());
                    // Writing the id into the field is what makes the caller update the artifact.
                    artifactContainer.artifact.fields.put(metricId, timeseriesId);
                    artifactChanged = true;
                }
                // The lambda below needs an effectively final copy, because timeseriesId may be
                // reassigned above.
                String finalTimeseriesId = timeseriesId;
                Set<TimeSeriesDatapoint> timeseriesDatapoints = datapoints.stream()
                        .map(datapoint -> {
                            TimeSeriesDatapoint timeseriesDatapoint = new TimeSeriesDatapoint();
                            timeseriesDatapoint.timeSeriesId = finalTimeseriesId;
                            timeseriesDatapoint.timestamp = datapoint.timestamp;
                            timeseriesDatapoint.value = datapoint.value;
                            return timeseriesDatapoint;
                        }).collect(Collectors.toSet());
                allDatapoints.addAll(timeseriesDatapoints);
            }
        }

        // One push for all built-in metrics of the artifact; none happens when no points arrived.
        if (CollectionUtils.isNotEmpty(allDatapoints)) {
            // push all new points in one batch
            this.timeSeriesDataService.push(allDatapoints, true);
        }

        // True only when at least one new series id was written into the artifact.
        return artifactChanged;
    }

    /**
     * Returns a new list: empty for a missing or non-list value, otherwise the same length with
     * non-string elements turned into null so indexes stay aligned. Example: ["t1", 5] gives
     * ["t1", null], and the null then counts as a blank id, so a series is created for it.
     */
    private static List<String> getFieldAsListOfStringDefaultEmpty(Object fieldValue) {
        if (!(fieldValue instanceof List)) {
            return Lists.newArrayList();
        } else {
            return ((List<?>) fieldValue).stream().map(v -> (v instanceof String) ? (String) v : null).collect(Collectors.toList());
        }
    }

    /**
     * Shared logger for every sync, archive and lookup message in this class.
     */
    private static final DKULogger logger = DKULogger.getLogger("gh.services.dss-integration-sync");
}
