package com.daltetra.gh.core.services.dss.sync;

import com.daltetra.dss_gh.api.models.sync.DSSDeployerItems;
import com.daltetra.dss_gh.api.models.sync.DSSProject;
import com.daltetra.gh.core.models.dss.DSSDeployerArtifactsContainer;
import com.daltetra.gh.core.models.dss.DSSProjectArtifactsContainer;

import java.io.IOException;

/**
 * Interface of the DSSItem to artifact Mapper
 *
 */
public interface IDSSObjectsToArtifactMapperService {

	/**
	 * Make the mapping of all DSS Project Item to artifact objects 
	 * @param dssProject
	 * @return
	 */
	DSSProjectArtifactsContainer mapDSSProjectItemsToArtifacts(final DSSProject dssProject) throws IOException;
	
	/**
	 * Map the full dss deployer items to artifacts
	 * @param dssDeployerItems
	 * @return
	 */
	DSSDeployerArtifactsContainer mapDSSDeployerItemsToArtifacts(final DSSDeployerItems dssDeployerItems) throws IOException;
}
