/*
 * Holds one auto-governance rule: a status, an action and an optional blueprint version. Two
 * factories build it, and equality compares all three fields.
 */
package com.daltetra.gh.core.models.governance;

import com.daltetra.gh.core.models.blueprints.BlueprintVersionId;

import java.util.Objects;

import javax.annotation.Nullable;

public class AutoGovernanceConfiguration {
    public AutoGovernanceStatus status;

    public AutoGovernanceAction action;

    @Nullable
    public BlueprintVersionId blueprintVersionId;

    public static AutoGovernanceConfiguration buildDisabled() {
        // Built through build, so blueprintVersionId is null and action must be set afterwards.
        AutoGovernanceConfiguration disabled = build(AutoGovernanceStatus.DISABLED, null);
        // Disabled is the DO_NOTHING action (the V14200 migration maps DISABLED to DO_NOTHING).
        disabled.action = AutoGovernanceAction.DO_NOTHING;
        return disabled;
    }

    /**
     * Leaves action null; only buildDisabled fills it in.
     */
    public static AutoGovernanceConfiguration build(AutoGovernanceStatus status, BlueprintVersionId blueprintVersionId) {
        AutoGovernanceConfiguration autoGovernanceConfiguration = new AutoGovernanceConfiguration();
        autoGovernanceConfiguration.status = status;
        autoGovernanceConfiguration.blueprintVersionId = blueprintVersionId;
        return autoGovernanceConfiguration;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        AutoGovernanceConfiguration that = (AutoGovernanceConfiguration) o;
        // Because action is compared, build(DISABLED, null) does not equal buildDisabled(): null
        // versus DO_NOTHING.
        return status == that.status && action == that.action &&
                Objects.equals(blueprintVersionId, that.blueprintVersionId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(status, action, blueprintVersionId);
    }
}
