/*
 * Hooks that clean sign-off data when a user, role, group or global API key is deleted.
 */
package com.daltetra.gh.core.services.signoff;

import java.io.IOException;

public interface ISignoffsEventService {
    void onUserDelete(String userIdentifier) throws IOException;
    void onRoleDelete(String roleId) throws IOException;
    void onGroupDelete(String groupId) throws IOException;
    void onGlobalAPIKeyDelete(String apiKeyId) throws IOException;
}
