// Stand-in for the node's sync API model: a retrievable knowledge of a project.
package com.daltetra.dss_gh.api.models.identifiers;

import com.daltetra.dss_gh.api.visitors.IDSSItemIdentifierVisitor;

public class DSSRetrievableKnowledgeIdentifier extends DSSProjectIdentifier {
    public static final String TYPE = "retrievable-knowledge";
    public String retrievableKnowledgeId;

    @Override
    public void accept(IDSSItemIdentifierVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    public String toString() {
        return "DSSRetrievableKnowledgeIdentifier{" + "nodeId='" + nodeId + "', projectKey='" + projectKey + "', retrievableKnowledgeId='" + retrievableKnowledgeId + "'" + "}";
    }
}
