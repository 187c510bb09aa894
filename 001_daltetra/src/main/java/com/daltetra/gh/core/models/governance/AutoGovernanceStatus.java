/*
 * Three states an auto-governance rule can be in.
 */
package com.daltetra.gh.core.models.governance;

public enum AutoGovernanceStatus {
	DISABLED,
	ENABLED,
	AUTO;
}
