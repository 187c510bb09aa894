// Stand-in for the platform's permission check on integration channels (mail, etc.): only admins may use a channel directly.
package com.daltetra.dip.security;

import org.springframework.stereotype.Service;

@Service
public class IntegrationChannelPermissionsService {
    public boolean canUseChannel(AuthCtx authCtx, String channelId) {
        return authCtx != null && authCtx.getAuthSource() != AuthCtx.AuthSource.NONE && authCtx.isAdmin();
    }
}
