/*
 * Runs one-time startup registration: hands the auth context and user query filter classes to
 * DKUtils.forceInit, registers the AWS and SMTP mail channel metadata with the integration
 * channels registry, and then registers the global-scope public API key adapter.
 */
package com.daltetra.gh;

import com.daltetra.dip.integrations.IntegrationChannelsRegistry;
import com.daltetra.dip.integrations.mail.AWSMailSender;
import com.daltetra.dip.integrations.mail.SMTPSender;
import com.daltetra.dip.security.auth.UserQueryFilter;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.gh.security.GHAuthCtx;
import com.daltetra.gh.security.model.AbstractGlobalScopePublicAPIKey;

public class BuiltinsLoader {
    public static void load() {
        DKUtils.forceInit(GHAuthCtx.class);
        DKUtils.forceInit(UserQueryFilter.class);

        IntegrationChannelsRegistry.register(AWSMailSender.CHANNEL_META);
        IntegrationChannelsRegistry.register(SMTPSender.CHANNEL_META);

        AbstractGlobalScopePublicAPIKey.registerAdapter();
    }
}
