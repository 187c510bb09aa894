/*
 * Level an auto-governance configuration was taken from.
 */
package com.daltetra.gh.core.models.governance;

public enum AutoGovernanceConfigurationSource {
    SELF,
    PROJECT,
    INSTANCE
}
