/*
 * Builds an audit trail target from its settings object. Log4J settings become a Log4J target.
 * Event server settings have their auth key decrypted and are combined with the nodes directory,
 * node type and an optional node name to build an event server target. Any other settings type is
 * rejected.
 */
package com.daltetra.gh.security.audit.targets;

import com.daltetra.dip.directory.NodesDirectory;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.security.audit.IAuditTrailTargetFactory;
import com.daltetra.dip.security.audit.model.AuditTrailTargetSettings;
import com.daltetra.dip.security.audit.model.EventServerTargetSettings;
import com.daltetra.dip.security.audit.model.Log4JTargetSettings;
import com.daltetra.dip.security.audit.targets.AuditTarget;
import com.daltetra.dip.security.audit.targets.EventServerTarget;
import com.daltetra.dip.security.audit.targets.Log4JTarget;
import com.daltetra.dip.utils.JSON;
import com.daltetra.gh.ApplicationConfigurator;
import com.daltetra.gh.directory.NodesDirectoryService;

import java.io.IOException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class GHAuditTrailTargetFactory implements IAuditTrailTargetFactory {
    @Autowired
    private PasswordEncryptionService symmetricCryptoService;

    @Autowired
    private NodesDirectoryService nodesDirectoryService;

    public AuditTarget build(AuditTrailTargetSettings atts) throws IOException, DKUSecurityException, CodedException {
        if (atts instanceof Log4JTargetSettings) {
            return new Log4JTarget((Log4JTargetSettings) atts);
        } else if (atts instanceof EventServerTargetSettings) {
            EventServerTargetSettings ests = JSON.deepCopy((EventServerTargetSettings) atts);
            // The decrypted key is assigned on the object returned by JSON.deepCopy, not on atts
            // itself.
            ests.authKey = symmetricCryptoService.decryptIfEncrypted(ests.authKey);
            NodesDirectory directory = nodesDirectoryService.getNodesDirectory_AutoTXN();
            String nodeType = ApplicationConfigurator.getNodeType().toString();
            // Stays null when reading the general settings throws; because any Throwable is
            // caught, the event server target is then built with a null instance name.
            String instanceName = null;
            try {
            	instanceName = ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN().nodeName;
            } catch (Throwable t) {
            	// node name is optional, keep going without it
            }
            return new EventServerTarget(ests, directory, nodeType, instanceName);
        } else {
            // A null atts fails both instanceof checks and lands here, giving the message "Invalid
            // audit target: null".
            throw new IllegalArgumentException("Invalid audit target: " + atts);
        }
    }


}
