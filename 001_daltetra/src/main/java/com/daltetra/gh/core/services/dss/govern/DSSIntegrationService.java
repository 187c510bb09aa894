/*
 * Links Govern artifacts to the Daltetra project, project-item and deployment artifacts imported
 * into them. It can toggle an imported item's hidden flag, archive a Govern artifact, and resolve
 * the Govern projects, Daltetra source projects or deployments related to a given artifact. Each
 * public entry point loads the artifact through artifactsDataService and checks the caller through
 * rolesAndPermissionsService and checkPermissionsService. It then runs filtered searches over
 * non-archived artifacts and maps the hits to UI or source objects. Permission checks and UI
 * mapping inside streams wrap IOException in UncheckedIOException, and the enclosing methods
 * unwrap it back into the IOException they declare.
 */
package com.daltetra.gh.core.services.dss.govern;

import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.gh.core.models.artifacts.Artifact;
import com.daltetra.gh.core.models.dss.DSSProjectArtifactsContainer;
import com.daltetra.gh.core.models.dss.DaltetraDeploymentSourceObjects;
import com.daltetra.gh.core.models.dss.DaltetraSourceObjects;
import com.daltetra.gh.core.models.enriched.EnrichedArtifact;
import com.daltetra.gh.core.models.enriched.EnrichedBlueprintVersion;
import com.daltetra.gh.core.models.fields.definitions.FieldDefinition;
import com.daltetra.gh.core.models.fields.definitions.types.bool.BooleanFieldDefinition;
import com.daltetra.gh.core.models.roles.AssignedRolesAndPermissionsCtx;
import com.daltetra.gh.core.models.search.ArtifactFilter;
import com.daltetra.gh.core.models.search.ArtifactSearchSourceConfig;
import com.daltetra.gh.core.models.subscriptions.Subscription;
import com.daltetra.gh.core.models.ui.UIArtifact;
import com.daltetra.gh.core.models.ui.UIGetArtifactsResult;
import com.daltetra.gh.core.services.artifacts.IArtifactsDataService;
import com.daltetra.gh.core.services.artifacts.IArtifactsService;
import com.daltetra.gh.core.services.blueprints.IBlueprintsDataService;
import com.daltetra.gh.core.services.dss.search_artifacts.DSSIntegrationArtifactsSearchQueryBuilder;
import com.daltetra.gh.core.services.dss.search_artifacts.DSSIntegrationUtils;
import com.daltetra.gh.core.services.dss.sync.DSSObjectsToArtifactMapperService;
import com.daltetra.gh.core.services.roles_and_permissions.ICheckPermissionsService;
import com.daltetra.gh.core.services.roles_and_permissions.IRolesAndPermissionsService;
import com.daltetra.gh.core.services.roles_and_permissions.context.UserRolesCacheContext;
import com.daltetra.gh.core.services.subscriptions.ISubscriptionsService;
import com.daltetra.gh.core.services.system.ISystemArtifactService;
import com.daltetra.gh.core.services.system.SystemProvidedConstants;
import com.daltetra.gh.core.services.utils.GHReadonlyTransaction;
import com.daltetra.gh.core.services.utils.GHWriteTransaction;
import com.daltetra.gh.core.services.validation.errors.ValidationException;
import com.daltetra.gh.core.utils.Either;
import com.daltetra.gh.server.services.licensing.LicenseEnforcementService;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Spring service whose only instance state is the injected collaborators below. Every public
 * method opens its own readonly or write transaction through the annotations, so callers need not
 * hold one.
 */
@Service
public class DSSIntegrationService implements IDSSIntegrationService {

    /**
     * Used only to warn when a deployable Govern artifact links to more than one Daltetra item.
     */
    private static final DKULogger logger = DKULogger.getLogger("gh.services.dss-integration-govern");

    @Autowired
    private ISystemArtifactService systemArtifactService;

    @Autowired
    private IArtifactsDataService artifactsDataService;

    @Autowired
    private IArtifactsService artifactsService;

