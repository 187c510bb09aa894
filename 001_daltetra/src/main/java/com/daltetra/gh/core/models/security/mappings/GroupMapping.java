/*
 * Links a group name to an artifact id.
 */
package com.daltetra.gh.core.models.security.mappings;

public class GroupMapping {

    public String artifactId;
    public String groupName;

    /**
     * The group name comes first, then the artifact id; both are stored as given, nulls included.
     */
    public static GroupMapping build(String groupName, String artifactId) {
        GroupMapping groupMapping = new GroupMapping();
        groupMapping.groupName = groupName;
        groupMapping.artifactId = artifactId;
        return groupMapping;
    }
}
