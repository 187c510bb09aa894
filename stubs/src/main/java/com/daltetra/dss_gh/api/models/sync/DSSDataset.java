// Stand-in for the node's sync API model: a dataset of a project.
package com.daltetra.dss_gh.api.models.sync;

import java.util.HashMap;
import java.util.Map;

public class DSSDataset {
    public String datasetName;
    public String datasetCreationDate;
    public Map<String, Object> details = new HashMap<>();
}
