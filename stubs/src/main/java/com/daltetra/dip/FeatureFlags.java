// Stand-in for the platform's feature flags: params "dku.feature.<name>=true" in dip.properties.
package com.daltetra.dip;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class FeatureFlags {
    private static final String PREFIX = "dku.feature.";

    /** Names of the enabled flags, sorted. */
    public static List<String> listEnabled() {
        return DKUApp.getParams().asMap().entrySet().stream()
                .filter(e -> e.getKey().startsWith(PREFIX) && Boolean.parseBoolean(e.getValue().trim()))
                .map(Map.Entry::getKey)
                .map(k -> k.substring(PREFIX.length()))
                .sorted()
                .collect(Collectors.toList());
    }

    public static boolean isEnabled(String name) {
        return DKUApp.getParams().getBoolParam(PREFIX + name, false);
    }
}
