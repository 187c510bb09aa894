/*
 * Reports the governance state of DSS items and builds links back to them on their node. For each
 * identifier, the status lookup finds the synced artifact with the finder that matches the
 * identifier's type. It then follows that artifact's governed_by field to the governing artifact
 * and ranks the governing artifact's current workflow step against the steps with ids "review" and
 * "production". The link builder picks a base URL from the nodes directory, or else from the
 * fallback node refs in general settings. It then appends a path chosen by the system blueprint
 * and the artifact's string fields. The class holds no state of its own beyond the injected
 * services and a static logger.
 */
package com.daltetra.gh.core.services.dss.status;

import com.daltetra.dip.directory.NodesDirectory;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dss_gh.api.models.governance_status.DSSItemGovernanceStatus;
import com.daltetra.dss_gh.api.models.governance_status.DSSItemGovernanceStatusList;
import com.daltetra.dss_gh.api.models.governance_status.GovernanceComment;
import com.daltetra.dss_gh.api.models.governance_status.GovernanceStatus;
import com.daltetra.dss_gh.api.models.governance_status.ProductionStatus;
import com.daltetra.dss_gh.api.models.governance_status.ValidationStatus;
import com.daltetra.dss_gh.api.models.identifiers.DSSBundleIdentifier;
import com.daltetra.dss_gh.api.models.identifiers.DSSDatasetIdentifier;
import com.daltetra.dss_gh.api.models.identifiers.DSSItemIdentifier;
import com.daltetra.dss_gh.api.models.identifiers.DSSItemIdentifierList;
import com.daltetra.dss_gh.api.models.identifiers.DSSProjectIdentifier;
import com.daltetra.dss_gh.api.models.identifiers.DSSSavedModelIdentifier;
import com.daltetra.dss_gh.api.models.identifiers.DSSSavedModelVersionIdentifier;
import com.daltetra.gh.core.models.artifacts.Artifact;
import com.daltetra.gh.core.models.blueprints.StepDefinition;
import com.daltetra.gh.core.models.enriched.EnrichedArtifact;
import com.daltetra.gh.core.models.enriched.EnrichedArtifactWithoutPermissions;
import com.daltetra.gh.core.models.signoff.Signoff;
import com.daltetra.gh.core.models.signoff.SignoffApproval;
import com.daltetra.gh.core.models.system.SystemProvidedEnrichedBlueprint;
import com.daltetra.gh.core.models.ui.UIArtifact;
import com.daltetra.gh.core.services.artifacts.IArtifactsDataService;
import com.daltetra.gh.core.services.dss.search_artifacts.IDSSIntegrationSearchArtifactsService;
import com.daltetra.gh.core.services.system.SystemProvidedConstants;
import com.daltetra.gh.core.services.utils.GHReadonlyTransaction;
import com.daltetra.gh.dao.GeneralSettingsDAO;
import com.daltetra.gh.directory.NodesDirectoryService;
import com.daltetra.gh.security.IPermissionsService;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.List;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.stream.IntStream;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DSSIntegrationStatusService implements IDSSIntegrationStatusService {

    @Autowired
    private IDSSIntegrationSearchArtifactsService dssIntegrationArtifactService;

    @Autowired
    private IArtifactsDataService artifactsDataService;

    @Autowired
    private NodesDirectoryService nodesDirectoryService;

    @Autowired
    private GeneralSettingsDAO generalSettingsDAO;

    @Autowired
    private IPermissionsService permissionsService;

    @Override
    @GHReadonlyTransaction
    public DSSItemGovernanceStatusList getGovernanceStatusList(final AuthCtx authCtx, final DSSItemIdentifierList dssItemIdentifierList) throws IOException, UnauthorizedException {
        // The admin check runs before any identifier is looked up or any result object is built.
        permissionsService.checkAdmin(authCtx);
        DSSItemGovernanceStatusList dssItemGovernanceStatusList = new DSSItemGovernanceStatusList();
        // Produces one status entry per identifier, in input order. Duplicate identifiers give
        // duplicate entries, and an empty list gives an empty result.
        for (DSSItemIdentifier dssItemIdentifier : dssItemIdentifierList.dssItemItentifiers) {
            Artifact existingArtifact;
            // Each identifier type goes to its own finder. A null result from a finder is handled
            // by computeGovernanceStatus, which reports the item as not synced.
            if (dssItemIdentifier instanceof DSSSavedModelVersionIdentifier) {
                existingArtifact = dssIntegrationArtifactService.findDSSSavedModelVersionArtifact((DSSSavedModelVersionIdentifier) dssItemIdentifier);
            } else if (dssItemIdentifier instanceof DSSSavedModelIdentifier) {
                existingArtifact = dssIntegrationArtifactService.findDSSSavedModelArtifact((DSSSavedModelIdentifier) dssItemIdentifier);
            } else if (dssItemIdentifier instanceof DSSDatasetIdentifier) {
                existingArtifact = dssIntegrationArtifactService.findDSSDatasetArtifact((DSSDatasetIdentifier) dssItemIdentifier);
            } else if (dssItemIdentifier instanceof DSSBundleIdentifier) {
                existingArtifact = dssIntegrationArtifactService.findDSSBundleArtifact((DSSBundleIdentifier) dssItemIdentifier);
            } else if (dssItemIdentifier instanceof DSSProjectIdentifier) {
                existingArtifact = dssIntegrationArtifactService.findDSSProjectArtifact((DSSProjectIdentifier) dssItemIdentifier);
            } else {
                // An identifier of any other subtype aborts the whole request with an Error
                // instead of skipping that one item.
                throw new Error("Unreachable");
            }
            DSSItemGovernanceStatus dssItemGovernanceStatus = new DSSItemGovernanceStatus();
            dssItemGovernanceStatus.dssItemIdentifier = dssItemIdentifier;
            // The status always keeps the caller's identifier, so the caller can match each answer
            // to its request even when nothing was found.
            dssItemGovernanceStatus.governanceStatus = computeGovernanceStatus(existingArtifact);
            dssItemGovernanceStatusList.dssItemGovernanceStatuses.add(dssItemGovernanceStatus);
        }
        return dssItemGovernanceStatusList;
    }

    @Override
    public void setDaltetraLinkToUIArtifact(UIArtifact uiArtifact, EnrichedArtifactWithoutPermissions enrichedArtifact) throws IOException {
        // Only system blueprints listed among the Daltetra project items or the deployer items get
        // a link; otherwise the UI artifact is left untouched.
        SystemProvidedEnrichedBlueprint speb =  SystemProvidedConstants.SYSTEM_BLUEPRINT_BY_ID.get(enrichedArtifact.blueprint.id);
        // Besides the membership test, speb must be non-null because its blueprintId picks the
        // path branch below.
        if (speb ==  null || (!SystemProvidedConstants.DALTETRA_PROJECT_ITEMS_SYSTEM_BLUEPRINT_BY_ID.containsKey(enrichedArtifact.blueprint.id) &&
            !SystemProvidedConstants.DEPLOYER_ITEMS_SYSTEM_BLUEPRINT_BY_ID.containsKey(enrichedArtifact.blueprint.id))) {
            return;
        }
        // getFieldValueAsString returns null for a missing or non-string field. isBlank treats
        // that null as blank, so such an artifact gets no link.
        String nodeId = getFieldValueAsString(enrichedArtifact, "node_id");
        if (StringUtils.isBlank(nodeId)) {
            return;
        }
        String baseUrl = null;
        NodesDirectory nodesDirectory = nodesDirectoryService.getNodesDirectoryUnsafe_AutoTXN();
        // The directory is consulted only when enabled. When it is disabled, the code goes
        // straight to the fallback node refs below.
        if (nodesDirectory.enabled) {
            Optional<NodesDirectory.NodeRef> nodeRefOptional = nodesDirectory.getById(nodeId);
            if (!nodeRefOptional.isPresent()) {
                logger.error("Node id not found in directory: " + nodeId);
            } else {
                NodesDirectory.NodeRef n = nodeRefOptional.get();
                // The external URL is preferred. The internal url is used only when externalUrl is
                // blank, for example when a node has only url set.
                baseUrl = StringUtils.isNotBlank(n.externalUrl) ? n.externalUrl  : n.url;
            }
        }
        // Reached when the directory is disabled, the node is absent from it, or both of its URLs
        // are blank. Only the first fallback entry whose nodeId matches is used.
        if (StringUtils.isBlank(baseUrl)) {
            GeneralSettingsDAO.GeneralSettings gs = generalSettingsDAO.getUnsafeAutoTXN();
            Optional<GeneralSettingsDAO.FallbackNodeRef> fallbackNodeRefOptional = gs.fallbackNodeRefs.stream().filter(fnr -> StringUtils.equals(fnr.nodeId, nodeId)).findFirst();
            if (!fallbackNodeRefOptional.isPresent()) {
                logger.error("Node id not found in fallback node refs: " + nodeId);
                return;
            }
            baseUrl = fallbackNodeRefOptional.get().url;
        }
        // A base without a trailing slash gets one, so each relative path appended below joins
        // with exactly one separator. A base already ending in "/" is kept as is.
        String daltetraLink = baseUrl + (baseUrl.endsWith("/") ? "" : "/");
        // Each branch reads only the fields its path needs and returns without setting a link if
        // any of them is blank. A listed blueprint that matches none of these branches gets the
        // bare base URL as its link.
        if (StringUtils.equals(speb.blueprintId, SystemProvidedConstants.DALTETRA_PROJECT.blueprintId)) {
            String projectKey = getFieldValueAsString(enrichedArtifact, "project_key");
            if (StringUtils.isBlank(projectKey)) {
                return;
            }
            daltetraLink = daltetraLink + "projects/" + projectKey + "/";
        } else if (StringUtils.equals(speb.blueprintId, SystemProvidedConstants.DALTETRA_BUNDLE.blueprintId)) {
            String projectKey = getFieldValueAsString(enrichedArtifact, "project_key");
            String bundleId = getFieldValueAsString(enrichedArtifact, "bundle_id");
            if (StringUtils.isBlank(projectKey) || StringUtils.isBlank(bundleId)) {
                return;
            }
            // Unlike the other paths, the bundle is selected by a bundleId query parameter rather
            // than by a path segment.
            daltetraLink = daltetraLink + "projects/" + projectKey + "/bundles-design/?bundleId=" + bundleId;
        } else if (StringUtils.equals(speb.blueprintId, SystemProvidedConstants.DALTETRA_DATASET.blueprintId)) {
            String projectKey = getFieldValueAsString(enrichedArtifact, "project_key");
            String datasetName = getFieldValueAsString(enrichedArtifact, "dataset_name");
            if (StringUtils.isBlank(projectKey) || StringUtils.isBlank(datasetName)) {
                return;
            }
            daltetraLink = daltetraLink + "projects/" + projectKey + "/datasets/" + datasetName + "/explore/";
        } else if (StringUtils.equals(speb.blueprintId, SystemProvidedConstants.DALTETRA_SAVED_MODEL.blueprintId)) {
            String projectKey = getFieldValueAsString(enrichedArtifact, "project_key");
            String savedModelId = getFieldValueAsString(enrichedArtifact, "saved_model_id");
            if (StringUtils.isBlank(projectKey) || StringUtils.isBlank(savedModelId)) {
                return;
            }
            daltetraLink = daltetraLink + "projects/" + projectKey + "/savedmodels/" + savedModelId + "/versions/";
        } else if (StringUtils.equals(speb.blueprintId, SystemProvidedConstants.DALTETRA_SAVED_MODEL_VERSION.blueprintId)) {
            String projectKey = getFieldValueAsString(enrichedArtifact, "project_key");
            String savedModelId = getFieldValueAsString(enrichedArtifact, "saved_model_id");
            String fullModelId = getFieldValueAsString(enrichedArtifact, "full_model_version_id");
            if (StringUtils.isBlank(projectKey) || StringUtils.isBlank(savedModelId) || StringUtils.isBlank(fullModelId)) {
                return;
            }
            // The version path puts the full model version id after "/p/" and, unlike most
            // branches, has no trailing slash.
            daltetraLink = daltetraLink + "projects/" + projectKey + "/savedmodels/" + savedModelId + "/p/" + fullModelId;
        } else if (StringUtils.equals(speb.blueprintId, SystemProvidedConstants.PROJECT_DEPLOYER_INFRA.blueprintId)) {
            String infraID = getFieldValueAsString(enrichedArtifact, "infrastructure_id");
            if (StringUtils.isBlank(infraID)) {
                return;
            }
            daltetraLink = daltetraLink + "project-deployer/infras/" + infraID + "/";
        } else if (StringUtils.equals(speb.blueprintId, SystemProvidedConstants.API_DEPLOYER_INFRA.blueprintId)) {
            String infraID = getFieldValueAsString(enrichedArtifact, "infrastructure_id");
            if (StringUtils.isBlank(infraID)) {
                return;
            }
            daltetraLink = daltetraLink + "api-deployer/infras/" + infraID + "/";
        } else if (StringUtils.equals(speb.blueprintId, SystemProvidedConstants.PROJECT_DEPLOYER_DEPLOYMENT.blueprintId)) {
            String deploymentID = getFieldValueAsString(enrichedArtifact, "deployment_id");
            if (StringUtils.isBlank(deploymentID)) {
                return;
            }
            daltetraLink = daltetraLink + "project-deployer/deployments/" + deploymentID + "/";
        } else if (StringUtils.equals(speb.blueprintId, SystemProvidedConstants.API_DEPLOYER_DEPLOYMENT.blueprintId)) {
            String deploymentID = getFieldValueAsString(enrichedArtifact, "deployment_id");
            if (StringUtils.isBlank(deploymentID)) {
                return;
            }
            daltetraLink = daltetraLink + "api-deployer/deployments/" + deploymentID + "/";
        }
        // Reached only when every field that the branch required was present. It overwrites any
        // link already on the UI artifact.
        uiArtifact.uiArtifactDetails.daltetraLink = daltetraLink;
    }

    /**
     * Three cases are handled: a null artifact means not synced; a synced artifact with a blank
     * governed_by is not governed; otherwise the statuses come from the governing artifact's
     * workflow.
     */
    private GovernanceStatus computeGovernanceStatus(final @Nullable Artifact dssItemArtifact) throws IOException {
        GovernanceStatus governanceStatus = new GovernanceStatus();
        if (dssItemArtifact == null) {
            governanceStatus.synced = false;
            governanceStatus.governed = false;
            governanceStatus.validationStatus = ValidationStatus.NOT_APPLICABLE;
            governanceStatus.productionStatus = ProductionStatus.NOT_APPLICABLE;
        } else {
            governanceStatus.governArtifactName = dssItemArtifact.name;
            governanceStatus.synced = true;
            // The governed_by value is read as the id of the governing artifact, and that id is
            // passed to getArtifact below.
            Object governedBy = dssItemArtifact.fields.get("governed_by");
            if (governedBy == null || StringUtils.isBlank((String) governedBy)) {
                governanceStatus.governed = false;
                // An ungoverned item reports its own artifact id. A governed item reports the
                // governing artifact's id instead.
                governanceStatus.governArtifactId = dssItemArtifact.id;
                governanceStatus.validationStatus = ValidationStatus.NOT_APPLICABLE;
                governanceStatus.productionStatus = ProductionStatus.NOT_APPLICABLE;
            } else {
                governanceStatus.governed = true;
                EnrichedArtifact ghItemArtifact = artifactsDataService.getArtifact((String) governedBy);
                // The step definitions are in workflow order, and the index comparisons below rely
                // on that order.
                List<StepDefinition> stepDefinitions = ghItemArtifact.blueprintVersion.workflowDefinition.stepDefinitions;
                governanceStatus.governArtifactId = ghItemArtifact.artifact.id;
                final String currentStepId = ghItemArtifact.artifact.status.stepId;
                // The blank check makes a missing current step yield an empty index, and such an
                // empty index is treated as not applicable in both status blocks.
                final OptionalInt currentStepIndexOpt = IntStream.range(0, stepDefinitions.size())
                        .filter(i -> StringUtils.isNotBlank(currentStepId) && StringUtils.equals(currentStepId, stepDefinitions.get(i).id)).findFirst();
                // The step with id "review" acts as the validation step, and only its first
                // occurrence is used. The signoff lookup below uses the same id.
                final OptionalInt validationStepIndexOpt = IntStream.range(0, stepDefinitions.size())
                        .filter(i -> StringUtils.equals("review", stepDefinitions.get(i).id)).findFirst();
                final Optional<Signoff> validationStepSignoff = ghItemArtifact.findSignoffByStepId("review");
                // Validation is not applicable when there is no current step, when the current
                // step is not in the workflow, or when the workflow has no review step.
                if (StringUtils.isBlank(currentStepId) || !currentStepIndexOpt.isPresent() || !validationStepIndexOpt.isPresent()) {
                    governanceStatus.validationStatus = ValidationStatus.NOT_APPLICABLE;
                } else {
                    final int currentStepIndex = currentStepIndexOpt.getAsInt();
                    final int validationStepIndex = validationStepIndexOpt.getAsInt();
                    // Example with steps [draft, review, production]: current draft (0 < 1) gives
                    // NOT_VALIDATED, current review (1 == 1) depends on the signoff, and current
                    // production (2 > 1) gives APPROVED.
                    if (currentStepIndex < validationStepIndex) {
                        governanceStatus.validationStatus = ValidationStatus.NOT_VALIDATED;
                    } else if (currentStepIndex == validationStepIndex) {
                        // At the review step with no signoff yet, the item counts as still being
                        // validated.
                        if (!validationStepSignoff.isPresent()) {
                            governanceStatus.validationStatus = ValidationStatus.IN_VALIDATION;
                        } else {
                            // REJECTED is checked first, then ABANDONED, then APPROVED. Any other
                            // signoff status leaves the item IN_VALIDATION with no comments.
                            final Optional<Signoff> rejectedSignoff = validationStepSignoff
                                    .filter(s -> s.status == Signoff.SignoffStatus.REJECTED);
                            final Optional<Signoff> abandonedSignoff = validationStepSignoff
                                    .filter(s -> s.status == Signoff.SignoffStatus.ABANDONED);
                            final boolean notApproved = validationStepSignoff
                                    .filter(s -> s.status != Signoff.SignoffStatus.APPROVED)
                                    .isPresent();
                            if (rejectedSignoff.isPresent()) {
                                governanceStatus.validationStatus = ValidationStatus.REJECTED;
                                governanceStatus.governanceComments = buildGovernanceComments(rejectedSignoff, false);
                            } else if (abandonedSignoff.isPresent()) {
                                governanceStatus.validationStatus = ValidationStatus.ABANDONED;
                                governanceStatus.governanceComments = buildGovernanceComments(abandonedSignoff, false);
                            } else if (!notApproved) {
                                governanceStatus.validationStatus = ValidationStatus.APPROVED;
                                governanceStatus.governanceComments = buildGovernanceComments(validationStepSignoff, true);
                            } else {
                                governanceStatus.validationStatus = ValidationStatus.IN_VALIDATION;
                            }
                        }
                    } else {
                        // Any step past review counts as approved whatever the signoff holds.
                        // Comments are added only if that signoff exists, is approved and has a
                        // non-blank comment.
                        governanceStatus.validationStatus = ValidationStatus.APPROVED;
                        governanceStatus.governanceComments = buildGovernanceComments(validationStepSignoff, true);
                    }
                }

                // The production status is derived the same way, keyed on the first step with id
                // "production". It is independent of the validation outcome above.
                final OptionalInt productionStepIndexOpt = IntStream.range(0, stepDefinitions.size())
                        .filter(i -> "production".equals(stepDefinitions.get(i).id)).findFirst();
                if (StringUtils.isBlank(currentStepId) || !currentStepIndexOpt.isPresent() || !productionStepIndexOpt.isPresent()) {
                    governanceStatus.productionStatus = ProductionStatus.NOT_APPLICABLE;
                } else {
                    final int currentStepIndex = currentStepIndexOpt.getAsInt();
                    final int productionStepIndex = productionStepIndexOpt.getAsInt();
                    // With steps [draft, review, production, retired]: review (1 < 2) gives
                    // NOT_IN_PRODUCTION, production (2) gives IN_PRODUCTION, and retired (3 > 2)
                    // gives RETIRED.
                    if (currentStepIndex < productionStepIndex) {
                        governanceStatus.productionStatus = ProductionStatus.NOT_IN_PRODUCTION;
                    } else if (currentStepIndex == productionStepIndex) {
                        governanceStatus.productionStatus = ProductionStatus.IN_PRODUCTION;
                    } else {
                        governanceStatus.productionStatus = ProductionStatus.RETIRED;
                    }
                }
            }
        }
        return governanceStatus;
    }

    /**
     * Returns at most one comment. The list is empty when the signoff is absent, when it is not
     * approved but onlyApprovedSignoff requires it, when there is no approver response, or when
     * the comment is blank.
     */
    private List<GovernanceComment> buildGovernanceComments(final Optional<Signoff> signoff, final boolean onlyApprovedSignoff) {
        return signoff
                .filter(s -> !onlyApprovedSignoff || s.status == Signoff.SignoffStatus.APPROVED)
                .map(s -> s.approverResponse)
                .filter(approverResponse -> approverResponse != null && StringUtils.isNotBlank(approverResponse.comment))
                .map(approverResponse -> Lists.newArrayList(buildGovernanceComment(approverResponse)))
                .orElse(Lists.newArrayList());
    }

    private GovernanceComment buildGovernanceComment(final SignoffApproval signoffApproval) {
        GovernanceComment governanceComment = new GovernanceComment();
        governanceComment.comment = signoffApproval.comment;
        // The edit date is used when present, so an edited approval reports when it was last
        // changed. Otherwise the creation date is used.
        governanceComment.statusDate = Optional.ofNullable(signoffApproval.editionDate)
                .orElse(signoffApproval.creationDate);
        governanceComment.user = signoffApproval.user;
        return governanceComment;
    }

    /**
     * Returns null and logs an error when the field is absent or holds a non-string value, such as
     * a number. Callers then treat the null as blank and stop building the link.
     */
    private String getFieldValueAsString(EnrichedArtifactWithoutPermissions enrichedArtifact, String fieldId) {
        Object fieldValue = enrichedArtifact.artifact.fields.get(fieldId);
        if (!(fieldValue instanceof String)) {
            logger.error("Field not found in Daltetra item: " + fieldId);
            return null;
        }
        return (String) fieldValue;
    }

    /**
     * Shared by the link builder and the field lookup to report node ids or fields that cannot be
     * resolved.
     */
    private static DKULogger logger = DKULogger.getLogger("dku.dss-integration-status");

}
