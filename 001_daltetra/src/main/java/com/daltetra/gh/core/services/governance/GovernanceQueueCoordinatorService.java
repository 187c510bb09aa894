/*
 * Queues artifacts for automatic governance after checking the caller's rights. It can queue every
 * instance element the search DAO returns or only the elements reachable from one artifact. The
 * instance-wide trigger requires the govern architect check. The per-artifact trigger requires
 * only a read-level govern license and read permission on that artifact. Both pass the resulting
 * ids to the queue executor, which records the action context of the calling thread with each id
 * and processes them later on its own worker thread. The elements that are found are not filtered
 * by the caller's access.
 */
package com.daltetra.gh.core.services.governance;

import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.gh.core.models.enriched.EnrichedArtifact;
import com.daltetra.gh.core.models.roles.AssignedRolesAndPermissionsCtx;
import com.daltetra.gh.core.services.artifacts.IArtifactsDataService;
import com.daltetra.gh.core.services.roles_and_permissions.ICheckPermissionsService;
import com.daltetra.gh.core.services.roles_and_permissions.IRolesAndPermissionsService;
import com.daltetra.gh.core.services.utils.GHReadonlyTransaction;
import com.daltetra.gh.core.storage.sql.search.governance.IGovernanceArtifactSearchDAO;
import com.daltetra.gh.security.IPermissionsService;
import com.daltetra.gh.server.services.licensing.LicenseEnforcementService;

import java.io.IOException;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class GovernanceQueueCoordinatorService implements IGovernanceQueueCoordinatorService {
    private static final DKULogger logger = DKULogger.getLogger("gh.services.governance-queue-coordinator-service");

    @Autowired
    private LicenseEnforcementService licenseEnforcementService;
    @Autowired
    private IPermissionsService permissionsService;
    @Autowired
    private IRolesAndPermissionsService rolesAndPermissionsService;
    @Autowired
    private ICheckPermissionsService checkPermissionsService;
    @Autowired
    private IGovernanceArtifactSearchDAO governanceArtifactSearchDAO;
    @Autowired
    private IArtifactsDataService artifactsDataService;
    @Autowired
    private IGovernanceQueueExecutorService governanceQueueExecutorService;


    @Override
    @GHReadonlyTransaction
    public void triggerInstanceGovernanceRun(AuthCtx authCtx) throws UnauthorizedException, IOException {
        // Only a govern architect may queue the whole instance; the license is not checked
        // separately here.
        this.permissionsService.checkIsGovernArchitect(authCtx);

        List<String> artifactIds = this.computeInstanceElementsToRunGovernanceOn();

        // The count is logged before queuing; an empty list is logged and then ignored by the
        // executor.
        logger.info(String.format("Instance governance run: adding %s artifacts to governance queue", artifactIds.size()));
        governanceQueueExecutorService.addToGovernanceQueue(artifactIds);
    }

    /**
     * Returns all instance elements to run auto governance on, without filtering them by the caller's access.
     */
    private List<String> computeInstanceElementsToRunGovernanceOn() throws IOException {
        return this.governanceArtifactSearchDAO.findAllInstanceElementsToRunAutoGovernanceOn().stream().toList();
    }

    @Override
    @GHReadonlyTransaction
    public void triggerArtifactGovernanceRun(AuthCtx authCtx, String artifactId) throws DKUSecurityException, IOException {
        // We use a license level that corresponds to read only to enable all users that have the
        // minimum level to request a new governance run
        this.licenseEnforcementService.checkReadGovernAllowed(authCtx);
        // The artifact is loaded first because roles are computed from the enriched artifact.
        EnrichedArtifact enrichedArtifact = this.artifactsDataService.getArtifact(artifactId);

        AssignedRolesAndPermissionsCtx assignedRolesAndPermissionsCtx = this.rolesAndPermissionsService.computeAssignedRolesAndPermissionsCtxAtExistingArtifactLevel(authCtx, enrichedArtifact);
        // Permission is checked only on the starting artifact, so any reader of it can queue every
        // element reachable from it.
        this.checkPermissionsService.checkArtifactReadPermission_NoLicenseCheck(assignedRolesAndPermissionsCtx.effectivePermissionsItem, artifactId);

        List<String> artifactIds = this.computeElementsToRunGovernanceOnFromArtifact(enrichedArtifact);

        logger.info(String.format("Artifact (ID: %s) governance run: adding %s artifacts to governance queue", artifactId, artifactIds.size()));
        governanceQueueExecutorService.addToGovernanceQueue(artifactIds);
    }

    /**
     * Returns the elements reachable from the given artifact to run auto governance on, without filtering them
     * by the caller's access.
     */
    private List<String> computeElementsToRunGovernanceOnFromArtifact(EnrichedArtifact enrichedArtifact) throws IOException {
        // The result is a set, so each id is queued at most once per trigger, in the set's
        // iteration order.
        Set<String> elementsToRunGovernanceOn = this.governanceArtifactSearchDAO.findElementsFromArtifactToRunAutoGovernanceOn(enrichedArtifact.artifact);
        return elementsToRunGovernanceOn.stream().toList();
    }

}
