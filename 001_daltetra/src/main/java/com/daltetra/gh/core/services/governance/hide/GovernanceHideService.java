package com.daltetra.gh.core.services.governance.hide;

import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dss_gh.api.models.identifiers.DSSProjectIdentifier;
import com.daltetra.gh.core.models.enriched.EnrichedArtifact;
import com.daltetra.gh.core.models.fields.definitions.FieldDefinition;
import com.daltetra.gh.core.models.fields.definitions.types.bool.BooleanFieldDefinition;
import com.daltetra.gh.core.models.roles.AssignedRolesAndPermissionsCtx;
import com.daltetra.gh.core.models.search.ArtifactFilter;
import com.daltetra.gh.core.models.search.ArtifactSearchSourceConfig;
import com.daltetra.gh.core.services.artifacts.IArtifactsDataService;
import com.daltetra.gh.core.services.dss.search_artifacts.DSSIntegrationArtifactsSearchQueryBuilder;
import com.daltetra.gh.core.services.dss.sync.DSSObjectsToArtifactMapperService;
import com.daltetra.gh.core.services.governance.IGovernancePermissionService;
import com.daltetra.gh.core.services.governance.IGovernanceQueueExecutorService;
import com.daltetra.gh.core.services.governance.utils.GovernanceUtils;
import com.daltetra.gh.core.services.roles_and_permissions.ICheckPermissionsService;
import com.daltetra.gh.core.services.roles_and_permissions.IRolesAndPermissionsService;
import com.daltetra.gh.core.services.roles_and_permissions.context.UserRolesCacheContext;
import com.daltetra.gh.core.services.system.ISystemArtifactService;
import com.daltetra.gh.core.services.system.SystemProvidedConstants;
import com.daltetra.gh.core.services.utils.GHWriteTransaction;
import com.daltetra.gh.core.services.utils.ITransactionHandler;
import com.daltetra.gh.core.services.validation.errors.ValidationException;
import com.daltetra.gh.core.storage.artifacts.IArtifactDAO;
import com.daltetra.gh.core.storage.search.IArtifactSearchDAO;
import com.daltetra.gh.server.services.licensing.LicenseEnforcementService;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class GovernanceHideService implements IGovernanceHideService {

    private static final DKULogger logger = DKULogger.getLogger("gh.services.govern-hide");

    @Autowired
    private LicenseEnforcementService licenseEnforcementService;
    @Autowired
    private IGovernancePermissionService governancePermissionService;
    @Autowired
    private IArtifactDAO artifactDAO;
    @Autowired
    private ITransactionHandler transactionHandler;
    @Autowired
    private IArtifactsDataService artifactsDataService;
    @Autowired
    private ISystemArtifactService systemArtifactService;
    @Autowired
    private IArtifactSearchDAO artifactSearchDAO;
    @Autowired
    private IGovernanceQueueExecutorService automaticGovernanceQueueService;
    @Autowired
    private IRolesAndPermissionsService rolesAndPermissionsService;
    @Autowired
    private ICheckPermissionsService checkPermissionsService;

    /**
     * Changes visibility of the Governable Item attached to the provided Artifact Ids.
     * All descendants Governable Items are also hidden/shown.
     * To hide an Artifact, how much privilege is required and possible impacts of the WebApp are defined with
     * {@link #systemSetArtifactVisibility(EnrichedArtifact, boolean)}.
     *
     * @param authCtx         The context
     * @param artifactIds     The list of Artifact Ids of artifacts to hide or show.
     * @param hidden          True to hide, False to show
     * @throws DKUSecurityException If the user lacks permissions to hide these artifacts.
     */
    @Override
    public List<String> setArtifactVisibilities(AuthCtx authCtx, List<String> artifactIds, boolean hidden) throws IOException, DKUSecurityException {
        licenseEnforcementService.checkWriteGovernAllowed(authCtx);

        var modifiedArtifacts = new ArrayList<String>();

        // All artifacts are changed in one write transaction, so a failure on any id, whether
        // permission or validation, commits none of them.
        try (var rolesCache = UserRolesCacheContext.attachNewContext();
             var ts = transactionHandler.openNewWriteTransaction()) {

            for (String artifactId : artifactIds) {
                EnrichedArtifact enrichedArtifact = artifactsDataService.getArtifact(artifactId);

                AssignedRolesAndPermissionsCtx assignedRolesAndPermissionsCtx = rolesAndPermissionsService.computeAssignedRolesAndPermissionsCtxAtExistingArtifactLevel(authCtx, enrichedArtifact);

                // Read access is required before the create-permission check, so an unreadable
                // artifact fails here first.
                checkPermissionsService.checkArtifactReadPermission_NoLicenseCheck(assignedRolesAndPermissionsCtx.effectivePermissionsItem, enrichedArtifact.artifact.id);

                boolean hasPermission = governancePermissionService.hasAtLeastOneBPVWithCreatePermission(authCtx, GovernanceUtils.getDefaultGoverningBlueprintIdForDSSArtifact(enrichedArtifact.artifact));
                if (!hasPermission){
                    throw new UnauthorizedException("Permission denied: unable to change this item visibility " + enrichedArtifact.artifact.name, "governable-items-visibility-change-denied");
                }

                // The same id may be added more than once if an artifact is listed and is also a
                // descendant of another listed artifact.
                modifiedArtifacts.addAll(systemSetArtifactVisibility(enrichedArtifact, hidden));
            }

            ts.commit();
        }

        // Only un-hidden artifacts are queued for auto-governance, and only after the commit, so
        // the queue sees the saved state.
        if (!hidden) {
            try{
                automaticGovernanceQueueService.addToGovernanceQueue(modifiedArtifacts);
            }catch (Exception e){
                logger.error("Failed to add artifacts to the auto-governance queue", e);
            }
        }

        return modifiedArtifacts;
    }

    /**
     * Changes visibility of the Artifact and all its descendants. Only is allowed if the Artifact CAN be hidden
     * E.g. If trying to un-hide if an ancestor is hidden, it is impossible.
     * Control of the level of privilege (who can can hide/show an artifact) is handled by the caller.
     *
     * @param enrichedArtifact The artifact to potentially hide.
     */
    @Override
    @GHWriteTransaction
    public List<String> systemSetArtifactVisibility(EnrichedArtifact enrichedArtifact, boolean hidden) throws IOException {
        // If artifact is governed, we can't apply the hiding
        if (hidden && enrichedArtifact.artifact.fields.get("governed_by") != null) {
            // Only the entry artifact is checked here; governed descendants are checked later in
            // setChildrenVisibility.
            throw new ValidationException(String.format("Unable to hide Artifact '%s', as it is governed.", enrichedArtifact.artifact.id));
        }

        if (!checkEntryArtifactVisibilityCanBeUpdated(enrichedArtifact, hidden)) {
            // Returning early also skips the children, so hiding an already-hidden parent leaves
            // any visible children as they are.
            return Collections.emptyList(); // State already exists, not much to do.
        }

        if (!hidden){
            List<EnrichedArtifact> artifactAndAncestry = artifactsDataService.getArtifactAndAncestry(enrichedArtifact.artifact.id);
            // Drops the artifact itself, leaving only ancestors; the artifact's own hidden flag is
            // about to be replaced, so it must not block the un-hide.
            artifactAndAncestry.remove(0);
            for (EnrichedArtifact parent : artifactAndAncestry) {
                if (Objects.equals(parent.artifact.fields.get("hidden_in_governable_items_table"), true)) {
                    throw new ValidationException(String.format("The Artifact '%s' can't be un-hidden, as its ancestor Artifact '%s' is hidden.",
                            enrichedArtifact.artifact.id, parent.artifact.id));
                }
            }
        }

        // Set the visibility of all children, if any are governed, raise an exception
        List<String> updatedArtifactIds = setChildrenVisibility(enrichedArtifact, hidden);

        // Update the entry artifact last, once its children have been updated
        updateEntryArtifact(enrichedArtifact, updatedArtifactIds, hidden);

        return updatedArtifactIds;
    }

    /**
     * Set the visibility of all the children of the Artifact. Only is allowed if the Artifact CAN be hidden
     * E.g. If trying to un-hide if an ancestor is hidden, it is impossible.
     *
     * @param enrichedArtifact The artifact whose children to potentially hide.
     */
    @Override
    @GHWriteTransaction
    public List<String> systemSetChildrenVisibility(EnrichedArtifact enrichedArtifact, boolean hidden) throws IOException {
        if (!hidden){
            List<EnrichedArtifact> artifactAndAncestry = artifactsDataService.getArtifactAndAncestry(enrichedArtifact.artifact.id);
            // Unlike the entry path, the artifact itself is kept in the list, so un-hiding
            // children fails while the parent is still hidden.
            for (EnrichedArtifact parent : artifactAndAncestry) {
                if (Objects.equals(parent.artifact.fields.get("hidden_in_governable_items_table"), true)) {
                    throw new ValidationException(String.format("The Artifact '%s' can't be un-hidden, as its ancestor Artifact '%s' is hidden.",
                            enrichedArtifact.artifact.id, parent.artifact.id));
                }
            }
        }

        return setChildrenVisibility(enrichedArtifact, hidden);
    }

    /**
     * Sets the visibility of all children matching the children fetching filters, in one batch update
     */
    private List<String> setChildrenVisibility(EnrichedArtifact enrichedArtifact, boolean hidden) throws IOException {
        List<String> updatedArtifactIds = new ArrayList<>();

        Optional<List<ArtifactFilter>> possibleChildrenFetchingFilters = buildPotentialChildrenFetchingFilters(enrichedArtifact, hidden);

        if (possibleChildrenFetchingFilters.isPresent()) {
            List<ArtifactFilter> childrenToUpdateFilters = possibleChildrenFetchingFilters.get();

            // Hiding is refused if any of the children to update is governed
            if (hidden) {
                // Counts governed children among those that would change; one or more aborts the
                // whole hide before any child is written.
                long governedChildrenCount = artifactSearchDAO.searchCount(ArtifactSearchSourceConfig.AllArtifactSearchSource.build(),
                        Stream.concat(
                                childrenToUpdateFilters.stream(),
                                Stream.of(DSSIntegrationArtifactsSearchQueryBuilder.buildFieldValueArtifactFilter("governed_by", null, true, true))
                        ).collect(Collectors.toList())
                );

                if (governedChildrenCount > 0) {
                    throw new ValidationException(buildGovernedChildrenExceptionString(enrichedArtifact.artifact.id, governedChildrenCount, childrenToUpdateFilters));
                }
            }

            // The returned ids hold only the children that actually changed, since the filters
            // skip those already in the target state.
            updatedArtifactIds.addAll(artifactDAO.batchUpdateArtifactsField(childrenToUpdateFilters, "hidden_in_governable_items_table", hidden));
        }

        return updatedArtifactIds;
    }

    /**
     * Build an exception string when trying to hide an artifact with governed children.
     * Formats IDs of the 5 first governed children to provide some helpful information to the user.
     */
    private String buildGovernedChildrenExceptionString(String artifactId, long governedChildrenCount, List<ArtifactFilter> childrenToUpdateFilters) throws IOException {
        String governedChildrenMessage;
        int fetchedIdsLimit;
        if (governedChildrenCount > 5) {
            governedChildrenMessage = "5 first";
            fetchedIdsLimit = 5;
        } else {
            governedChildrenMessage = String.valueOf(governedChildrenCount);
            // The count is at most 5 here, so the int cast cannot overflow. For example, 12
            // governed children give the label "5 first" and 5 ids, while 3 give "3" and 3 ids.
            fetchedIdsLimit = (int) governedChildrenCount;
        }

        List<String> firstChildrenIds;
        // Uses the same filters as the count, so the listed ids come from the set that was
        // counted.
        try(var artifactStream = artifactSearchDAO.searchStream(ArtifactSearchSourceConfig.AllArtifactSearchSource.build(),
                Stream.concat(childrenToUpdateFilters.stream(),
                        Stream.of(DSSIntegrationArtifactsSearchQueryBuilder.buildFieldValueArtifactFilter("governed_by", null, true, true))
                ).collect(Collectors.toList()),
                null, null)){
            firstChildrenIds = artifactStream
                    .map(ea -> ea.artifact.id)
                    .limit(fetchedIdsLimit)
                    .toList();
        }

        return String.format("Unable to hide Artifact '%s', as some of its children are governed. %s IDs: %s.",
                artifactId, governedChildrenMessage, String.join(" ; ", firstChildrenIds));
    }

    /**
     * Updates Entry Artifact model with the correct visibility state
     */
    private void updateEntryArtifact(EnrichedArtifact enrichedArtifact, List<String> updatedArtifactIds, boolean hidden) throws IOException {
        enrichedArtifact.artifact.fields.put("hidden_in_governable_items_table", hidden);
        systemArtifactService.updateSystemArtifact(enrichedArtifact.artifact);
        updatedArtifactIds.add(enrichedArtifact.artifact.id);
    }

    /**
     * Verifies if the provided artifact's hidden field is indeed a boolean and its field is indeed different from the one
     * to set. Is so it's fine to update the visibility state of this artifact.
     */
    private boolean checkEntryArtifactVisibilityCanBeUpdated(EnrichedArtifact enrichedArtifact, boolean hidden) {
        // Throws if the blueprint has no such field or it is not a boolean, so every artifact
        // passed in must declare it.
        FieldDefinition hiddenFieldDefinition = enrichedArtifact.blueprintVersion.fieldDefinitions.get("hidden_in_governable_items_table");

        // Check hidden field exists and is a boolean
        if (!(hiddenFieldDefinition instanceof BooleanFieldDefinition)) {
            throw new ValidationException(String.format("The Artifact '%s' does not have a correct '%s' field",
                    enrichedArtifact.artifact.id, "hidden_in_governable_items_table"));
        }

        // No need to visually hide/show the artifact if the hidden boolean is already the desired state
        return !Objects.equals(enrichedArtifact.artifact.fields.get("hidden_in_governable_items_table"), hidden);
    }

    private Optional<List<ArtifactFilter>> buildPotentialChildrenFetchingFilters(EnrichedArtifact parentArtifact, boolean hidden) {
        // Matches children whose hidden flag is not yet the target value, so already-updated
        // children are neither rewritten nor counted as governed.
        ArtifactFilter onlyFetchElementsWithHiddenStateToBeUpdated = DSSIntegrationArtifactsSearchQueryBuilder.buildFieldValueArtifactFilter("hidden_in_governable_items_table", String.valueOf(hidden), true, false);

        DSSProjectIdentifier projectIdentifier = DSSObjectsToArtifactMapperService.getProjectIdentifierFromDaltetraProjectItemArtifact(parentArtifact.artifact);

        // Projects cascade to bundles, saved models and their versions; saved models cascade to
        // their versions; any other blueprint has no children to update.
        if (SystemProvidedConstants.DALTETRA_PROJECT.matchBlueprint(parentArtifact.blueprintVersion.id)) {
            return Optional.of(DSSIntegrationArtifactsSearchQueryBuilder.buildFilters(
                    projectIdentifier,
                    Lists.newArrayList(SystemProvidedConstants.DALTETRA_BUNDLE, SystemProvidedConstants.DALTETRA_SAVED_MODEL, SystemProvidedConstants.DALTETRA_SAVED_MODEL_VERSION),
                    Lists.newArrayList(onlyFetchElementsWithHiddenStateToBeUpdated)
            ));
        } else if (SystemProvidedConstants.DALTETRA_SAVED_MODEL.matchBlueprint(parentArtifact.blueprintVersion.id)) {
            // Without these fields the saved-model-id filter cannot be built, so children are left
            // untouched and only the entry artifact is updated.
            List<String> requiredKeys = List.of("node_id", "project_key", "saved_model_id");

            for (String key : requiredKeys) {
                if (!parentArtifact.artifact.fields.containsKey(key)) {
                    logger.error("Couldn't update model artifact with ID: " + parentArtifact.artifact.id + " as it's missing a " + key);
                    return Optional.empty();
                }
            }

            return Optional.of(DSSIntegrationArtifactsSearchQueryBuilder.buildFilters(
                    projectIdentifier,
                    Collections.singletonList(SystemProvidedConstants.DALTETRA_SAVED_MODEL_VERSION),
                    List.of(
                            DSSIntegrationArtifactsSearchQueryBuilder.buildFieldValueArtifactFilter("saved_model_id", (String) parentArtifact.artifact.fields.get("saved_model_id"), false, false),
                            onlyFetchElementsWithHiddenStateToBeUpdated
                    )
            ));
        } else {
            // An empty result means no children are updated; the caller still updates the entry
            // artifact.
            return Optional.empty();
        }
    }
}
