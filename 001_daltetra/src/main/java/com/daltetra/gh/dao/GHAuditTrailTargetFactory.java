/*
 * Builds an audit target chosen by the concrete type of its settings. Log4J settings go straight
 * into a Log4J target. Event-server settings are deep-copied, have their auth key decrypted, and
 * are combined with the nodes directory and this node's name.
 */
package com.daltetra.gh.dao;

import com.daltetra.dip.directory.NodesDirectory;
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

	@Override
	public AuditTarget build(AuditTrailTargetSettings settings) throws IOException, DKUSecurityException {
		if (settings instanceof Log4JTargetSettings) {
			return new Log4JTarget((Log4JTargetSettings) settings);
		} else if (settings instanceof EventServerTargetSettings) {
			// The key is decrypted on the object returned by JSON.deepCopy, not on the settings
			// argument itself.
			EventServerTargetSettings ests = JSON.deepCopy((EventServerTargetSettings) settings);
			ests.authKey = symmetricCryptoService.decryptIfEncrypted(ests.authKey);
			NodesDirectory directory = nodesDirectoryService.getNodesDirectory_AutoTXN();
			String instanceName = null;
			try {
				instanceName = ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN().nodeName;
			} catch(Throwable t) { } // instance name stays null if the settings can't be read
			// The target is tagged with the GOVERN node type. instanceName may be null, as the
			// catch above allows.
			return new EventServerTarget(ests, directory, NodesDirectory.NodeType.GOVERN.toString(), instanceName);
		} else {
			// A null settings fails both instanceof checks and also ends up here.
			throw new IllegalArgumentException("Invalid audit target: " + settings);
		}
	}

}
