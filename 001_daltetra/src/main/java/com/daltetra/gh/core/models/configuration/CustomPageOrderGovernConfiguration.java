/*
 * Governance configuration holding an ordered list of custom page ids. It is created through
 * build.
 */
package com.daltetra.gh.core.models.configuration;

import java.util.ArrayList;
import java.util.List;

public class CustomPageOrderGovernConfiguration extends GovernConfiguration {
    public static final String TYPE = "custom-page-order";

    public List<String> customPageIds = new ArrayList<>();

    public static CustomPageOrderGovernConfiguration build(List<String> customPageIds) {
        CustomPageOrderGovernConfiguration customPageOrderGovernConfiguration = new CustomPageOrderGovernConfiguration();
        // Stores the caller's list itself rather than a copy. Passing null replaces the empty
        // default with null.
        customPageOrderGovernConfiguration.customPageIds = customPageIds;
        return customPageOrderGovernConfiguration;
    }
}
