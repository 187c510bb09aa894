/*
 * Creates, saves, previews, deletes, reads, bulk-reads and searches governance artifacts, checking
 * the system lock, permissions and, for reads, the govern licence on each path. Writes share one
 * pipeline: lock check, load the stored artifact or blueprint version, compute the caller's roles,
 * check the matching permission, map the input to an enriched artifact, set its workflow, run the
 * Python logical hooks, then store and auto-subscribe. Reads pair each enriched artifact with the
 * caller's roles context and subscription level in a private holder, then let the mapper service
 * check read access and build the UI model. Bulk read and search stream their results inside
 * blueprint-version and user-roles cache contexts, carrying IOException through the lambdas as
 * UncheckedIOException and unwrapping it afterwards.
 */
package com.daltetra.gh.core.services.artifacts;

import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.gh.core.models.artifacts.Artifact;
import com.daltetra.gh.core.models.artifacts.ArtifactDescription;
import com.daltetra.gh.core.models.blueprints.BlueprintVersionStatus;
import com.daltetra.gh.core.models.enriched.EnrichedArtifact;
import com.daltetra.gh.core.models.enriched.EnrichedBlueprintVersion;
import com.daltetra.gh.core.models.roles.AssignedRolesAndPermissionsCtx;
import com.daltetra.gh.core.models.search.ArtifactFilter;
import com.daltetra.gh.core.models.search.ArtifactPostFilter;
import com.daltetra.gh.core.models.search.ArtifactSearchPagination;
import com.daltetra.gh.core.models.search.ArtifactSearchQuery;
import com.daltetra.gh.core.models.search.ArtifactSearchSourceConfig;
import com.daltetra.gh.core.models.subscriptions.Subscription;
import com.daltetra.gh.core.models.ui.UIArtifact;
import com.daltetra.gh.core.models.ui.UIArtifactException;
import com.daltetra.gh.core.models.ui.UIArtifactSearchResults;
import com.daltetra.gh.core.services.artifacts.context.EnrichedBlueprintVersionContext;
import com.daltetra.gh.core.services.blueprints.IBlueprintsDataService;
import com.daltetra.gh.core.services.mappers.IUIModelsMapperService;
import com.daltetra.gh.core.services.python_execution.IPythonExecutionService;
import com.daltetra.gh.core.services.python_execution.logical_hooks.HooksExecutionResult;
import com.daltetra.gh.core.services.roles_and_permissions.ICheckPermissionsService;
import com.daltetra.gh.core.services.roles_and_permissions.IRolesAndPermissionsService;
import com.daltetra.gh.core.services.roles_and_permissions.context.UserRolesCacheContext;
import com.daltetra.gh.core.services.subscriptions.ISubscriptionsService;
import com.daltetra.gh.core.services.system.SystemProvidedConstants;
import com.daltetra.gh.core.services.utils.GHReadonlyTransaction;
import com.daltetra.gh.core.services.utils.GHWriteTransaction;
import com.daltetra.gh.core.services.validation.IArtifactSearchQueryValidationService;
import com.daltetra.gh.core.services.validation.errors.ValidationException;
import com.daltetra.gh.core.storage.artifacts.IArtifactIDDAO;
import com.daltetra.gh.core.utils.Either;
import com.daltetra.gh.core.utils.IdentifiersUtils;
import com.daltetra.gh.core.utils.ValidatorUtils;
import com.daltetra.gh.security.PermissionsService;
import com.daltetra.gh.server.services.licensing.LicenseEnforcementService;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * All fields are injected Spring services, a constant and a static logger, so the only per-request
 * state is the caches each read method attaches for its own duration.
 */
@Service
public class ArtifactsService implements IArtifactsService {
    /**
     * Used by search when the query gives no page size or a size of zero; search actually collects
     * one item more than this to learn whether a next page exists.
     */
    public static final int DEFAULT_PAGE_SIZE = 20;

    @Autowired private IArtifactsDataService artifactsDataService;
    @Autowired private IBlueprintsDataService blueprintsDataService;
    @Autowired private IArtifactIDDAO artifactIDDAO;
    @Autowired private IArtifactPostFilterService artifactPostFilterService;
    @Autowired private IPythonExecutionService pythonExecutionService;
    @Autowired private IRolesAndPermissionsService rolesAndPermissionsService;
    @Autowired private IUIModelsMapperService uiModelsMapperService;
    @Autowired private ICheckPermissionsService checkPermissionsService;
    @Autowired private LicenseEnforcementService licenseEnforcementService;
    @Autowired private IArtifactSearchQueryValidationService artifactSearchQueryValidationService;
    @Autowired private PermissionsService permissionsService;
    @Autowired private ISubscriptionsService subscriptionsService;
    @Autowired private IArtifactWorkflowService artifactWorkflowService;

