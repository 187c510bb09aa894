package com.daltetra.gh.core.services.security.mappings;

import com.daltetra.gh.core.models.enriched.EnrichedArtifactDetails;
import com.daltetra.gh.core.models.ui.UIArtifact;
import com.daltetra.gh.dao.UsersDAO.Group;
import com.daltetra.gh.dao.UsersDAO.User;
import com.daltetra.gh.security.model.AbstractGlobalScopePublicAPIKey;

import java.io.IOException;

/**
 * Keeps user, group and global API key information on artifacts in step with their sources.
 */
public interface IUsersMappingsService {

    /**
     * Full sync of users, groups and global API keys; opens its own transactions.
     */
    void syncAll() throws IOException;

    /**
     * Like syncAll, but only logs a failure; used at server startup.
     */
    void startUpSyncAll();

    default void syncAllMappings() throws IOException {
        syncAll();
    }

    /** The full sync covers users and groups. */
    default void syncUsersAndGroupsMappings() throws IOException {
        syncAll();
    }

    /** The full sync covers global API keys. */
    default void syncGlobalAPIKeyMappings() throws IOException {
        syncAll();
    }

    /**
     * Fills the UI artifact with user, group and global API key details taken from the enriched
     * artifact details.
     */
    void setUserGroupGlobalAPIKeyInfoToUIArtifact(UIArtifact uiArtifact, EnrichedArtifactDetails enrichedArtifactDetails) throws IOException;

    void onUserCreate(User user) throws IOException;
    void onUserSave(User user) throws IOException;
    void onGroupCreate(Group group) throws IOException;
    void onGroupSave(Group group) throws IOException;
    void onGlobalAPIKeyCreate(AbstractGlobalScopePublicAPIKey apiKey) throws IOException;
    void onGlobalAPIKeySave(AbstractGlobalScopePublicAPIKey apiKey) throws IOException;
    void onUserDelete(String userId) throws IOException;
    void onGroupDelete(String groupId) throws IOException;
    void onGlobalAPIKeyDelete(String globalAPIKeyId) throws IOException;
}
