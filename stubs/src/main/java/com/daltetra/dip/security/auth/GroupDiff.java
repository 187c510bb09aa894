// Stand-in for the platform's group change summary: per changed JSON field, its old and new value (secrets masked).
package com.daltetra.dip.security.auth;

import com.google.gson.JsonObject;

import java.util.Map;

public class GroupDiff {
    private final Map<String, Object> diff;

    private GroupDiff(Map<String, Object> diff) {
        this.diff = diff;
    }

    /** Compares two JSON forms of the group, as UserDiff does for users; a created group is compared to an empty object. */
    public static GroupDiff calculateDiff(JsonObject oldJson, JsonObject newJson) {
        return new GroupDiff(UserDiff.changes(oldJson, newJson));
    }

    public Map<String, Object> getDiff() {
        return diff;
    }
}