    /**
     * Built once per artifact by getEnrichedArtifactAndCurrentUserDataCtx_UncheckedIOException, so
     * that search's post-filters and its UI mapping reuse one roles computation instead of each
     * computing it again.
     */
    private static class EnrichedArtifactWithCurrentUserDataCtx {
        public EnrichedArtifact enrichedArtifact;
        public AssignedRolesAndPermissionsCtx assignedRolesAndPermissionsCtx;
        /**
         * Null only for callers that are not USER_FROM_UI and have no subscription; for UI callers
         * a missing level is replaced by INO before it gets here.
         */
        @Nullable
        public Subscription.SubscriptionLevel subscriptionLevel;

        public EnrichedArtifactWithCurrentUserDataCtx(EnrichedArtifact enrichedArtifact, AssignedRolesAndPermissionsCtx assignedRolesAndPermissionsCtx, @Nullable Subscription.SubscriptionLevel subscriptionLevel) {
            this.enrichedArtifact = enrichedArtifact;
            this.assignedRolesAndPermissionsCtx = assignedRolesAndPermissionsCtx;
            this.subscriptionLevel = subscriptionLevel;
        }
    }

    /**
     * Only the generated id goes back to the caller; the stored enriched artifact stays inside
     * this service.
     */
    @Override
    @GHWriteTransaction
    public ArtifactDescription createArtifact(AuthCtx authCtx, Artifact inputArtifactInCreation) throws IOException, DKUSecurityException, LimitsStatusComputer.LicenseLimitException {
        EnrichedArtifact createdEnrichedArtifact = storeNewArtifactAndSubscribe(authCtx, inputArtifactInCreation);
        return ArtifactDescription.build(createdEnrichedArtifact.artifact.id);
    }

    @Override
    @GHWriteTransaction
    public UIArtifact saveArtifact(AuthCtx authCtx, Artifact inputArtifact) throws IOException, DKUSecurityException {
        return storeExistingArtifactAndReturnUIArtifact(authCtx, inputArtifact);
    }

    /**
     * Runs the same lock check, permission check, mapping, workflow preparation and update hooks
     * as saveArtifact, but in a read-only transaction with no store and no automatic subscription,
     * so the returned UI artifact previews a save.
     */
    @Override
    @GHReadonlyTransaction
    public UIArtifact prepareSaveArtifact(AuthCtx authCtx, Artifact inputArtifact) throws IOException, DKUSecurityException {
        EnrichedArtifact preparedEnrichedArtifact = prepareExistingArtifact(authCtx, inputArtifact);
        // The subscription is only looked up here; it may be null, which
        // checkArtifactReadPermissionsAndMapToUIArtifact handles.
        return checkArtifactReadPermissionsAndMapToUIArtifact(authCtx, preparedEnrichedArtifact, subscriptionsService.getSubscriptionOrNull(authCtx, inputArtifact.id));
    }

    @Override
    @GHWriteTransaction
    public void deleteArtifact(AuthCtx authCtx, String artifactId) throws IOException, DKUSecurityException {
        // The stored artifact is loaded first because both the lock check and the roles
        // computation use its stored blueprint rather than anything from the caller.
        EnrichedArtifact existingEnrichedArtifact = artifactsDataService.getArtifact(artifactId);
        checkLockedSystemArtifact(authCtx, existingEnrichedArtifact.blueprint.id);
        AssignedRolesAndPermissionsCtx assignedRolesAndPermissionsCtx = rolesAndPermissionsService.computeAssignedRolesAndPermissionsCtxAtExistingArtifactLevel(authCtx, existingEnrichedArtifact);
        checkPermissionsService.checkArtifactDeletePermission(authCtx, assignedRolesAndPermissionsCtx.effectivePermissionsItem, existingEnrichedArtifact.artifact.id);
        // Deletion hooks run before the data is removed, so they still see the artifact; if they
        // throw, the delete call below is never reached.
        pythonExecutionService.applyLogicalHooksForDeletion(existingEnrichedArtifact, authCtx.getIdentifier());
        artifactsDataService.deleteArtifact(existingEnrichedArtifact.artifact.id, existingEnrichedArtifact.artifact.blueprintVersionId);
    }

