// Stand-in for the platform's nodes directory: the known instances (nodes) of the installation and their URLs.
package com.daltetra.dip.directory;

import com.daltetra.dip.security.PasswordEncryptionService;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/** Content of config/nodes-directory.json */
public class NodesDirectory {
    public enum NodeType {
        DESIGN,
        AUTOMATION,
        DEPLOYER,
        GOVERN,
        EVENT_SERVER
    }

    public static class NodeRef {
        public String id;
        public NodeType nodeType;
        public String label;
        /** URL the other nodes use to reach this one */
        public String url;
        /** URL the users' browsers use, if different from url */
        public String externalUrl;
        /** Key to call the node's API; stored encrypted */
        public String apiKey;
    }

    public boolean enabled = false;
    /** Id of the node that receives audit events, if the directory manages it */
    public String eventServerNodeId;
    public List<NodeRef> nodes = new ArrayList<>();

    public Optional<NodeRef> getById(String id) {
        if (id == null || nodes == null) {
            return Optional.empty();
        }
        return nodes.stream().filter(n -> id.equals(n.id)).findFirst();
    }

    /** Encrypts in place the secrets that are still in clear */
    public void encryptFields(PasswordEncryptionService encryptionService) {
        if (nodes == null) return;
        for (NodeRef n : nodes) {
            if (n.apiKey != null && !n.apiKey.isEmpty() && !encryptionService.isEncrypted(n.apiKey)) {
                n.apiKey = encryptionService.encrypt(n.apiKey);
            }
        }
    }
}
