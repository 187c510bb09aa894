package com.daltetra.gh.core.models.governance;

/**
 * Just the action that needs to be done if any, pointing to the source of the information
 * (inherit is just one case, another is explicitly set for the entity)
 */
public enum AutoGovernanceAction {
    DO_NOTHING,

    GOVERN,

    /**
     * INHERIT and RUN_SCRIPT are not final outcomes, and AutoGovernanceEffectiveAction.mapFrom
     * turns both into DO_NOTHING.
     */
    INHERIT,

    RUN_SCRIPT,

    HIDE
}