    @Override
    @GHReadonlyTransaction
    public UIArtifact getArtifact(AuthCtx authCtx, String artifactId) throws IOException, DKUSecurityException {
        EnrichedArtifact enrichedArtifact = artifactsDataService.getArtifact(artifactId);
        Subscription subscription = subscriptionsService.getSubscriptionOrNull(authCtx, artifactId);
        return checkArtifactReadPermissionsAndMapToUIArtifact(authCtx, enrichedArtifact, subscription);
    }

    /**
     * Returns one entry per artifact the search finds, Left when the read check denies it, plus a
     * Left NotFoundException for each requested id the search did not return.
     */
    @Override
    @GHWriteTransaction
    public List<Either<UIArtifactException, UIArtifact>> getArtifactsOrExceptions(AuthCtx authCtx, List<String> artifactIds, @Nullable Boolean archived) throws IOException, DKUSecurityException {
        // Only available with a govern licence
        licenseEnforcementService.checkReadGovernAllowed(authCtx);

        // Filter on given artifact ids
        List<ArtifactFilter> artifactFilters = Lists.newArrayList(ArtifactFilter.ArtifactsArtifactFilter.build(artifactIds));

        // Filter (or not) on archive status
        if (archived != null) {
            // With this filter, an artifact whose archive status differs is not returned by the
            // search and is therefore reported as not found below.
            artifactFilters.add(ArtifactFilter.ArchivedStatusArtifactFilter.build(archived));
        }

        // Assigned inside the try blocks and then extended with not-found entries, so it must be a
        // mutable list; Collectors.toList() gives an ArrayList in practice.
        List<Either<UIArtifactException, UIArtifact>> result;
        // For caches
        try (EnrichedBlueprintVersionContext.EnrichedBlueprintVersionContextContainer blueprintVersionCache = EnrichedBlueprintVersionContext.attachNewContextOrKeepExistingOne()) {
            // No sort and no cursor are passed, so every artifact matching the id and archive
            // filters is streamed.
            try (Stream<EnrichedArtifact> searchResults = artifactsDataService.searchArtifactsStream(ArtifactSearchSourceConfig.AllArtifactSearchSource.build(), artifactFilters, null, null);
                 UserRolesCacheContext.ContextContainer rolesCache = UserRolesCacheContext.attachNewContext()) {
                // Subscription levels for all requested ids come from one call; an artifact absent
                // from the map maps with a null level.
                Map<String, Subscription.SubscriptionLevel> subscriptions = subscriptionsService.getSubscriptionsMap(authCtx, artifactIds);

                // The stream is fully collected inside the try, because the search stream and the
                // roles cache close as soon as it ends.
                result = searchResults
                    .map(enrichedArtifact -> mapToUIArtifactsOrUIArtifactException_NoLicenseCheck_UncheckedIOException(authCtx, enrichedArtifact, subscriptions.get(enrichedArtifact.artifact.id)))
                    .collect(Collectors.toList());
            } catch (UncheckedIOException uncheckedIOException) {
                // Restores the checked IOException thrown inside the mapping lambdas, so callers
                // see the exception type the method declares.
                throw uncheckedIOException.getCause();
            }
        }

        // Requested artifacts that the search did not return are reported as not found
        Set<String> requestedArtifactIds = new HashSet<>(artifactIds);
        // A quick check before the scan: with ids a, a and b the set has 2 entries, so if the
        // search returns a and b the sizes match and no not-found entries are added. Duplicate ids
        // are collapsed by the set.
        if (requestedArtifactIds.size() != result.size()) {
            // We need to add not-found exceptions for missing artifacts that should have been returned
            Set<String> existingArtifactIds = result.stream().
                map(i -> i.isRight() ? i.getRight().artifact.id : i.getLeft().artifactId).
                collect(Collectors.toSet());
            for (String artifactId : requestedArtifactIds) {
                if (!existingArtifactIds.contains(artifactId)) {
                    // Not-found entries are appended after all search results.
                    result.add(Either.left(UIArtifactException.build(artifactId, new NotFoundException("Artifact item does not exist: " + artifactId))));
                }
            }
        }

        return result;
    }

