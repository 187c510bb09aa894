// Stand-in for the node's sync API model: a retrievable knowledge of a project.
package com.daltetra.dss_gh.api.models.sync;

import java.util.HashMap;
import java.util.Map;

public class DSSRetrievableKnowledge {
    public String retrievableKnowledgeId;
    public String name;
    public String retrievableKnowledgeCreationDate;
    public Map<String, Object> details = new HashMap<>();
}