    @Autowired
    private IRolesAndPermissionsService rolesAndPermissionsService;

    @Autowired
    private ICheckPermissionsService checkPermissionsService;

    @Autowired
    private IBlueprintsDataService blueprintsDataService;

    @Autowired
    private LicenseEnforcementService licenseEnforcementService;

    @Autowired
    private ISubscriptionsService subscriptionsService;

    /**
     * The license check for Govern writes runs first, so a caller without that license fails
     * before any lookup. Permission is not judged on the artifact itself but on its default
     * governing blueprint: the caller needs create permission on at least one version of that
     * blueprint. The loaded artifact's field map is then changed in place and written back as a
     * system artifact.
     */
    @GHWriteTransaction
    public void setArtifactVisibility(AuthCtx authCtx, String artifactId, boolean hidden) throws IOException, DKUSecurityException {
        licenseEnforcementService.checkWriteGovernAllowed(authCtx);

        EnrichedArtifact autoImportedEnrichedArtifact = artifactsDataService.getArtifact(artifactId);
        // The blueprint id comes from DSSIntegrationUtils for this imported artifact, so the
        // decision depends on which Govern blueprint would govern it, not on the artifact's
        // current permissions.
        boolean hasPermission = hasAtLeastOneBPVWithCreatePermission(authCtx, DSSIntegrationUtils.getDefaultGoverningBlueprintIdForDSSArtifact(autoImportedEnrichedArtifact));
        if (!hasPermission) {
            throw new UnauthorizedException("Permission denied: unable to change this item visibility " + autoImportedEnrichedArtifact.artifact.name, "governable-items-visibility-change-denied");
        }

        // A missing definition gives null, which also fails the instanceof test. An artifact whose
        // blueprint version lacks the field, or declares it with another type, is therefore
        // rejected instead of receiving an untyped value.
        FieldDefinition hiddenFieldDefinition = autoImportedEnrichedArtifact.blueprintVersion.fieldDefinitions.get("hidden_in_governable_items_table");
        if (!(hiddenFieldDefinition instanceof BooleanFieldDefinition)) {
            throw new ValidationException(String.format("The Artifact '%s' does not have a correct '%s' field", artifactId, "hidden_in_governable_items_table"));
        }

        // Stores a boxed Boolean under the checked field name. The write goes through
        // systemArtifactService, not through the artifactsService used elsewhere in this class.
        autoImportedEnrichedArtifact.artifact.fields.put("hidden_in_governable_items_table", hidden);
        systemArtifactService.updateSystemArtifact(autoImportedEnrichedArtifact.artifact);
    }

