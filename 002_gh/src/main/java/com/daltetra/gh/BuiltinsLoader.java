package com.daltetra.gh;

import com.daltetra.dip.integrations.IntegrationChannelsRegistry;
import com.daltetra.dip.integrations.mail.AWSMailSender;
import com.daltetra.dip.integrations.mail.SMTPSender;
import com.daltetra.dip.security.auth.UserQueryFilter;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.gh.dao.UsersDAO;
import com.daltetra.gh.security.GHAuthCtx;
import com.daltetra.gh.security.model.AbstractGlobalScopePublicAPIKey;

/**
 * Registers built-in classes, mail channels and serialization adapters once per process. DKU.main
 * calls it after logging is configured and before any command is parsed or run.
 */
public class BuiltinsLoader {
    public static void load() {
        // Loads these classes so their static initializers run now, before any command uses them.
        DKUtils.forceInit(GHAuthCtx.class);
        DKUtils.forceInit(UserQueryFilter.class);

        IntegrationChannelsRegistry.register(AWSMailSender.CHANNEL_META);
        IntegrationChannelsRegistry.register(SMTPSender.CHANNEL_META);

        AbstractGlobalScopePublicAPIKey.registerAdapter();
        UsersDAO.GroupPermissions.registerAdapter();
        UsersDAO.Group.registerAdapter();
    }
}
