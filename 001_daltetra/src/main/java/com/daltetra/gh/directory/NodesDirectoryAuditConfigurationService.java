/*
 * Keeps the audit trail in step with the nodes directory. When the directory is enabled and names
 * an event server node, it makes sure general settings hold an event server audit target flagged
 * for autoconfiguration. It then pushes the audit trail settings to AuditTrailService. startup
 * runs this once when the bean is created, and again on each nodes-directory-updated event that
 * NodesDirectoryService publishes after a save.
 */
package com.daltetra.gh.directory;

import com.daltetra.dip.directory.NodesDirectory;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.security.audit.model.EventServerTargetSettings;
import com.daltetra.dip.server.notifications.DSSEvent;
import com.daltetra.dip.server.notifications.DSSEventListener;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.gh.ApplicationConfigurator;
import com.daltetra.gh.dao.GeneralSettingsDAO;
import com.daltetra.gh.server.services.GeneralSettingsService;
import com.daltetra.gh.server.services.PubSubService;

import javax.annotation.PostConstruct;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class NodesDirectoryAuditConfigurationService {
    @Autowired
    private NodesDirectoryService nodesDirectoryService;

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private AuditTrailService auditTrailService;

    @Autowired
    private GeneralSettingsService gsService;

    @Autowired
    private PubSubService pubSubService;

    /**
     * Does nothing at all, not even a reconfigure, when the directory is disabled or has a blank
     * eventServerNodeId. Only a target whose autoconfigureFromNodesDirectory flag is set counts as
     * present. A hand-made event server target without the flag does not count, so a managed
     * target gets added beside it.
     */
    private void updateAuditConfigurationFromNodesDirectory() throws Exception {
        NodesDirectory nd = nodesDirectoryService.getNodesDirectoryUnsafe_AutoTXN();
        if (nd.enabled && StringUtils.isNotBlank(nd.eventServerNodeId)) {
            logger.info("Nodes directory manages event server, making sure that event server target is present");
            GeneralSettingsDAO.GeneralSettings gs = ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN();
            boolean found = gs.auditTrailSettings.targets.stream()
                .anyMatch(target -> {
                    if (target instanceof EventServerTargetSettings) {
                        EventServerTargetSettings ests = (EventServerTargetSettings) target;
                        return ests.autoconfigureFromNodesDirectory;
                    } else {
                        return false;
                    }
                });
            if (!found) {
                logger.info("Event Server target not present yet, adding it");
                try (RWTransaction rwt = transactionService.beginWriteAsDSS()) {
                    EventServerTargetSettings ests = new EventServerTargetSettings();
                    ests.autoconfigureFromNodesDirectory = true;

                    // Settings are read again through gsService inside the write transaction
                    // instead of reusing the earlier read, so the copy that gets saved is the one
                    // this transaction sees.
                    gs = gsService.read();
                    gs.auditTrailSettings.targets.add(ests);
                    gsService.save(rwt.getUser(), gs);

                    rwt.commit("Added managed Event Server audit target");
                }
            }
            // Reconfigure audit trail even if we didn't do anything, maybe conf has changed
            gs = ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN();
            auditTrailService.reconfigure(gs.auditTrailSettings);
        }
    }

    @PostConstruct
    public void startup() throws Exception {
        // Subscribing before the first run means a directory save that lands after subscription
        // still triggers a rerun.
        pubSubService.subscribe(NodesDirectoryService.NodesDirectoryUpdated.NAME, new DSSEventListener<DSSEvent>() {
            @Override
            public void on(DSSEvent evt) throws Exception {
                updateAuditConfigurationFromNodesDirectory();
            }
        });
        updateAuditConfigurationFromNodesDirectory();
    }

    private static DKULogger logger = DKULogger.getLogger("dku.nodesdirectory");
}