    /**
     * Walks the blueprint's versions in the order listed and computes the caller's roles at each
     * version's level. It returns true at the first version that grants artifact creation, so
     * later versions are not computed. It returns false when none does, including when the
     * blueprint has no versions. No license is checked here; setArtifactVisibility checks it
     * before calling.
     */
    @GHReadonlyTransaction
    public boolean hasAtLeastOneBPVWithCreatePermission(AuthCtx authCtx, String blueprintId) throws IOException {
        List<EnrichedBlueprintVersion> enrichedBlueprintVersionList = blueprintsDataService.listBlueprintVersionsByBlueprint(blueprintId);

        for (EnrichedBlueprintVersion governingEnrichedBlueprintVersion: enrichedBlueprintVersionList) {
            AssignedRolesAndPermissionsCtx assignedRolesAndPermissionsCtx = rolesAndPermissionsService
                .computeAssignedRolesAndPermissionsCtxAtBlueprintVersionLevel(authCtx, governingEnrichedBlueprintVersion);

            if (checkPermissionsService.hasArtifactCreatePermission_NoLicenseCheck(assignedRolesAndPermissionsCtx.effectivePermissionsItem)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Takes no AuthCtx and performs no permission or license check itself. The callback marks the
     * artifact archived and drops its link fields business_initiative, govern_project and
     * govern_model. Removing a key that the map does not hold changes nothing, so an artifact
     * without those links is simply archived.
     */
    @Override
    @GHWriteTransaction
    public void archiveGovernArtifact(String id) throws IOException {
        systemArtifactService.updateSystemArtifact(
                id,
                artifact -> {
                    artifact.status.archived = true;
                    artifact.fields.remove("business_initiative");
                    artifact.fields.remove("govern_project");
                    artifact.fields.remove("govern_project");
                    artifact.fields.remove("govern_project");
                    artifact.fields.remove("govern_model");
                }
        );
    }

    /**
     * Requires read permission on the artifact and requires it to be a Daltetra project. The
     * method gathers the project together with its design or automation counterparts. It then
     * returns the Govern projects named in their governed_by fields, loaded as UI artifacts with
     * the caller's authCtx.
     */
    @Override
    @GHWriteTransaction
    public List<UIArtifact> listRelatedProjects(AuthCtx authCtx, String artifactId) throws IOException, DKUSecurityException {
        EnrichedArtifact enrichedArtifact = artifactsDataService.getArtifact(artifactId);

        AssignedRolesAndPermissionsCtx assignedRolesAndPermissionsCtx = rolesAndPermissionsService.computeAssignedRolesAndPermissionsCtxAtExistingArtifactLevel(authCtx, enrichedArtifact);
        checkPermissionsService.checkArtifactReadPermission(authCtx, assignedRolesAndPermissionsCtx.effectivePermissionsItem, artifactId);

        // The permission check runs before this blueprint test, so a caller without read access
        // gets the permission error even for a non-project artifact.
        if (!SystemProvidedConstants.DALTETRA_PROJECT.matchBlueprint(enrichedArtifact.blueprintVersion.id))
            throw new ValidationException("Cannot list related projects of a non-project with blueprint version ID `" + enrichedArtifact.blueprintVersion.id + "` and with artifact ID `" +artifactId+"`");

        Object isAutomationFieldValue = enrichedArtifact.artifact.fields.get("automation_node");
        // Only a real Boolean true counts as automation. A missing value, or a string such as
        // "true", leaves the project treated as a design-node project.
        boolean isAutomation = isAutomationFieldValue instanceof Boolean && (Boolean) isAutomationFieldValue;

        String nodeId = null;
        String projectKey = null;
        List<EnrichedArtifact> daltetraProjects = Lists.newArrayList();
        // An automation project records the identifiers of the project it came from in
        // original_node_id and original_project_key. Both must be non-blank strings before they
        // are used as search keys.
        if (isAutomation) {
            Object originalNodeId = enrichedArtifact.artifact.fields.get("original_node_id");
            Object originalProjectKey = enrichedArtifact.artifact.fields.get("original_project_key");

            if (originalNodeId instanceof String && originalProjectKey instanceof String &&
                    StringUtils.isNotBlank((String)originalNodeId) && StringUtils.isNotBlank((String)originalProjectKey)) {
                nodeId = (String) originalNodeId;
                projectKey = (String) originalProjectKey;
                List<ArtifactFilter> filters = new ArrayList<>();
                // Finds the non-archived Daltetra project stored under the original identifiers.
                // Here the automation_node filter is built with its third argument true, while the
                // later search passes false.
                filters.add(DSSIntegrationArtifactsSearchQueryBuilder.buildBlueprintFilter(SystemProvidedConstants.DALTETRA_PROJECT));
                filters.add(ArtifactFilter.ArchivedStatusArtifactFilter.build(false));
                filters.add(DSSIntegrationArtifactsSearchQueryBuilder.buildFieldValueArtifactFilter("node_id", nodeId, false, false));
                filters.add(DSSIntegrationArtifactsSearchQueryBuilder.buildFieldValueArtifactFilter("project_key", projectKey, false, false));
                filters.add(DSSIntegrationArtifactsSearchQueryBuilder.buildFieldValueArtifactFilter("automation_node", "true", true, false));

                // The stream is closed by try-with-resources after its results are copied into
                // daltetraProjects.
                try (Stream<EnrichedArtifact> searchResult = artifactsDataService.searchArtifactsStream(ArtifactSearchSourceConfig.AllArtifactSearchSource.build(), filters, null, null)) {
                    daltetraProjects.addAll(searchResult.collect(Collectors.toList()));
                }
            } else {
                // With missing or blank origin identifiers, nodeId and projectKey stay null. The
                // second search below is then skipped and only this artifact's own governed_by is
                // considered.
                daltetraProjects.add(enrichedArtifact);
            }
        } else {
            // A design project keys the second search with its own identifiers. For example,
            // node_id "n1" with project_key "P" finds the automation projects whose
            // original_node_id is "n1" and original_project_key is "P".
            nodeId = (String) enrichedArtifact.artifact.fields.get("node_id");
            projectKey = (String) enrichedArtifact.artifact.fields.get("project_key");
            daltetraProjects.add(enrichedArtifact);
        }

        // Also reached for an automation project whose origin fields were valid. It then finds
        // every automation project sharing that origin, which can include this artifact again; the
        // Set built below collapses duplicate governed_by values.
        if (StringUtils.isNotBlank(nodeId) && StringUtils.isNotBlank(projectKey)) {
            List<ArtifactFilter> filters = new ArrayList<>();
            filters.add(DSSIntegrationArtifactsSearchQueryBuilder.buildBlueprintFilter(SystemProvidedConstants.DALTETRA_PROJECT));
            filters.add(ArtifactFilter.ArchivedStatusArtifactFilter.build(false));
            filters.add(DSSIntegrationArtifactsSearchQueryBuilder.buildFieldValueArtifactFilter("original_node_id", nodeId, false, false));
            filters.add(DSSIntegrationArtifactsSearchQueryBuilder.buildFieldValueArtifactFilter("original_project_key", projectKey, false, false));
            filters.add(DSSIntegrationArtifactsSearchQueryBuilder.buildFieldValueArtifactFilter("automation_node", "true", false, false));

            try (Stream<EnrichedArtifact> searchResult = artifactsDataService.searchArtifactsStream(ArtifactSearchSourceConfig.AllArtifactSearchSource.build(), filters, null, null)) {
                daltetraProjects.addAll(searchResult.collect(Collectors.toList()));
            }
        }

        // Each Daltetra project may be governed by one Govern project through governed_by; blank or
        // missing values are dropped, so projects that are not governed add nothing.
        final Set<String> governProjectArtifactIds = daltetraProjects.stream()
                .map(ea -> (String) ea.artifact.fields.get("governed_by"))
                .filter(StringUtils::isNotBlank)
                .collect(Collectors.toSet());

        // Returns early so that artifactsService is not called when no project is governed.
        if (CollectionUtils.isEmpty(governProjectArtifactIds))
            return Collections.emptyList();

        // Access to each Govern project is decided by getArtifactsOrExceptions with the caller's
        // authCtx. Only the uiArtifacts list of the built result is returned.
        return UIGetArtifactsResult.build(
                artifactsService.getArtifactsOrExceptions(
                        authCtx,
                        Lists.newArrayList(governProjectArtifactIds),
                        false
                )
        ).uiArtifacts;
    }

    /**
     * Requires read permission on the artifact. The result holds one source-project entry per
     * Daltetra project the caller can read anything of, found either through a Govern artifact's
     * links or from a project item directly.
     */
    @Override
    @GHWriteTransaction
    public DaltetraSourceObjects getDaltetraSources(AuthCtx authCtx, String artifactId) throws IOException, DKUSecurityException {
        // Loaded before the roles cache is attached; only the permission computations below run
        // inside the cache context.
        EnrichedArtifact enrichedArtifact = artifactsDataService.getArtifact(artifactId);
        DaltetraSourceObjects daltetraSourceObjects = new DaltetraSourceObjects();

        // caches user/group roles for the permission checks below
        try (UserRolesCacheContext.ContextContainer rolesCache = UserRolesCacheContext.attachNewContext()) {
            // Computed inside the cache context so that the per-artifact checks in the helper
            // reuse the cached user and group roles.
            AssignedRolesAndPermissionsCtx assignedRolesAndPermissionsCtx = rolesAndPermissionsService.computeAssignedRolesAndPermissionsCtxAtExistingArtifactLevel(authCtx, enrichedArtifact);
            checkPermissionsService.checkArtifactReadPermission(authCtx, assignedRolesAndPermissionsCtx.effectivePermissionsItem, artifactId);

            // For a Govern artifact the sources are the linked Daltetra items in daltetra_item; for
            // a Daltetra project item the artifact itself is the source. Any other blueprint is
            // rejected.
            if (SystemProvidedConstants.isGovernBlueprint(enrichedArtifact.blueprint.id)) {
                // Missing daltetra_item yields an empty list. The unchecked cast assumes the field
                // holds a list of artifact ids.
                List<String> daltetraArtifactsIds = (List<String>) enrichedArtifact.artifact.fields.getOrDefault(
                        "daltetra_item",
                        Collections.emptyList()
                );

                // Searches only the linked ids that are not archived. Linked ids that are archived
                // or no longer found are dropped without error.
                try (Stream<EnrichedArtifact> searchResult = artifactsDataService.searchArtifactsStream(
                        ArtifactSearchSourceConfig.AllArtifactSearchSource.build(),
                        Arrays.asList(
                                ArtifactFilter.ArtifactsArtifactFilter.build(daltetraArtifactsIds),
                                ArtifactFilter.ArchivedStatusArtifactFilter.build(false)),
                        null,
                        null
                )) {
                    List<EnrichedArtifact> daltetraArtifacts = searchResult.collect(Collectors.toList());
                    // Each linked item expands into its whole project through the helper. Results
                    // are not deduplicated, so two linked items of the same project each add an
                    // entry.
                    for (EnrichedArtifact daltetraUIArtifact : daltetraArtifacts) {
                        DaltetraSourceObjects.DaltetraSourceProject daltetraSourceProjectFromDaltetraObjectWithReadPermissions = getDaltetraSourceProjectFromDaltetraObjectWithReadPermissions(authCtx, daltetraUIArtifact.artifact);
                        // A null result means the user can read none of the artifacts of that
                        // Daltetra project, so the project is left out rather than failing the
                        // call.
                        if (daltetraSourceProjectFromDaltetraObjectWithReadPermissions != null)
                            daltetraSourceObjects.daltetraSourceProjects.add(daltetraSourceProjectFromDaltetraObjectWithReadPermissions);
                    }
                }
            } else if (SystemProvidedConstants.isDaltetraProjectItemBlueprint(enrichedArtifact.blueprint.id)) {
                // A project item is expanded the same way, giving the whole readable tree of the
                // project that owns it.
                DaltetraSourceObjects.DaltetraSourceProject daltetraSourceProjectFromDaltetraObjectWithReadPermissions = getDaltetraSourceProjectFromDaltetraObjectWithReadPermissions(authCtx, enrichedArtifact.artifact);
                if (daltetraSourceProjectFromDaltetraObjectWithReadPermissions != null)
                    daltetraSourceObjects.daltetraSourceProjects.add(daltetraSourceProjectFromDaltetraObjectWithReadPermissions);
            } else {
                // Raised inside the try block, so the roles cache context is still closed on the
                // way out.
                throw new ValidationException("Invalid artifact to get Daltetra sources from, blueprint ID `" + enrichedArtifact.blueprint.id + "`, artifact ID `" + artifactId + "`");
            }
        }

        // Returned after the cache context has closed; the result holds no reference to it.
        return daltetraSourceObjects;
    }

    /**
     * Requires read permission on the requested artifact. The deployable Daltetra artifact is
     * resolved, and its deployments are then returned with their infrastructure and stage. A
     * Govern deployable artifact is resolved through its first daltetra_item link, whereas a
     * Daltetra deployable artifact is used as is.
     */
    @Override
    @GHWriteTransaction
    public DaltetraDeploymentSourceObjects getDaltetraDeploymentSources(AuthCtx authCtx, String artifactId) throws DKUSecurityException, IOException {
        // get artifact
        EnrichedArtifact deployableArtifact = artifactsDataService.getArtifact(artifactId);

        // The roles cache covers the UI mapping in getDaltetraDeploymentSourcesFromSearch as well
        // as the check on the requested artifact.
        try (UserRolesCacheContext.ContextContainer rolesCache = UserRolesCacheContext.attachNewContext()) {
            AssignedRolesAndPermissionsCtx assignedRolesAndPermissionsCtx = rolesAndPermissionsService.computeAssignedRolesAndPermissionsCtxAtExistingArtifactLevel(authCtx, deployableArtifact);
            checkPermissionsService.checkArtifactReadPermission(authCtx, assignedRolesAndPermissionsCtx.effectivePermissionsItem, artifactId);

            DaltetraDeploymentSourceObjects daltetraDeploymentSourceObjects = new DaltetraDeploymentSourceObjects();

            // A Govern deployable artifact is replaced by its linked Daltetra artifact, whose
            // deployments field is then read. A Daltetra deployable artifact is used directly.
            if (SystemProvidedConstants.isGovernDeployableBlueprint(deployableArtifact.blueprint.id)) {
                // get the daltetra item and store the deployableArtifact
                List<String> daltetraArtifactIdList = (List<String>) deployableArtifact.artifact.fields.getOrDefault(
                        "daltetra_item",
                        Collections.emptyList());

                // A deployable Govern artifact must link to a Daltetra item; with no link there is
                // nothing to read deployments from.
                if (daltetraArtifactIdList.isEmpty())
                    throw new IllegalStateException("Impossible to retrieve the link to the related daltetra item for artifact: " + deployableArtifact.artifact.id);
                // The warning is logged and processing continues with the first link.
                if (daltetraArtifactIdList.size() > 1)
                    logger.warnV("Found more than one daltetra item for this govern artifact: " + deployableArtifact.artifact.id);
                // When several Daltetra items are linked, only the first one is used, after the
                // warning above.
                String daltetraArtifactId = daltetraArtifactIdList.get(0);

                // get the daltetra artifact
                deployableArtifact = artifactsDataService.getArtifact(daltetraArtifactId);

                // The linked artifact must itself be a Daltetra deployable, otherwise there is no
                // deployments field to read.
                if (!SystemProvidedConstants.isDaltetraDeployableBlueprint(deployableArtifact.blueprint.id)) {
                    throw new ValidationException("Invalid related daltetra artifact to get deployments from, related daltetra blueprint ID: " + deployableArtifact.blueprint.id + ", related daltetra artifact ID: " + deployableArtifact.artifact.id + ", requested govern artifact ID: " + artifactId);
                }
            } else if (!SystemProvidedConstants.isDaltetraDeployableBlueprint(deployableArtifact.blueprint.id)) {
                throw new ValidationException("Invalid artifact to get deployments from, blueprint ID: " + deployableArtifact.blueprint.id + ", artifact ID: " + deployableArtifact.artifact.id);
            }

            // Reads the list of deployment artifact ids from the resolved Daltetra artifact,
            // defaulting to an empty list.
            List<String> deploymentArtifactIds = (List<String>) deployableArtifact.artifact.fields.getOrDefault("deployments", Collections.emptyList());

            // Returns the empty result without searching when the Daltetra artifact lists no
            // deployments.
            if (deploymentArtifactIds.isEmpty())
                return daltetraDeploymentSourceObjects;

            // The still-empty result object is handed over and filled by the helper.
            return getDaltetraDeploymentSourcesFromSearch(
                    authCtx,
                    daltetraDeploymentSourceObjects,
                    deploymentArtifactIds
            );
        } catch (UncheckedIOException uncheckedIOException) {
            // Unwraps an UncheckedIOException raised while streaming, for example by the helper's
            // UI mapping. The original IOException then reaches callers as the declared checked
            // exception.
            throw uncheckedIOException.getCause();
        }
    }


    /**
     * Runs two searches: first the non-archived deployments, then the non-archived infrastructures
     * they point to. It joins them on the infrastructure id and adds a UIDeployment for each pair
     * whose infrastructure has a string stage.
     */
    private DaltetraDeploymentSourceObjects getDaltetraDeploymentSourcesFromSearch(
            AuthCtx authCtx,
            DaltetraDeploymentSourceObjects daltetraDeploymentSourceObjects,
            List<String> deploymentArtifactIds
    ) throws IOException {
        // Subscription levels are keyed by artifact id; for an artifact without an entry, get
        // passes null as its level.
        Map<String, Subscription.SubscriptionLevel> subscriptions = subscriptionsService.getSubscriptionsMapForUser(authCtx);

        // get all non-archived deployments
        List<Pair<UIArtifact, String>> deploymentArtifacts;
        Set<String> infraArtifactIds;
        try (Stream<EnrichedArtifact> deploymentsResults = artifactsDataService.searchArtifactsStream(
                ArtifactSearchSourceConfig.AllArtifactSearchSource.build(),
                Arrays.asList(
                        ArtifactFilter.ArtifactsArtifactFilter.build(deploymentArtifactIds),
                        ArtifactFilter.ArchivedStatusArtifactFilter.build(false)),
                null,
                null
        )) {
            // Each deployment is mapped to an Either whose right side is its UIArtifact. Entries
            // that come back as a left, an exception, are dropped. The infrastructure id read from
            // the raw artifact travels alongside in the pair.
            deploymentArtifacts = deploymentsResults
                    .map(enrichedArtifact -> ImmutablePair.of(
                            artifactsService.mapToUIArtifactsOrUIArtifactException_NoLicenseCheck_UncheckedIOException(authCtx, enrichedArtifact, subscriptions.get(enrichedArtifact.artifact.id)),
                            (String) enrichedArtifact.artifact.fields.get("infrastructure")
                    ))
                    .filter(pair -> pair.getLeft().isRight())
                    .map(pair -> ImmutablePair.of(pair.getLeft().getRight(), pair.getRight()))
                    .collect(Collectors.toList());

            // Collected as a set, so an infrastructure shared by several deployments is searched
            // and mapped only once.
            infraArtifactIds = deploymentArtifacts.stream()
                    .map(Pair::getRight)
                    .collect(Collectors.toSet());
        } catch (UncheckedIOException uncheckedIOException) {
            // Restores the IOException that the mapping lambda had to wrap.
            throw uncheckedIOException.getCause();
        }

        Map<String, UIArtifact> infraMap;
        try (Stream<EnrichedArtifact> infrastructureResults = artifactsDataService.searchArtifactsStream(
                ArtifactSearchSourceConfig.AllArtifactSearchSource.build(),
                Arrays.asList(
                        ArtifactFilter.ArtifactsArtifactFilter.build(Lists.newArrayList(infraArtifactIds)),
                        ArtifactFilter.ArchivedStatusArtifactFilter.build(false)),
                null,
                null
        )) {
            // The same mapping and left-dropping is applied to infrastructures. The map is keyed
            // by artifact id so each deployment can find its infrastructure below.
            infraMap = infrastructureResults
                    .map(enrichedArtifact -> artifactsService.mapToUIArtifactsOrUIArtifactException_NoLicenseCheck_UncheckedIOException(authCtx, enrichedArtifact, subscriptions.get(enrichedArtifact.artifact.id)))
                    .filter(Either::isRight)
                    .map(Either::getRight)
                    .collect(Collectors.toMap(infra -> infra.artifact.id, Function.identity()));
        }

        // A deployment is kept only when its infrastructure is in the map and has a string stage.
        // For example, a deployment pointing at infrastructure "I1" that is archived or unreadable
        // finds no map entry and is omitted.
        for (Pair<UIArtifact, String> deploymentArtifact : deploymentArtifacts) {
            DaltetraDeploymentSourceObjects.UIDeployment uiDeployment = new DaltetraDeploymentSourceObjects.UIDeployment();
            UIArtifact relatedInfra = infraMap.get(deploymentArtifact.getRight());
            if (relatedInfra != null
                    && relatedInfra.artifact.fields.get("stage") instanceof String) {
                uiDeployment.stageId = (String) relatedInfra.artifact.fields.get("stage");
                uiDeployment.infrastructure = relatedInfra;
                uiDeployment.deployment = deploymentArtifact.getLeft();
                daltetraDeploymentSourceObjects.deployments.add(uiDeployment);
            }
        }

        return daltetraDeploymentSourceObjects;
    }

    /**
     * Returns null when the caller can read none of the project's artifacts; otherwise it builds
     * one source project from the readable ones. The project identifier is derived from the given
     * artifact, so a project artifact and any of its items lead to the same search.
     */
    @Nullable
    private DaltetraSourceObjects.DaltetraSourceProject getDaltetraSourceProjectFromDaltetraObjectWithReadPermissions(AuthCtx authCtx, Artifact daltetraArtifact) throws IOException {
        List<EnrichedArtifact> artifactsWithReadPermissions = new ArrayList<>();
        // The search covers every project-item blueprint for the project that owns this Daltetra
        // artifact. This way a project, or one of its items, yields the whole project tree the
        // user can read.
        List<ArtifactFilter> filters = DSSIntegrationArtifactsSearchQueryBuilder.buildFilters(
            DSSObjectsToArtifactMapperService.getProjectIdentifierFromDaltetraProjectItemArtifact(daltetraArtifact),
                Lists.newArrayList(SystemProvidedConstants.DALTETRA_PROJECT_ITEMS_SYSTEM_BLUEPRINT_BY_ID.values()),
                Lists.newArrayList(ArtifactFilter.ArchivedStatusArtifactFilter.build(false))
        );

        try (Stream<EnrichedArtifact> searchResults = artifactsDataService.searchArtifactsStream(
                ArtifactSearchSourceConfig.AllArtifactSearchSource.build(),
                filters,
                null,
                null)
        ) {
            // Each search hit is checked individually. The check's IOException is wrapped so it
            // can run inside the stream filter.
            searchResults.filter(enrichedArtifact -> hasArtifactReadPermission_UncheckedIOException(authCtx, enrichedArtifact))
                    .forEach(artifactsWithReadPermissions::add);
        } catch (UncheckedIOException uncheckedIOException) {
            // Re-throws the IOException that a permission check raised inside the filter.
            throw uncheckedIOException.getCause();
        }

        // An empty result is signalled by null, which both callers test for and skip.
        if (artifactsWithReadPermissions.isEmpty())
            return null;

        // The readable artifacts are grouped into a DSS project container and then converted into
        // the source-project form returned to callers.
        DSSProjectArtifactsContainer container = DSSIntegrationUtils.mapSearchResultToDSSContainer(artifactsWithReadPermissions);

        return DSSIntegrationUtils.mapDSSProjectContainerToDaltetraObjectSources(container);
    }

    /**
     * Same computation as the checks elsewhere, minus the license check, returning a boolean
     * instead of throwing. It wraps IOException as UncheckedIOException so it can be used as a
     * stream predicate; callers unwrap it after the stream.
     */
    private boolean hasArtifactReadPermission_UncheckedIOException(AuthCtx authCtx, EnrichedArtifact enrichedArtifact) {
        try {
            AssignedRolesAndPermissionsCtx assignedRolesAndPermissionsCtx = rolesAndPermissionsService.computeAssignedRolesAndPermissionsCtxAtExistingArtifactLevel(authCtx, enrichedArtifact);
            return checkPermissionsService.hasArtifactReadPermission_NoLicenseCheck(assignedRolesAndPermissionsCtx.effectivePermissionsItem);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