    /**
     * Pages through artifacts the caller can read, after the query's post-filters; artifacts
     * failing the read check are dropped silently, unlike in getArtifactsOrExceptions.
     */
    @Override
    @GHWriteTransaction
    public UIArtifactSearchResults search(AuthCtx authCtx, ArtifactSearchQuery artifactSearchQuery) throws IOException, DKUSecurityException {
        // Only available with a govern licence
        licenseEnforcementService.checkReadGovernAllowed(authCtx);

        // Before applying anything, check the artifact search query is valid
        artifactSearchQueryValidationService.validateArtifactSearchQuery(artifactSearchQuery);

        // Extract and optionally augment pagination for search query: increase size one by one to know if there is a next page
        // we apply this rule only when all is false
        ArtifactSearchPagination artifactSearchPagination = artifactSearchQuery.artifactSearchPagination;
        // When the query carries a pagination object, the default page size below is written into
        // that object, so the caller's query is changed; a missing one is replaced by a local
        // object only.
        if (artifactSearchPagination == null) {
            artifactSearchPagination = new ArtifactSearchPagination();
        }
        // Zero is treated like an unset size, so a request for zero items still returns up to 20.
        if(artifactSearchPagination.pageSize == null || artifactSearchPagination.pageSize == 0) {
            artifactSearchPagination.pageSize = DEFAULT_PAGE_SIZE;
        }

        List<UIArtifact> uiArtifactsPaginated;
        // Search query
        // For caches
        try (EnrichedBlueprintVersionContext.EnrichedBlueprintVersionContextContainer blueprintVersionCache = EnrichedBlueprintVersionContext.attachNewContextOrKeepExistingOne()) {
            // The query's sort and the lastArtifactId cursor go straight to the data service; the
            // cursor is null when no pagination was sent.
            try (Stream<EnrichedArtifact> enrichedArtifactStream = artifactsDataService.searchArtifactsStream(artifactSearchQuery.artifactSearchSource, artifactSearchQuery.artifactFilters, artifactSearchQuery.artifactSearchSort, artifactSearchPagination.lastArtifactId);
                UserRolesCacheContext.ContextContainer rolesCache = UserRolesCacheContext.attachNewContext()) {
                // The result set is unknown up front, so every subscription of the user is loaded
                // once instead of looking up ids per artifact.
                Map<String, Subscription.SubscriptionLevel> subscriptions = subscriptionsService.getSubscriptionsMapForUser(authCtx);

                // Steps run lazily per artifact: roles once, then post-filters, then the read
                // check. Because the limit below is applied after the filtering, a page counts
                // only artifacts that passed both, and only as many stored artifacts are pulled as
                // are needed to fill it.
                Stream<UIArtifact> uiArtifactStream = enrichedArtifactStream
                    .map(enrichedArtifact -> getEnrichedArtifactAndCurrentUserDataCtx_UncheckedIOException(authCtx, enrichedArtifact, subscriptions.get(enrichedArtifact.artifact.id)))
                    .filter(enrichedArtifactWithCurrentUserDataCtx -> applyArtifactPostFilters(enrichedArtifactWithCurrentUserDataCtx, artifactSearchQuery.artifactPostFilters))
                    .map(enrichedArtifactWithCurrentUserDataCtx -> mapToUIArtifactsOrUIArtifactException_NoLicenseCheck_UncheckedIOException(authCtx, enrichedArtifactWithCurrentUserDataCtx))
                    .filter(Either::isRight)
                    .map(Either::getRight);

                // We fetch one more to know if there is a next page (if this is not requested by the all flag)
                if (artifactSearchPagination.all == null || !artifactSearchPagination.all) {
                    // With a page size of 20 the stream stops at 21 items; the long addition keeps
                    // the limit from overflowing when pageSize is Integer.MAX_VALUE.
                    uiArtifactStream = uiArtifactStream.limit(artifactSearchPagination.pageSize + 1L);
                }

                uiArtifactsPaginated = uiArtifactStream.collect(Collectors.toList());
            } catch (UncheckedIOException uncheckedIOException) {
                throw uncheckedIOException.getCause();
            }
        }

        // Do we have a next page ?
        // If we asked for all artifact the answer is obviously no
        boolean hasNextPage = uiArtifactsPaginated.size() > artifactSearchPagination.pageSize;
        // With all set there is no limit, so the list can be longer than pageSize, yet a next page
        // is never reported.
        if (artifactSearchPagination.all != null && artifactSearchPagination.all) {
            hasNextPage = false;
        }

        // If we are in simple pagination mode (with next page), remove the last item
        if (hasNextPage) {
            // Drops the extra probe item: 21 collected with a page size of 20 returns 20 items
            // with hasNextPage true.
            uiArtifactsPaginated.remove(uiArtifactsPaginated.size() - 1);
        }

        return UIArtifactSearchResults.build(hasNextPage, uiArtifactsPaginated);
    }

