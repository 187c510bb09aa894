/*
 * Coordinates governance of artifacts, either from explicit user settings or automatically down
 * through linked items. A manual request is loaded and validated in a short read transaction, then
 * applied under a per-project named lock in its own write transaction. When that succeeds, the
 * user is subscribed and the item's children start an automatic cascade. The cascade works level
 * by level: each artifact is loaded, skipped if hidden or already governed, and otherwise governed
 * with its auto-configuration, with the children of governed items forming the next level. Every
 * outcome, including errors, is added to one shared result container, so the caller gets the whole
 * history.
 */
package com.daltetra.gh.core.services.governance;

import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.NamedLock;
import com.daltetra.dss_gh.api.models.identifiers.DSSProjectIdentifier;
import com.daltetra.gh.core.models.enriched.EnrichedArtifact;
import com.daltetra.gh.core.models.governance.GovernanceResult;
import com.daltetra.gh.core.models.governance.GovernanceResultContainer;
import com.daltetra.gh.core.models.governance.IGovernanceSettingsValidationService;
import com.daltetra.gh.core.models.governance.InputGovernanceSettings;
import com.daltetra.gh.core.services.artifacts.IArtifactsDataService;
import com.daltetra.gh.core.services.dss.sync.DSSObjectsToArtifactMapperService;
import com.daltetra.gh.core.services.governance.config.IAutoGovernanceConfigurationService;
import com.daltetra.gh.core.services.governance.hide.IGovernanceHideService;
import com.daltetra.gh.core.services.governance.utils.GovernanceUtils;
import com.daltetra.gh.core.services.subscriptions.ISubscriptionsService;
import com.daltetra.gh.core.services.utils.ITransactionHandler;
import com.daltetra.gh.core.services.utils.ITransactionScope;
import com.daltetra.gh.core.storage.sql.search.governance.IGovernanceArtifactSearchDAO;
import com.daltetra.gh.server.services.licensing.LicenseEnforcementService;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class GovernanceCoordinatorService implements IGovernanceCoordinatorService {
    protected static final DKULogger logger = DKULogger.getLogger("gh.services.governance-service");

    /**
     * Queried once per entry point. Its answer travels down the whole cascade as
     * isAdvancedLicense, so it is not checked again for each artifact.
     */
    @Autowired
    private LicenseEnforcementService licenseEnforcementService;

    @Autowired
    private IArtifactsDataService artifactsDataService;

    @Autowired
    private ITransactionHandler transactionHandler;

    @Autowired
    private IAutoGovernanceConfigurationService autoGovernanceConfigurationService;

    @Autowired
    private IGovernanceSettingsValidationService governanceSettingsValidationService;

    @Autowired
    private IGovernanceExecutorService governanceExecutorService;

    @Autowired
    private ISubscriptionsService subscriptionsService;

    @Autowired
    private IGovernanceArtifactSearchDAO governanceArtifactSearchDAO;

    @Autowired
    private IGovernanceHideService governanceHideService;

    @Autowired
    private IGovernancePermissionService governancePermissionService;

    /**
     * Unlike auto-governance, this method does not catch failures. A validation, permission,
     * licence or I/O exception propagates to the caller, and a failure before the lock means no
     * governance is applied.
     */
    @Override
    public GovernanceResultContainer manualGovern(AuthCtx authCtx,
                                                  String daltetraArtifactId,
                                                  InputGovernanceSettings inputGovernanceSettings) throws LimitsStatusComputer.LicenseLimitException, IOException, DKUSecurityException {
        // Check whether the licence is an advanced one
        boolean isAdvancedLicense = licenseEnforcementService.isGovernBlueprintDesignerAllowed();

        // Declared outside the read transaction because the loaded artifact is still needed for
        // the lock key, the result container and the child lookup after that scope closes.
        EnrichedArtifact daltetraItemToGovernEnrichedArtifact;
        // Loading, input validation and the permission check share one read transaction. If either
        // check throws, the scope closes without reaching commit.
        try (ITransactionScope ts = this.transactionHandler.openNewReadTransaction()) {
            daltetraItemToGovernEnrichedArtifact = this.artifactsDataService.getArtifact(daltetraArtifactId);

            // Validate input (by user)
            this.governanceSettingsValidationService.validateFromManualGovern(daltetraItemToGovernEnrichedArtifact, inputGovernanceSettings);

            // Validate permissions
            this.governancePermissionService.validateArtifactAutoConfigPermission(authCtx, inputGovernanceSettings, daltetraItemToGovernEnrichedArtifact);
            ts.commit();
        }

        // Apply governance with the user input
        GovernanceResult governanceResult;
        // The lock is taken only after the read transaction has closed. Its key is per project, so
        // this call waits for any manual or automatic governance running on the same project.
        // Try-with-resources releases the lock even if applying throws.
        try(var ignored = NamedLock.acquire(getLockKey(daltetraItemToGovernEnrichedArtifact))) {
            governanceResult = applyGovernanceSettingsToArtifact(daltetraItemToGovernEnrichedArtifact.artifact.id, inputGovernanceSettings, isAdvancedLicense);
        }

        // Prepare result container
        GovernanceResultContainer resultContainer = new GovernanceResultContainer();
        // The result is keyed by the blueprint version id of the artifact as it was loaded before
        // governance was applied.
        resultContainer.add(daltetraItemToGovernEnrichedArtifact.blueprintVersion.id, governanceResult);

        // Auto-governance of children (parents/linked items which need to be auto-governed)
        if (governanceResult.status == GovernanceResult.GovernanceResultStatus.GOVERNED) {
            Set<String> nextBatch;
            // A write transaction is needed here because automatic subscription may persist data.
            // The child lookup shares the same transaction.
            try (ITransactionScope ts = this.transactionHandler.openNewWriteTransaction()) {
                // Run auto-subscription
                if (authCtx != null && governanceResult.governArtifactId != null) {
                    // Subscription is skipped when there is no authenticated context or the
                    // executor returned no governing artifact id.
                    this.subscriptionsService.automaticSubscribe(authCtx, governanceResult.governArtifactId);
                }
                // Get parents/linked items which need to auto governance
                nextBatch = this.getDaltetraItemChildrenIdsForAutoGovernance(daltetraItemToGovernEnrichedArtifact.artifact.id);
                ts.commit();
            }
            // isNotEmpty also treats a null set as empty, so a null answer from the search DAO
            // ends the cascade instead of failing.
            if (CollectionUtils.isNotEmpty(nextBatch)) {
                // The children go through the same cascade as a direct auto-governance call and
                // add to the same container, next to the manual result.
                this.runAutoGovernance(nextBatch, resultContainer, isAdvancedLicense);
            }
        }
        logger.debugV("Manual governance result: %s", resultContainer);
        return resultContainer;
    }

    // region - Auto-gov
    /**
     * Runs auto-governance on an artifact (and downwards)
     *
     * @param daltetraArtifactId ID of the artifact to start from
     * @return A full history of what was governed, with the reason why
     */
    @Override
    public GovernanceResultContainer runAutoGovernance(String daltetraArtifactId) {
        // A fresh container per call, so results from separate runs never mix.
        GovernanceResultContainer resultContainer = new GovernanceResultContainer();
        // The starting artifact forms a one-element first batch. For example, starting from A with
        // children B and C gives levels {A}, then {B, C}, then their children.
        this.runAutoGovernance(Set.of(daltetraArtifactId), resultContainer, this.licenseEnforcementService.isGovernBlueprintDesignerAllowed());
        return resultContainer;
    }

    /**
     * Handles one level of the graph per call and recurses for the next. A HashSet for nextBatch
     * merges a child reached from several parents at the same level. An artifact governed at an
     * earlier level that shows up again stops at the isGoverned check and is not expanded a second
     * time.
     */
    private void runAutoGovernance(Set<String> daltetraArtifactIds, GovernanceResultContainer resultContainer, boolean isAdvancedLicense) {
        // A batch list is used to avoid keeping the transaction open while traversing an arbitrary large graph in terms of number of nodes and level
        Set<String> nextBatch = new HashSet<>();
        logger.debug("Running governance on artifacts with IDs: " + String.join(" ; ", daltetraArtifactIds));

        // Run auto-governance on each item
        for (String daltetraArtifactId : daltetraArtifactIds) {
            // Get governance settings, then run governance
            EnrichedArtifact daltetraItemToGovernEnrichedArtifact = null;
            GovernanceResult governanceResult;
            // Any exception for one artifact becomes an ERROR result, and the loop moves on to the
            // remaining artifacts in the batch.
            try {
                // Get the item to govern
                try (ITransactionScope ts = this.transactionHandler.openNewReadTransaction()) {
                    daltetraItemToGovernEnrichedArtifact = this.artifactsDataService.getArtifact(daltetraArtifactId);
                    ts.commit();
                }

                // Hidden is checked before governed, so an artifact that is both is reported as
                // ALREADY_HIDDEN.
                if (GovernanceUtils.isHidden(daltetraItemToGovernEnrichedArtifact.artifact)) {
                    // Check if the item was already hidden
                    logger.infoV("Artifact of ID: %s is already hidden", daltetraItemToGovernEnrichedArtifact.artifact.id);
                    governanceResult = GovernanceResult.buildNothing(daltetraItemToGovernEnrichedArtifact.artifact.id, GovernanceResult.GovernanceResultStatusReason.ALREADY_HIDDEN);
                } else {
                    // Check if the item was already governed; already governed items are not auto-governed
                    if (GovernanceUtils.isGoverned(daltetraItemToGovernEnrichedArtifact.artifact)) {
                        // Do nothing
                        logger.infoV("Artifact of ID: %s is already governed", daltetraItemToGovernEnrichedArtifact.artifact.id);
                        governanceResult = GovernanceResult.buildNothing(daltetraItemToGovernEnrichedArtifact.artifact.id, GovernanceResult.GovernanceResultStatusReason.ALREADY_GOVERNED);
                    } else {
                        // Get auto-governance configuration
                        try(var ignored = NamedLock.acquire(getLockKey(daltetraItemToGovernEnrichedArtifact))) {
                            // The configuration is read and applied while the project lock is
                            // held, so no other governance run on the project can interleave
                            // between the two steps.
                            InputGovernanceSettings inputGovernanceSettings = this.autoGovernanceConfigurationService.getInputGovernanceConfiguration(daltetraArtifactId);
                            governanceResult = this.applyGovernanceSettingsToArtifact(daltetraArtifactId, inputGovernanceSettings, isAdvancedLicense);
                        }
                        // If the item was governed, find children to apply governance on
                        if (governanceResult.status == GovernanceResult.GovernanceResultStatus.GOVERNED) {
                            // The children are looked up in a separate read transaction opened
                            // after the governing write transaction has committed.
                            try (ITransactionScope ts = this.transactionHandler.openNewReadTransaction()) {
                                // Add children on the batch to auto governance if the current node was governed & scan links
                                nextBatch.addAll(this.getDaltetraItemChildrenIdsForAutoGovernance(daltetraItemToGovernEnrichedArtifact.artifact.id));
                                ts.commit();
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // The requested id is used here because the artifact may be null if loading it was
                // what failed. In that case the container entry gets a null blueprint version id.
                governanceResult = GovernanceResult.buildNothing(daltetraArtifactId, GovernanceResult.GovernanceResultStatusReason.ERROR);
                logger.error("Error while running governance on artifact of ID: " + daltetraArtifactId + " - ignoring this one", e);
            }

            // Update result container (to have the full story)
            resultContainer.add(daltetraItemToGovernEnrichedArtifact != null ? daltetraItemToGovernEnrichedArtifact.blueprintVersion.id : null,
                governanceResult);
        }

        // Run auto-governance on the next batches (children of valid governed nodes)
        if (!nextBatch.isEmpty()) {
            // Recursion depth equals the number of levels reached. Each level's transactions are
            // already closed before the next level starts.
            runAutoGovernance(nextBatch, resultContainer, isAdvancedLicense);
        }
    }

    // endregion

    // region - Private methods
    private GovernanceResult applyGovernanceSettingsToArtifact(String daltetraArtifactId, InputGovernanceSettings inputGovernanceSettings, boolean isAdvancedLicense) throws IOException {
        GovernanceResult governanceResult;
        // Each application gets its own write transaction that is committed before returning.
        // Artifacts governed earlier in a cascade therefore stay governed even if a later one
        // fails.
        try (ITransactionScope ts = this.transactionHandler.openNewWriteTransaction()) {
            governanceResult = this.governanceExecutorService.applyGovernanceSettingsToArtifact(daltetraArtifactId, inputGovernanceSettings, isAdvancedLicense);
            logger.debugV("Result of governance on artifacts `%s` is `%s`", daltetraArtifactId, governanceResult);
            ts.commit();
        }
        return governanceResult;
    }

    private Set<String> getDaltetraItemChildrenIdsForAutoGovernance(String daltetraArtifactId) throws IOException {
        // The DAO decides which linked items qualify; this coordinator only feeds its answer into
        // the next batch.
        return this.governanceArtifactSearchDAO.findChildrenArtifactIdsToRunAutoGovernanceOn(daltetraArtifactId);
    }

    /*
        Lock key per project, shared by manual and auto governance to avoid concurrent governance on the same project.
     */
    private static String getLockKey(EnrichedArtifact ea) {
        // The project is derived from the artifact itself. For nodeId "n1" and projectKey "P", the
        // key is "autogovern:n1#P", shared by every artifact of that project.
        DSSProjectIdentifier projectIdentifier = DSSObjectsToArtifactMapperService.getProjectIdentifierFromDaltetraProjectItemArtifact(ea.artifact);
        return "autogovern:"+projectIdentifier.nodeId+"#"+projectIdentifier.projectKey;
    }

    // endregion
}
