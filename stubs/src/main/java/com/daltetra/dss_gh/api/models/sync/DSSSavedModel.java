// Stand-in for the node's sync API model: a saved model of a project with its versions.
package com.daltetra.dss_gh.api.models.sync;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DSSSavedModel {
    public String savedModelId;
    public String name;
    public String savedModelCreationDate;
    public Map<String, Object> details = new HashMap<>();
    public List<DSSSavedModelVersion> savedModelVersions = new ArrayList<>();
}