    /**
     * The lock check uses the blueprint id from the caller's input, since no stored artifact
     * exists yet.
     */
    private EnrichedArtifact storeNewArtifactAndSubscribe(AuthCtx authCtx, Artifact inputArtifactInCreation) throws IOException, DKUSecurityException, LimitsStatusComputer.LicenseLimitException {
        checkLockedSystemArtifact(authCtx, inputArtifactInCreation.blueprintVersionId.blueprintId);

        // Ids are only ever generated below from artifactIDDAO, so a caller-supplied id is
        // rejected.
        if (inputArtifactInCreation.id != null) {
            throw new ValidationException("Artifact ID `" + inputArtifactInCreation.id + "` cannot be set in creation");
        }
        EnrichedBlueprintVersion enrichedBlueprintVersion = blueprintsDataService.getBlueprintVersion(inputArtifactInCreation.blueprintVersionId);
        // Only blueprint versions that are neither DRAFT nor ARCHIVED accept new artifacts.
        if (enrichedBlueprintVersion.blueprintVersionTrace.status == BlueprintVersionStatus.DRAFT) {
            throw new ValidationException("Cannot create an artifact on a draft blueprint version with id: " + enrichedBlueprintVersion.blueprintVersion.id);
        }
        if (enrichedBlueprintVersion.blueprintVersionTrace.status == BlueprintVersionStatus.ARCHIVED) {
            throw new ValidationException("Cannot create an artifact on an archived blueprint version with id: " + enrichedBlueprintVersion.blueprintVersion.id);
        }

        // Roles are computed at blueprint-version level because the artifact does not exist yet
        // for an artifact-level computation.
        AssignedRolesAndPermissionsCtx assignedRolesAndPermissionsCtx = rolesAndPermissionsService.computeAssignedRolesAndPermissionsCtxAtBlueprintVersionLevel(authCtx, enrichedBlueprintVersion);
        checkPermissionsService.checkArtifactCreatePermission(authCtx, assignedRolesAndPermissionsCtx.effectivePermissionsItem, enrichedBlueprintVersion.blueprint.id);

        // The id is written into the caller's Artifact object itself and is set only after every
        // validation and permission check has passed.
        inputArtifactInCreation.id = IdentifiersUtils.buildArtifactId(artifactIDDAO.newId());
        EnrichedArtifact newEnrichedArtifact = uiModelsMapperService.buildEnrichedArtifactFromInputArtifactForCreation(assignedRolesAndPermissionsCtx, enrichedBlueprintVersion, inputArtifactInCreation);
        // The workflow is initialized before the creation hooks so that the hooks see it.
        newEnrichedArtifact.artifact.workflow = artifactWorkflowService.initializeWorkflow(newEnrichedArtifact);

        // The hooks return their own enriched artifact, and that result, not newEnrichedArtifact,
        // is what gets stored.
        HooksExecutionResult hooksExecutionResult = pythonExecutionService.applyLogicalHooksForCreation(newEnrichedArtifact, authCtx.getIdentifier());

        // The flag is true only on this creation path; storeExistingArtifact passes false.
        EnrichedArtifact storedArtifact = artifactsDataService.storeArtifact(hooksExecutionResult.newEnrichedArtifact, true);
        // Subscribes using the id of the stored artifact, after the store has succeeded.
        subscriptionsService.automaticSubscribe(authCtx, storedArtifact.artifact.id);

        return storedArtifact;
    }

    private EnrichedArtifact storeExistingArtifact(AuthCtx authCtx, Artifact inputArtifact) throws IOException, DKUSecurityException {
        return artifactsDataService.storeArtifact(prepareExistingArtifact(authCtx, inputArtifact), false);
    }

