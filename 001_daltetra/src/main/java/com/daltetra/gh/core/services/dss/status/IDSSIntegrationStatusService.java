package com.daltetra.gh.core.services.dss.status;

import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dss_gh.api.models.governance_status.DSSItemGovernanceStatusList;
import com.daltetra.dss_gh.api.models.identifiers.DSSItemIdentifierList;
import com.daltetra.gh.core.models.enriched.EnrichedArtifactWithoutPermissions;
import com.daltetra.gh.core.models.ui.UIArtifact;

import java.io.IOException;

public interface IDSSIntegrationStatusService {

    /**
     * Get the governance status of each DSS item given by its identifier
     *
     * @return the governance status and static information about the governance artifact
     */
    DSSItemGovernanceStatusList getGovernanceStatusList(final AuthCtx authCtx, final DSSItemIdentifierList dssItemIdentifierList) throws IOException, UnauthorizedException;


    /**
     * Make a Daltetra Url pointing to the item
     */
    void setDaltetraLinkToUIArtifact(final UIArtifact uiArtifact, final EnrichedArtifactWithoutPermissions enrichedArtifact) throws IOException;


}
