// Stand-in for the node's sync API model: a bundle of a project.
package com.daltetra.dss_gh.api.models.sync;

import java.util.HashMap;
import java.util.Map;

public class DSSBundle {
    public String bundleId;
    public String bundleCreationDate;
    public Map<String, Object> details = new HashMap<>();
}