    // The checks, the mapping and the update hooks of a save, without storing the result
    private EnrichedArtifact prepareExistingArtifact(AuthCtx authCtx, Artifact inputArtifact) throws IOException, DKUSecurityException {
        // Checks the caller-supplied blueprint id; the version check at the next step then ties it
        // to the stored artifact, because a mismatch is rejected.
        checkLockedSystemArtifact(authCtx, inputArtifact.blueprintVersionId.blueprintId);

        EnrichedArtifact existingEnrichedArtifact = artifactsDataService.getArtifact(inputArtifact.id);

        // A save cannot move an artifact to another blueprint version; the comparison uses the id
        // type's equals.
        ValidatorUtils.validateThat(Objects.equals(existingEnrichedArtifact.blueprintVersion.id, inputArtifact.blueprintVersionId), "Invalid blueprint version ID: " + inputArtifact.blueprintVersionId + " , it must match the current one: " + existingEnrichedArtifact.blueprintVersion.id);

        // Permissions come from the stored artifact, not the input, so edit rights depend on the
        // artifact's current state rather than on the changes being made.
        AssignedRolesAndPermissionsCtx assignedRolesAndPermissionsCtx = rolesAndPermissionsService.computeAssignedRolesAndPermissionsCtxAtExistingArtifactLevel(authCtx, existingEnrichedArtifact);
        checkPermissionsService.checkArtifactWritePermission(authCtx, assignedRolesAndPermissionsCtx.effectivePermissionsItem, existingEnrichedArtifact.artifact.id);

        EnrichedArtifact newEnrichedArtifact = uiModelsMapperService.buildEnrichedArtifactFromInputArtifactForSave(assignedRolesAndPermissionsCtx, existingEnrichedArtifact, inputArtifact);
        // The workflow is derived from both the stored artifact and the mapped new artifact,
        // before the update hooks run.
        newEnrichedArtifact.artifact.workflow = artifactWorkflowService.prepareWorkflowForSaving(existingEnrichedArtifact, newEnrichedArtifact.artifact, true);

        // Update hooks receive both the new and the existing artifact, and their returned artifact
        // replaces the mapped one.
        HooksExecutionResult hooksExecutionResult = pythonExecutionService.applyLogicalHooksForUpdate(newEnrichedArtifact, existingEnrichedArtifact, authCtx.getIdentifier());

        return hooksExecutionResult.newEnrichedArtifact;
    }

    private UIArtifact storeExistingArtifactAndReturnUIArtifact(AuthCtx authCtx, Artifact inputArtifact) throws IOException, DKUSecurityException {
        EnrichedArtifact savedEnrichedArtifact = storeExistingArtifact(authCtx, inputArtifact);

        // Automatically subscribe the current user to the saved artifact
        Subscription subscription = subscriptionsService.automaticSubscribe(authCtx, savedEnrichedArtifact.artifact.id);

        // Uses the subscription just created, so the returned UI artifact reflects it.
        return checkArtifactReadPermissionsAndMapToUIArtifact(authCtx, savedEnrichedArtifact, subscription);
    }

    /**
     * Shared by the get, save and preview paths. The roles context is computed before the licence
     * check, and an IOException from that computation arrives here as UncheckedIOException,
     * because nothing in this method unwraps it.
     */
    @Override
    public UIArtifact checkArtifactReadPermissionsAndMapToUIArtifact(AuthCtx authCtx, EnrichedArtifact enrichedArtifact, @Nullable Subscription subscription) throws IOException, DKUSecurityException {
        EnrichedArtifactWithCurrentUserDataCtx enrichedArtifactWithCurrentUserDataCtx = getEnrichedArtifactAndCurrentUserDataCtx_UncheckedIOException(authCtx, enrichedArtifact, subscription == null ? null : subscription.subscriptionLevel);
        // Only available with a govern licence
        licenseEnforcementService.checkReadGovernAllowed(authCtx);
        return uiModelsMapperService.checkReadAndMapEnrichedArtifactToUIArtifact(
            permissionsService.isGovernArchitect(authCtx),
            enrichedArtifactWithCurrentUserDataCtx.assignedRolesAndPermissionsCtx,
            enrichedArtifactWithCurrentUserDataCtx.enrichedArtifact,
            enrichedArtifactWithCurrentUserDataCtx.subscriptionLevel
        );
    }

