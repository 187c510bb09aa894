/*
 * Coordinates governance of artifacts. manualGovern loads and validates one artifact and
 * user-supplied settings, applies them, and when the result is GOVERNED subscribes the caller and
 * starts auto-governance on the artifact's children. Auto-governance works level by level, with
 * one call per level: it skips hidden or already governed artifacts, applies each remaining
 * artifact's configured settings, and queues the children of newly governed ones for the next
 * level. Reads run in their own read transactions and each application runs in its own write
 * transaction, taken under a named lock per project. Every outcome is collected into one
 * GovernanceResultContainer keyed by blueprint version.
 */
package com.daltetra.gh.core.services.governance;

import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;
import com.daltetra.dip.utils.AutoCloseableLock;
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

import javax.annotation.Nullable;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class GovernanceCoordinatorService implements IGovernanceCoordinatorService {
    protected static final DKULogger logger = DKULogger.getLogger("gh.services.governance-service");

    @Autowired private LicenseEnforcementService licenseEnforcementService;
    @Autowired private IArtifactsDataService artifactsDataService;
    @Autowired private ITransactionHandler transactionHandler;
    @Autowired private IAutoGovernanceConfigurationService autoGovernanceConfigurationService;
    @Autowired private IGovernanceSettingsValidationService governanceSettingsValidationService;
    @Autowired private IGovernanceExecutorService governanceExecutorService;
    @Autowired private ISubscriptionsService subscriptionsService;
    @Autowired private IGovernanceArtifactSearchDAO governanceArtifactSearchDAO;
    @Autowired private IGovernanceHideService governanceHideService;
    @Autowired private IGovernancePermissionService governancePermissionService;

    @Override
    public GovernanceResultContainer manualGovern(AuthCtx authCtx, String daltetraArtifactId, InputGovernanceSettings inputGovernanceSettings)
            throws LimitsStatusComputer.LicenseLimitException, IOException, DKUSecurityException {
        // The licence flag is read once and passed down, so the manual step and the whole cascade
        // after it use the same value.
        boolean isAdvancedLicense = licenseEnforcementService.isGovernBlueprintDesignerAllowed();
        EnrichedArtifact daltetraItemToGovernEnrichedArtifact;

        // Loading and both validations happen before any lock or write, so a validation or
        // permission failure propagates without changing anything.
        try(ITransactionScope ts = transactionHandler.openNewReadTransaction()) {
            daltetraItemToGovernEnrichedArtifact = artifactsDataService.getArtifact(daltetraArtifactId);
            governanceSettingsValidationService.validateFromManualGovern(daltetraItemToGovernEnrichedArtifact, inputGovernanceSettings);
            governancePermissionService.validateArtifactAutoConfigPermission(authCtx, inputGovernanceSettings, daltetraItemToGovernEnrichedArtifact);
            ts.commit();
        }

        GovernanceResult governanceResult;

        // The lock key depends only on the artifact's project, so governance runs for the same
        // project are serialised; it is held just for the write, not for the subscription or the
        // cascade.
        try(AutoCloseableLock ignored = NamedLock.acquire(getLockKey(daltetraItemToGovernEnrichedArtifact))) {
            // The caller's identifier is passed here, while the auto-governance path passes null.
            governanceResult = applyGovernanceSettingsToArtifact(daltetraItemToGovernEnrichedArtifact.artifact.id, inputGovernanceSettings, isAdvancedLicense, authCtx.getIdentifier());
        }
        GovernanceResultContainer resultContainer = new GovernanceResultContainer();
        resultContainer.add(daltetraItemToGovernEnrichedArtifact.blueprintVersion.id, governanceResult);

        // Only a GOVERNED result leads to the subscription and the cascade; any other status
        // returns a container holding just this result.
        if (governanceResult.status == GovernanceResult.GovernanceResultStatus.GOVERNED) {
            Set<String> nextBatch;
            try(ITransactionScope ts = transactionHandler.openNewWriteTransaction()) {
                // Subscription needs both a caller and the ID of the created governing artifact;
                // without either it is skipped.
                if (authCtx != null && governanceResult.governArtifactId != null)
                    subscriptionsService.automaticSubscribe(authCtx, governanceResult.governArtifactId);

                // The children are looked up in the same write transaction as the subscription,
                // after it.
                nextBatch = getDaltetraItemChildrenIdsForAutoGovernance(daltetraItemToGovernEnrichedArtifact.artifact.id);

                ts.commit();
            }

            if (CollectionUtils.isNotEmpty(nextBatch)) {
                runAutoGovernance(nextBatch, resultContainer, isAdvancedLicense);
            }
        }

        logger.debugV("Manual governance result: %s", resultContainer);
        return resultContainer;
    }

    @Override
    public GovernanceResultContainer runAutoGovernance(String daltetraArtifactId) {
        GovernanceResultContainer resultContainer = new GovernanceResultContainer();
        // Starts a cascade from a single artifact, using a fresh container and the current licence
        // flag.
        runAutoGovernance(Set.of(daltetraArtifactId), resultContainer, licenseEnforcementService.isGovernBlueprintDesignerAllowed());
        return resultContainer;
    }

    /**
     * Handles one level. Every artifact in the batch is processed and recorded, the children of
     * any artifact governed here are gathered, and the method then calls itself once on that
     * gathered set. The recursion depth equals the number of levels reached.
     */
    private void runAutoGovernance(Set<String> daltetraArtifactIds, GovernanceResultContainer resultContainer, boolean isAdvancedLicense) {
        Set<String> nextBatch = new HashSet<>();
        logger.debug("Running governance on artifacts with IDs: " + String.join(" ; ", daltetraArtifactIds));
        for (String daltetraArtifactId : daltetraArtifactIds) {
            // Kept null until loaded, so the result entry can still be added with a null blueprint
            // version if loading fails.
            EnrichedArtifact daltetraItemToGovernEnrichedArtifact = null;
            GovernanceResult governanceResult;
            try {
                try(ITransactionScope ts = transactionHandler.openNewReadTransaction()) {
                    daltetraItemToGovernEnrichedArtifact = artifactsDataService.getArtifact(daltetraArtifactId);
                    ts.commit();
                }

                // Hidden is checked before governed; both give a "nothing" result with a reason
                // and add no children.
                if (GovernanceUtils.isHidden(daltetraItemToGovernEnrichedArtifact.artifact)) {
                    logger.infoV("Artifact of ID: %s is already hidden", daltetraItemToGovernEnrichedArtifact.artifact.id);
                    governanceResult = GovernanceResult.buildNothing(daltetraItemToGovernEnrichedArtifact.artifact.id, GovernanceResult.GovernanceResultStatusReason.ALREADY_HIDDEN);
                } else if (GovernanceUtils.isGoverned(daltetraItemToGovernEnrichedArtifact.artifact)) {
                    logger.infoV("Artifact of ID: %s is already governed", daltetraItemToGovernEnrichedArtifact.artifact.id);
                    governanceResult = GovernanceResult.buildNothing(daltetraItemToGovernEnrichedArtifact.artifact.id, GovernanceResult.GovernanceResultStatusReason.ALREADY_GOVERNED);
                } else {
                    // The project lock is taken before the stored settings are read, so the read
                    // and the write happen under the same lock.
                    try(AutoCloseableLock ignored = NamedLock.acquire(getLockKey(daltetraItemToGovernEnrichedArtifact))) {
                        InputGovernanceSettings inputGovernanceSettings = autoGovernanceConfigurationService.getInputGovernanceConfiguration(daltetraArtifactId);
                        governanceResult = applyGovernanceSettingsToArtifact(daltetraArtifactId, inputGovernanceSettings, isAdvancedLicense, null);
                    }
                    if (governanceResult.status == GovernanceResult.GovernanceResultStatus.GOVERNED) {
                        // HashSet merges child IDs shared by several governed parents, so each is
                        // processed once in the next level.
                        try(ITransactionScope ts = transactionHandler.openNewReadTransaction()) {
                            nextBatch.addAll(getDaltetraItemChildrenIdsForAutoGovernance(daltetraItemToGovernEnrichedArtifact.artifact.id));
                            ts.commit();
                        }
                    }
                }
            } catch (Exception e) {
                governanceResult = GovernanceResult.buildNothing(daltetraArtifactId, GovernanceResult.GovernanceResultStatusReason.ERROR);
                logger.error("Error while running governance on artifact of ID: " + daltetraArtifactId + " - ignoring this one", e);
            }

            // The blueprint version is null when the artifact could not be loaded.
            resultContainer.add(daltetraItemToGovernEnrichedArtifact != null ? daltetraItemToGovernEnrichedArtifact.blueprintVersion.id : null, governanceResult);
        }
        // Recursion ends when no artifact in this level was governed or none had children to
        // queue.
        if (!nextBatch.isEmpty()) {
            runAutoGovernance(nextBatch, resultContainer, isAdvancedLicense);
        }
    }

    /**
     * Runs the executor in its own write transaction and commits it before returning; an exception
     * from the executor skips the commit and propagates.
     */
    private GovernanceResult applyGovernanceSettingsToArtifact(String daltetraArtifactId, InputGovernanceSettings inputGovernanceSettings, boolean isAdvancedLicense, @Nullable String authCtxIdentifier) throws IOException {
        GovernanceResult governanceResult;
        try(ITransactionScope ts = transactionHandler.openNewWriteTransaction()) {
            governanceResult = governanceExecutorService.applyGovernanceSettingsToArtifact(daltetraArtifactId, inputGovernanceSettings, isAdvancedLicense, authCtxIdentifier);
            logger.debugV("Result of governance on artifacts `%s` is `%s`", daltetraArtifactId, governanceResult);
            ts.commit();
        }
        return governanceResult;
    }

    /**
     * Performs no transaction handling itself; each caller wraps it in a transaction it has
     * opened.
     */
    private Set<String> getDaltetraItemChildrenIdsForAutoGovernance(String daltetraArtifactId) throws IOException {
        return governanceArtifactSearchDAO.findChildrenArtifactIdsToRunAutoGovernanceOn(daltetraArtifactId);
    }

    /**
     * Key format is "autogovern:" + nodeId + "#" + projectKey, e.g. node "n1" and project "P" give
     * "autogovern:n1#P".
     */
    private static String getLockKey(EnrichedArtifact ea){
        DSSProjectIdentifier projectIdentifier = DSSObjectsToArtifactMapperService.getProjectIdentifierFromDaltetraProjectItemArtifact(ea.artifact);
        return "autogovern:" + projectIdentifier.nodeId + "#" + projectIdentifier.projectKey;
    }
}
