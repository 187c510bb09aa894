/*
 * Stores the nodes directory as the JSON file nodes-directory.json in the transactional store.
 * Readers reuse a current read transaction or open one, and return an empty NodesDirectory when
 * the file does not exist. Saving encrypts fields, writes through the caller's write transaction
 * and publishes NodesDirectoryUpdated, which NodesDirectoryAuditConfigurationService listens for.
 */
package com.daltetra.gh.directory;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.directory.NodesDirectory;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.server.notifications.backend.BackendEvent;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.ifaces.IsolationLevel;
import com.daltetra.dip.transactions.ifaces.RWTransactionRef;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.transactions.ifaces.TransactionRef;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.gh.server.services.PubSubService;

import java.io.IOException;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class NodesDirectoryService {
    @Autowired
    private PubSubService pubSubService;

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private PasswordEncryptionService passwordEncryptionService;

    public class NodesDirectoryUpdated extends BackendEvent {
        public static final String NAME = "nodes-directory-updated";
        @Override
        public String getName() {
            return NAME;
        }
    }
    private RelFile file = RelFile.fromPath("nodes-directory.json");

    /**
     * Shared by both public readers. The unsafe flag picks readObjectUnsafe over readObject, and a
     * missing file yields a fresh NodesDirectory rather than null.
     */
    private NodesDirectory get(TransactionRef t, boolean unsafe) throws IOException {
        if (t.exists(file)) {
            if (unsafe) {
                return t.readObjectUnsafe(file, NodesDirectory.class);
            } else {
                return t.readObject(file, NodesDirectory.class);
            }
        } else {
            return new NodesDirectory();
        }
    }

    public NodesDirectory getNodesDirectory_AutoTXN() {
        // IOException from the read is wrapped in a RuntimeException so that callers need not
        // declare it.
        try (Transaction t = transactionService.retrieveOrBeginRead(IsolationLevel.YOLO)) {
            return get(t, false);
        } catch (IOException e) {
            throw new RuntimeException("Failed reading nodes directory", e);
        }
    }

    /**
     * Throws IllegalArgumentException when this process has a blank node id or when that id has no
     * entry in the directory. A return value is therefore always an entry found by getById.
     */
    public NodesDirectory.NodeRef getCurrentNodeUnsafe_AutoTXN() {
        NodesDirectory nd = getNodesDirectoryUnsafe_AutoTXN();
        String nodeId = DKUApp.getNodeId();
        if (StringUtils.isBlank(nodeId)) {
            throw new IllegalArgumentException("Current node does not have a nodeid, can't look it up in the nodes directory");
        } else {
            return nd.getById(nodeId).orElseThrow(() -> new IllegalArgumentException("Current node id not found in directory"));
        }
    }

    public NodesDirectory getNodesDirectoryUnsafe_AutoTXN() {
        try (Transaction t = transactionService.retrieveOrBeginRead(IsolationLevel.YOLO)) {
            return get(t, true);
        } catch (IOException e) {
            throw new RuntimeException("Failed reading nodes directory", e);
        }
    }

    /**
     * Opens no transaction of its own: it writes through the one that
     * TransactionContext.retrieveWrite returns. encryptFields runs on the passed object before the
     * write, and the update event goes to publishAfterTransaction rather than being sent at once.
     */
    public void saveNodesDirectory(NodesDirectory newDirectory) throws IOException {
        RWTransactionRef ref = TransactionContext.retrieveWrite();
        newDirectory.encryptFields(passwordEncryptionService);
        ref.writeObject(file, newDirectory);
        pubSubService.publishAfterTransaction(new NodesDirectoryUpdated());
    }

    private static DKULogger logger = DKULogger.getLogger("dku.nodesdirectory");
}
