// Stand-in for the platform's user change summary: per changed JSON field, its old and new value (secrets masked).
package com.daltetra.dip.security.auth;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class UserDiff {
    private static final Set<String> MASKED = Set.of("password", "key", "secret");

    private final Map<String, Object> diff;

    public UserDiff() {
        this(new LinkedHashMap<>());
    }

    private UserDiff(Map<String, Object> diff) {
        this.diff = diff;
    }

    /** Compares two JSON forms of the user; a created user is compared to an empty object. */
    public static UserDiff calculateDiff(JsonObject oldJson, JsonObject newJson) {
        return new UserDiff(changes(oldJson, newJson));
    }

    /** Per changed field of two JSON forms, its old and new value; also used for groups (GroupDiff). */
    static Map<String, Object> changes(JsonObject oldJson, JsonObject newJson) {
        Map<String, Object> diff = new LinkedHashMap<>();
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
                diff.put(k, change);
            }
        });
        return diff;
    }

    public Map<String, Object> getDiff() {
        return diff;
    }
}