    /**
     * Computes the per-artifact holder, then delegates. It checks no licence, so every caller has
     * to call checkReadGovernAllowed first, as the bulk-read and search methods do.
     */
    @Override
    public Either<UIArtifactException, UIArtifact> mapToUIArtifactsOrUIArtifactException_NoLicenseCheck_UncheckedIOException(AuthCtx authCtx, EnrichedArtifact enrichedArtifact, @Nullable Subscription.SubscriptionLevel subscriptionLevel) {
        return  mapToUIArtifactsOrUIArtifactException_NoLicenseCheck_UncheckedIOException(authCtx, getEnrichedArtifactAndCurrentUserDataCtx_UncheckedIOException(authCtx, enrichedArtifact, subscriptionLevel));
    }

    /**
     * A denied read becomes a Left carrying the artifact id, so one forbidden artifact does not
     * fail a whole batch; IOException is wrapped so that this can run inside stream lambdas.
     */
    private Either<UIArtifactException, UIArtifact> mapToUIArtifactsOrUIArtifactException_NoLicenseCheck_UncheckedIOException(AuthCtx authCtx, EnrichedArtifactWithCurrentUserDataCtx enrichedArtifactWithCurrentUserDataCtx) {
        String artifactId = enrichedArtifactWithCurrentUserDataCtx.enrichedArtifact.artifact.id;
        try {
            return Either.right(uiModelsMapperService.checkReadAndMapEnrichedArtifactToUIArtifact(
                permissionsService.isGovernArchitect(authCtx),
                enrichedArtifactWithCurrentUserDataCtx.assignedRolesAndPermissionsCtx,
                enrichedArtifactWithCurrentUserDataCtx.enrichedArtifact
                , enrichedArtifactWithCurrentUserDataCtx.subscriptionLevel
            ));
        } catch (DKUSecurityException e) {
            return Either.left(UIArtifactException.build(artifactId, e));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private boolean applyArtifactPostFilters(
        EnrichedArtifactWithCurrentUserDataCtx enrichedArtifactWithCurrentUserDataCtx,
        List<ArtifactPostFilter> artifactPostFilters) {
        // A null or empty list keeps every artifact.
        if (CollectionUtils.isEmpty(artifactPostFilters)) {
            return true;
        }

        EnrichedArtifact enrichedArtifact = enrichedArtifactWithCurrentUserDataCtx.enrichedArtifact;
        AssignedRolesAndPermissionsCtx assignedRolesAndPermissionsCtx = enrichedArtifactWithCurrentUserDataCtx.assignedRolesAndPermissionsCtx;

        // Filters combine with AND: one failing filter excludes the artifact, and evaluation stops
        // at the first failure.
        return artifactPostFilters
            .stream()
            .allMatch(artifactPostFilter -> artifactPostFilterService.filter(enrichedArtifact, assignedRolesAndPermissionsCtx, artifactPostFilter));
    }

    /**
     * UI callers always get a level, INO when they have no subscription; other auth sources keep a
     * null level as it came.
     */
    private EnrichedArtifactWithCurrentUserDataCtx getEnrichedArtifactAndCurrentUserDataCtx_UncheckedIOException(AuthCtx authCtx, EnrichedArtifact enrichedArtifact, @Nullable Subscription.SubscriptionLevel subscriptionLevel) {
        try {
            return new EnrichedArtifactWithCurrentUserDataCtx(
                enrichedArtifact,
                rolesAndPermissionsService.computeAssignedRolesAndPermissionsCtxAtExistingArtifactLevel(authCtx, enrichedArtifact),
                authCtx.getAuthSource() == AuthCtx.AuthSource.USER_FROM_UI ? Optional.ofNullable(subscriptionLevel).orElse(Subscription.SubscriptionLevel.INO) : subscriptionLevel
            );
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private void checkLockedSystemArtifact(AuthCtx authCtx, String blueprintId) {
        // Govern architects bypass the system lock entirely.
        if(permissionsService.isGovernArchitect(authCtx)) {
            return;
        }

        // Any other caller is rejected for a blueprint whose system lock is enabled, on create,
        // save, preview and delete alike.
        if(SystemProvidedConstants.isArtifactsSystemLockEnabledForBlueprint(blueprintId)) {
            throw new ValidationException("Cannot modify a locked system artifact with blueprint id `" + blueprintId + "`");
        }
    }


    private static final DKULogger logger = DKULogger.getLogger("gh.services.artifact");
}
