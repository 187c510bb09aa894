/*
 * Runs one full sync of user, group and global API key mappings when Spring finishes injecting
 * this bean. The sync runs inside a write transaction, with a GovernActionContext of type
 * USERS_MAPPING_SYNC attached under GHAuthCtx.newNone().
 */
package com.daltetra.gh.core.services.security.mappings;

import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.gh.core.context.GovernActionContext;
import com.daltetra.gh.core.models.history.ActionType;
import com.daltetra.gh.security.GHAuthCtx;

import java.io.IOException;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class UsersMappingsInitializer implements InitializingBean {
    private static final DKULogger logger = DKULogger.getLogger("gh.service.user-mapping-init");

    @Autowired private IUsersMappingsService usersMappingsService;
    @Autowired private TransactionService transactionService;

    @Override
    public void afterPropertiesSet() throws Exception {
        // Try-with-resources closes the context first and the transaction second.
        try(RWTransaction t = transactionService.beginWriteAsDSS();
            GovernActionContext.ContextContainer context = GovernActionContext.attachNewContext(ActionType.USERS_MAPPING_SYNC, GHAuthCtx.newNone())) {
            usersMappingsService.syncAllMappings();
        } catch (IOException e) {
            logger.warn("Cannot sync users groups and global api keys to artifacts", e);
        }
    }
}
