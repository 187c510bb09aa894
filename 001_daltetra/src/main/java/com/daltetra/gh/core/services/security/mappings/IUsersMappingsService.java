package com.daltetra.gh.core.services.security.mappings;

import com.daltetra.gh.core.models.enriched.EnrichedArtifactDetails;
import com.daltetra.gh.core.models.ui.UIArtifact;

import java.io.IOException;

/**
 * Keeps user, group and global API key information on artifacts in step with their sources.
 */
public interface IUsersMappingsService {

    void syncAllMappings() throws IOException;
    void syncUsersAndGroupsMappings() throws IOException;
    void syncGlobalAPIKeyMappings() throws IOException;

    /**
     * Fills the UI artifact with user, group and global API key details taken from the enriched
     * artifact details.
     */
    void setUserGroupGlobalAPIKeyInfoToUIArtifact(UIArtifact uiArtifact, EnrichedArtifactDetails enrichedArtifactDetails) throws IOException;

    void onUserDelete(String userId) throws IOException;
    void onGroupDelete(String groupId) throws IOException;
    void onGlobalAPIKeyDelete(String globalAPIKeyId) throws IOException;
}
