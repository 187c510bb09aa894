// Stand-in for the node's sync API model: a project and its items as pushed by a node (whole for a full sync, partly for a partial one).
package com.daltetra.dss_gh.api.models.sync;

import com.daltetra.dss_gh.api.models.identifiers.DSSProjectIdentifier;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DSSProject {
    public DSSProjectIdentifier dssProjectIdentifier;
    public String name;
    public String projectCreationDate;
    /** Key of the project this one was instantiated from (application template), if any. */
    public String templateProjectKey;
    public Map<String, Object> details = new HashMap<>();
    public List<DSSBundle> bundles = new ArrayList<>();
    public List<DSSDataset> datasets = new ArrayList<>();
    public List<DSSSavedModel> savedModels = new ArrayList<>();
    public List<DSSRetrievableKnowledge> retrievableKnowledges = new ArrayList<>();

    @Override
    public String toString() {
        return "DSSProject{" + dssProjectIdentifier + ", name='" + name + "', bundles=" + size(bundles) + ", datasets=" + size(datasets)
                + ", savedModels=" + size(savedModels) + ", retrievableKnowledges=" + size(retrievableKnowledges) + "}";
    }

    private static int size(List<?> l) {
        return l == null ? 0 : l.size();
    }
}
