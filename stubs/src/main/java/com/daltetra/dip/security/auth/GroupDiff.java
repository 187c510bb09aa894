// Stand-in for the platform's group change summary: per changed JSON field, its old and new value (secrets masked).
package com.daltetra.dip.security.auth;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class GroupDiff {
    private static final Set<String> MASKED = Set.of("password", "key", "secret");

    private final Map<String, Object> diff = new LinkedHashMap<>();

    public GroupDiff() {
    }

    /** Compares two JSON forms of the group; a created group is compared to an empty object. */
    public static GroupDiff calculateDiff(JsonObject oldJson, JsonObject newJson) {
        GroupDiff d = new GroupDiff();
        Set<String> keys = new HashSet<>();
        if (oldJson != null) keys.addAll(oldJson.keySet());
        if (newJson != null) keys.addAll(newJson.keySet());
        keys.stream().sorted().forEach(k -> {
            JsonElement o = oldJson == null ? null : oldJson.get(k);
            JsonElement n = newJson == null ? null : newJson.get(k);
            if (!Objects.equals(o, n)) {
                Map<String, Object> change = new LinkedHashMap<>();
                if (MASKED.contains(k)) {
                    change.put("changed", true);
                } else {
                    change.put("old", o == null ? null : o.toString());
                    change.put("new", n == null ? null : n.toString());
                }
                d.diff.put(k, change);
            }
        });
        return d;
    }

    public Map<String, Object> getDiff() {
        return diff;
    }

    public boolean isEmpty() {
        return diff.isEmpty();
    }
}
