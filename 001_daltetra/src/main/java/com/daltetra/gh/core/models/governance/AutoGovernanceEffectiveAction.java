/*
 * Narrows the five-value AutoGovernanceAction to the three outcomes that are actually applied.
 */
package com.daltetra.gh.core.models.governance;

public enum AutoGovernanceEffectiveAction {
    DO_NOTHING,
    GOVERN,
    HIDE;

    /**
     * GOVERN and HIDE map to themselves, and any value with no case of its own falls to default
     * and yields DO_NOTHING. A null argument makes the switch throw NullPointerException.
     */
    public static AutoGovernanceEffectiveAction mapFrom(AutoGovernanceAction autoGovernanceAction) {
        AutoGovernanceEffectiveAction action;
        switch (autoGovernanceAction) {
            case GOVERN:
                action = GOVERN;
                break;
            case HIDE:
                action = HIDE;
                break;
            case DO_NOTHING:
                // and also from INHERIT and RUN_SCRIPT
            default:
                action = DO_NOTHING;
                break;
        }
        return action;
    }
}
