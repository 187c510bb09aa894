package com.daltetra.gh.core.services.dss.sync;

import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dss_gh.api.models.identifiers.DSSItemIdentifier;
import com.daltetra.dss_gh.api.models.metrics.DSSSavedModelVersionEvaluationMetrics;
import com.daltetra.dss_gh.api.models.sync.DSSDeployerItems;
import com.daltetra.dss_gh.api.models.sync.DSSProject;
import com.daltetra.dss_gh.api.models.sync.DSSProjectList;
import com.daltetra.gh.core.models.dss.DSSDeployerArtifactsContainer;
import com.daltetra.gh.core.models.dss.DSSProjectArtifactsContainer;

import java.io.IOException;

/**
 * Interface which exposes the DSS synchronisation operations
 */
public interface IDSSIntegrationSyncService {

	/**
	 * @param authCtx
	 * @param dssProjectList
	 * @throws IOException
	 * @throws UnauthorizedException
	 * Diff a DSSProjectList with all artifact project lists to see which one
	 * need to be deleted.
	 */
	void projectListDeleteDiff(final AuthCtx authCtx, final DSSProjectList dssProjectList) throws IOException, UnauthorizedException;

	/**
	 * @param authCtx
	 * @param dssProjectWithSingleModification
	 *        the project which is "modified"
	 * @return
	 * @throws IOException
	 * @throws UnauthorizedException
	 * Run a Partial Sync on the project which is modified
	 */
	DSSProjectArtifactsContainer partialSync(final AuthCtx authCtx, final DSSProject dssProjectWithSingleModification) throws IOException, UnauthorizedException;
	
	/**
	 * @param authCtx
	 * @param dssProject
	 * @return
	 * @throws IOException
	 * @throws UnauthorizedException
	 * Full resync using the given authCtx and dssProject
	 */
	DSSProjectArtifactsContainer fullSync(final AuthCtx authCtx, final DSSProject dssProject) throws IOException, UnauthorizedException;
	
	/**
	 * @param authCtx
	 * @param dssDeployerItems
	 * @return
	 * @throws UnauthorizedException
	 * @throws IOException
	 * Perform a full sync operation on the full deployer items and return the artifacts
	 */
	DSSDeployerArtifactsContainer deployerFullSync(final AuthCtx authCtx, final DSSDeployerItems dssDeployerItems) throws UnauthorizedException, IOException;
	
	/**
	 * @param authCtx
	 * @param deployerItems
	 * @throws UnauthorizedException
	 * @throws IOException
	 * Perform a partial sync operation on the deployer items
	 */
	void deployerPartialSync(final AuthCtx authCtx, final DSSDeployerItems deployerItems) throws UnauthorizedException, IOException;
	
	/**
	 * @param authCtx
	 * @param dssItemIdentifier
	 * @throws IOException
	 * @throws UnauthorizedException
	 * Delete the DSS item identified by the given dssItemIdentifier.
	 */
	void deleteDSSItem(final AuthCtx authCtx, final DSSItemIdentifier dssItemIdentifier) throws IOException, UnauthorizedException;
	
	/**
	 * @param authCtx
	 * @param dssItemIdentifier
	 * @throws UnauthorizedException
	 * @throws IOException
	 * Delete the item identified by the given dssItemIdentifier from the deployer
	 */
	void deleteDeployerItem(final AuthCtx authCtx, final DSSItemIdentifier dssItemIdentifier) throws UnauthorizedException, IOException;

	/**
	 * @param auth
	 * @param dssModelEvaluationMetricsToSyncWithVC
	 * @throws IOException 
	 * @throws UnauthorizedException 
	 * Make a partial sync of a single {@link DSSSavedModelVersionEvaluationMetrics}
	 */
	void partialSync(final AuthCtx auth, final DSSSavedModelVersionEvaluationMetrics dssModelEvaluationMetricsToSyncWithVC) throws IOException, UnauthorizedException;
}
