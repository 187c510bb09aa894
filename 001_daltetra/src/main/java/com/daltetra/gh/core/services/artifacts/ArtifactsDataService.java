/*
 * Loads, searches, stores and deletes artifacts, each public entry point except the locking method
 * running under the mandatory transaction annotation. Reads get partial artifacts from the DAOs
 * and complete them with blueprint version data, which is cached in a context container for the
 * duration of the call. Writes first lock the artifact's rows, and the blueprint's rows unless a
 * system flag turns that off. Only then do they touch the artifact row, its relationships,
 * signoffs, subscriptions and governance settings. Stored results are re-read through getArtifact,
 * so callers get the same enriched shape as a plain read.
 */
package com.daltetra.gh.core.services.artifacts;

import com.daltetra.gh.core.models.artifacts.Artifact;
import com.daltetra.gh.core.models.artifacts.Attachments;
import com.daltetra.gh.core.models.blueprints.BlueprintVersionId;
import com.daltetra.gh.core.models.enriched.EnrichedArtifact;
import com.daltetra.gh.core.models.enriched.EnrichedBlueprintVersion;
import com.daltetra.gh.core.models.search.ArtifactFilter;
import com.daltetra.gh.core.models.search.ArtifactSearchSort;
import com.daltetra.gh.core.models.search.ArtifactSearchSourceConfig;
import com.daltetra.gh.core.models.signoff.Signoff;
import com.daltetra.gh.core.services.artifacts.context.EnrichedBlueprintVersionContext;
import com.daltetra.gh.core.services.blueprints.IBlueprintsDataService;
import com.daltetra.gh.core.services.relationships.IRelationshipsService;
import com.daltetra.gh.core.services.relationships.collectors.CollectorResult;
import com.daltetra.gh.core.services.relationships.handlers.IReferenceRelationshipHandler;
import com.daltetra.gh.core.services.subscriptions.ISubscriptionsDataService;
import com.daltetra.gh.core.services.system.SystemProvidedConstants;
import com.daltetra.gh.core.services.utils.GHMandatoryTransaction;
import com.daltetra.gh.core.storage.artifacts.IArtifactDAO;
import com.daltetra.gh.core.storage.artifacts.IReferenceRelationshipDAO;
import com.daltetra.gh.core.storage.auto_govern.IArtifactGovernanceSettingsDAO;
import com.daltetra.gh.core.storage.blueprints.IBlueprintDAO;
import com.daltetra.gh.core.storage.blueprints.IBlueprintVersionDAO;
import com.daltetra.gh.core.storage.blueprints.IBlueprintVersionTraceDAO;
import com.daltetra.gh.core.storage.roles.assignments.IBlueprintRoleAssignmentsDAO;
import com.daltetra.gh.core.storage.roles.permissions.IBlueprintPermissionsDAO;
import com.daltetra.gh.core.storage.search.IArtifactSearchDAO;
import com.daltetra.gh.core.storage.signoff.ISignoffDAO;
import com.daltetra.gh.core.storage.signoff.ISignoffsConfigurationsDAO;
import com.daltetra.gh.core.storage.sql.search.PartialEnrichedArtifact;
import com.daltetra.gh.core.storage.subscriptions.ISubscriptionDAO;
import com.daltetra.gh.core.storage.uploaded_files.IUploadedFileRelationshipDAO;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ArtifactsDataService implements IArtifactsDataService {

    @Autowired private IArtifactDAO artifactDAO;
    @Autowired private IBlueprintDAO blueprintDAO;
    @Autowired private IBlueprintVersionDAO blueprintVersionDAO;
    @Autowired private IBlueprintsDataService blueprintsDataService;
    @Autowired private IBlueprintVersionTraceDAO blueprintVersionTraceDAO;
    @Autowired private IReferenceRelationshipDAO referenceRelationshipDAO;
    @Autowired private IUploadedFileRelationshipDAO uploadedFileRelationshipDAO;
    @Autowired private IRelationshipsService relationshipsService;
    @Autowired private IBlueprintRoleAssignmentsDAO blueprintRoleAssignmentsDAO;
    @Autowired private IBlueprintPermissionsDAO blueprintPermissionsDAO;
    @Autowired private IArtifactSearchDAO artifactSearchDAO;
    @Autowired private ISignoffDAO signoffDAO;
    @Autowired private ISignoffsConfigurationsDAO signoffsConfigurationsDAO;
    @Autowired private IReferenceRelationshipHandler referenceRelationshipHandler;
    @Autowired private ISubscriptionsDataService subscriptionsDataService;
    @Autowired private ISubscriptionDAO subscriptionDAO;
    /**
     * Governance settings for an artifact, keyed by artifact id; locked with every artifact and
     * removed on delete.
     */
    @Autowired private IArtifactGovernanceSettingsDAO autoGovernConfigurationDAO;

    @Override
    @GHMandatoryTransaction
    public EnrichedArtifact getArtifact(String artifactId) throws IOException{

        // The container is closed when the try block ends; blueprint versions looked up while
        // mapping are cached in it, so reads within one call share them.
        try (EnrichedBlueprintVersionContext.EnrichedBlueprintVersionContextContainer blueprintVersionCache = EnrichedBlueprintVersionContext.attachNewContextOrKeepExistingOne()){
            // The fetched partial artifact is completed with its blueprint version data from the
            // cache or the blueprints service.
            return mapPartialEnrichedArtifactToEnrichedArtifact(blueprintVersionCache, artifactDAO.getMandatory(artifactId));
        }
    }

    @Override
    @GHMandatoryTransaction
    public EnrichedArtifact getArtifactOrNull(String artifactId) throws IOException{

        try (EnrichedBlueprintVersionContext.EnrichedBlueprintVersionContextContainer blueprintVersionCache = EnrichedBlueprintVersionContext.attachNewContextOrKeepExistingOne()){
            // A null from getOrNull passes through the mapper unchanged, so this method returns
            // null for an unknown id.
            return mapPartialEnrichedArtifactToEnrichedArtifact(blueprintVersionCache, artifactDAO.getOrNull(artifactId));
        }

    }

    @Override
    @GHMandatoryTransaction
    public Stream<PartialEnrichedArtifact> listArtifactsStream() throws IOException {

        // Returns partial artifacts as stored, without blueprint enrichment or any cache.
        return artifactDAO.listStream();

    }

    @Override
    @GHMandatoryTransaction
    public Stream<EnrichedArtifact> searchArtifactsStream(
        ArtifactSearchSourceConfig.ArtifactSearchSource artifactSearchSource,
        @Nullable List<ArtifactFilter> artifactFilters,
        @Nullable ArtifactSearchSort artifactSearchSort,
        @Nullable String lastArtifactId)
        throws IOException {

        try {

            // Mapping runs lazily as the returned stream is consumed; the lambda captures this
            // container for blueprint version lookups.
            try (EnrichedBlueprintVersionContext.EnrichedBlueprintVersionContextContainer blueprintVersionCache = EnrichedBlueprintVersionContext.attachNewContextOrKeepExistingOne()){

                return artifactSearchDAO.searchStream(artifactSearchSource, artifactFilters, artifactSearchSort, lastArtifactId)
                    .map(partialEnrichedArtifact -> mapPartialEnrichedArtifactToEnrichedArtifact(blueprintVersionCache, partialEnrichedArtifact));

            }

        } catch (UncheckedIOException uncheckedIOException){
            // Blueprint lookups wrap IOException in UncheckedIOException so they can run inside a
            // lambda; unwrapping here restores the checked exception the method declares.
            throw uncheckedIOException.getCause();
        }

    }

    @Override
    @GHMandatoryTransaction
    public long searchArtifactsCount(
        ArtifactSearchSourceConfig.ArtifactSearchSource artifactSearchSource,
        @Nullable List<ArtifactFilter> artifactFilters)
        throws IOException {

        return artifactSearchDAO.searchCount(artifactSearchSource, artifactFilters);
    }

    /**
     * Returns the blueprint version from the container on a hit; on a miss loads it through the
     * blueprints service and adds it, so three artifacts of one version cause one load.
     * IOException is rethrown unchecked because callers run inside stream lambdas.
     */
    private EnrichedBlueprintVersion getWithCacheEnrichedBlueprintVersion_UncheckedIOException(
        EnrichedBlueprintVersionContext.EnrichedBlueprintVersionContextContainer enrichedBlueprintVersionContextContainer,
        BlueprintVersionId blueprintVersionId){

        EnrichedBlueprintVersion enrichedBlueprintVersion = enrichedBlueprintVersionContextContainer.getEnrichedBlueprintVersion(blueprintVersionId);

        if (enrichedBlueprintVersion == null) {
            try {
                enrichedBlueprintVersion = blueprintsDataService.getBlueprintVersion(blueprintVersionId);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            // Caching after the load means later artifacts of the same version in this context
            // skip the service call.
            enrichedBlueprintVersionContextContainer.addEnrichedBlueprintVersion(enrichedBlueprintVersion);
        }

        return enrichedBlueprintVersion;

    }

    @Override
    @GHMandatoryTransaction
    public EnrichedArtifact storeArtifact(EnrichedArtifact enrichedArtifact, boolean creation) throws IOException {

        // Relationships are collected before conversion because the collector supplies the
        // transient field ids that must be left out of the stored fields.
        CollectorResult relationshipsCollectorResult = relationshipsService.collectRelationships(enrichedArtifact);
        Artifact storableArtifact = enrichedArtifactToStorableArtifact(enrichedArtifact, relationshipsCollectorResult.getTransientFieldIds());
        // Locks are taken before any write, so the create or save and the relationship changes
        // below happen with the artifact's rows already locked.
        lockArtifact(storableArtifact.id, storableArtifact.blueprintVersionId);
        if (creation) {
            artifactDAO.create(storableArtifact);
            // The artifact row is created before its relationships, and every collected
            // relationship is new on creation.
            relationshipsService.createRelationships(relationshipsCollectorResult);
        } else {
            // Existing relationships are read before the save so they can be compared with the
            // newly collected set.
            CollectorResult existingRelations = CollectorResult.build(relationshipsService.getRelationshipsForArtifactId(enrichedArtifact.artifact.id));
            artifactDAO.save(storableArtifact);
            // Only the differences are applied: deletions first, then saves of changed ones, then
            // creations of new ones.
            CollectorResult.CollectorResultDiff diff = CollectorResult.computeDiff(existingRelations, relationshipsCollectorResult);

            relationshipsService.deleteRelationships(diff.toDelete);
            relationshipsService.saveRelationships(diff.toSave);
            relationshipsService.createRelationships(diff.toCreate);
        }

        // Signoffs on the input are written only when creating; on update they are neither stored
        // nor removed here.
        if (creation && CollectionUtils.isNotEmpty(enrichedArtifact.signoffs)) {
            for (Signoff signoff : enrichedArtifact.signoffs) {
                signoffDAO.create(signoff);
            }
        }

        // Re-reading returns the stored state with fresh enrichment rather than the caller's input
        // object.
        return getArtifact(storableArtifact.id);
    }

    /*
    *  Remove attachments as we extract the fields ids associated to transient fields from the input enrichedArtifact
    * */
    private Artifact enrichedArtifactToStorableArtifact(EnrichedArtifact ea, List<String> fieldIdsToExclude) {
        // Copies only id, blueprint version, name, status, workflow and filtered fields;
        // everything else on the input artifact is dropped.
        final Artifact artifact = ea.artifact;
        final Artifact storableArtifact = new Artifact();

        storableArtifact.id = artifact.id;
        storableArtifact.blueprintVersionId = artifact.blueprintVersionId;
        storableArtifact.name = artifact.name;
        storableArtifact.status = artifact.status;
        storableArtifact.workflow = artifact.workflow;
        // Entries whose key is in the exclusion list or whose value is null are dropped; for
        // fields {a:1, b:null, t:x} with exclusions [t] the result is {a:1}. The null filter is
        // needed because Collectors.toMap throws on null values.
        storableArtifact.fields = artifact.fields
            .entrySet()
            .stream()
            .filter(entry -> {return !fieldIdsToExclude.contains(entry.getKey());})
            .filter(entry -> {return (entry.getValue() != null);})
            .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
        // Attachments are always replaced by a new empty instance, whatever the input carried.
        storableArtifact.attachments = new Attachments();

        return storableArtifact;
    }

    @Override
    @GHMandatoryTransaction
    public void deleteArtifact(String artifactId, BlueprintVersionId blueprintVersionId) throws IOException {

        // Everything belonging to the artifact is locked before any of it is deleted.
        lockArtifact(artifactId, blueprintVersionId);

        signoffDAO.deleteByArtifact(artifactId);
        subscriptionsDataService.deleteForArtifact(artifactId);
        // Collects the artifact's own relationships, then adds reference relationships found by
        // entity id so those are removed too.
        CollectorResult existingRelations = CollectorResult.build(relationshipsService.getRelationshipsForArtifactId(artifactId));
        existingRelations.getReferenceRelationships().addAll(referenceRelationshipHandler.getRelationshipsByEntityId(java.util.Collections.singleton(artifactId)));
        // Governance settings are optional per artifact, so deletion is attempted only when a row
        // exists.
        if (autoGovernConfigurationDAO.exists(artifactId)) {
            autoGovernConfigurationDAO.delete(artifactId);
        }
        relationshipsService.deleteRelationships(existingRelations);
        // The artifact row goes last, after the signoffs, subscriptions, governance settings and
        // relationships tied to it.
        artifactDAO.delete(artifactId);
    }

    @Override
    public void lockArtifact(String artifactId, BlueprintVersionId blueprintVersionId) throws IOException {

        // When the system lock flag is enabled for this blueprint, the blueprint-level locks are
        // skipped and only the artifact-level rows below are locked.
        if (!SystemProvidedConstants.isArtifactsSystemLockEnabledForBlueprint(blueprintVersionId.blueprintId)) {

            // Blueprint, role assignment, permission, version, trace and signoff configuration
            // rows are locked in this fixed order.
            blueprintDAO.lock(blueprintVersionId.blueprintId);
            blueprintRoleAssignmentsDAO.lock(blueprintVersionId.blueprintId);
            blueprintPermissionsDAO.lock(blueprintVersionId.blueprintId);

            blueprintVersionDAO.lock(blueprintVersionId);
            blueprintVersionTraceDAO.lock(blueprintVersionId);
            signoffsConfigurationsDAO.lockByBlueprintVersion(blueprintVersionId);

        }

        // Artifact-level rows are locked on every call: the artifact, its reference and
        // uploaded-file relationships, signoffs, subscriptions and governance settings.
        artifactDAO.lock(artifactId);
        referenceRelationshipDAO.lockRelationshipsForArtifactId(artifactId);
        uploadedFileRelationshipDAO.lockRelationshipsForArtifactId(artifactId);
        signoffDAO.lockByArtifact(artifactId);
        subscriptionDAO.lockByArtifact(artifactId);
        autoGovernConfigurationDAO.lock(artifactId);

    }

    @Override
    @GHMandatoryTransaction
    public List<EnrichedArtifact> getArtifactAndAncestry(String artifactId) throws IOException {
        // One cache serves the whole chain, so ancestors sharing a blueprint version load it once.
        try (EnrichedBlueprintVersionContext.EnrichedBlueprintVersionContextContainer blueprintVersionCache = EnrichedBlueprintVersionContext.attachNewContextOrKeepExistingOne()) {
            return artifactDAO.getEnrichedArtifactAndAncestry(artifactId)
                    .stream()
                    .map(partial -> mapPartialEnrichedArtifactToEnrichedArtifact(blueprintVersionCache, partial))
                    .filter(Objects::nonNull)
                    .collect(Collectors.toList());
        }
    }

    @Nullable
    private
    EnrichedArtifact mapPartialEnrichedArtifactToEnrichedArtifact(
            EnrichedBlueprintVersionContext.EnrichedBlueprintVersionContextContainer enrichedBlueprintVersionContextContainer,
            @Nullable
            PartialEnrichedArtifact partialEnrichedArtifact) {
        // Null input yields null, which lets getArtifactOrNull and the ancestry filter work
        // without extra checks.
        if (partialEnrichedArtifact == null) {
            return null;
        }

        BlueprintVersionId bvId = partialEnrichedArtifact.artifact.blueprintVersionId;
        EnrichedBlueprintVersion enrichedBlueprintVersion =
                getWithCacheEnrichedBlueprintVersion_UncheckedIOException(enrichedBlueprintVersionContextContainer, bvId);

        // Blueprint-level parts come from the cached version, while artifact role assignments, the
        // artifact, signoffs and details come from the partial artifact.
        return EnrichedArtifact.build(
                enrichedBlueprintVersion.blueprint,
                enrichedBlueprintVersion.blueprintVersion,
                enrichedBlueprintVersion.blueprintVersionTrace,
                enrichedBlueprintVersion.blueprintRoleAssignments,
                partialEnrichedArtifact.artifactRoleAssignments,
                enrichedBlueprintVersion.blueprintPermissions,
                partialEnrichedArtifact.artifact,
                partialEnrichedArtifact.signoffs,
                partialEnrichedArtifact.enrichedArtifactDetails);
    }

}
