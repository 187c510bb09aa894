/*
 * Pairs a sign-off with its configuration, and marks the configuration as nullable for the UI;
 * build only sets the two fields.
 */
package com.daltetra.gh.core.models.signoff;

import com.daltetra.j2ts.annotations.UINullable;

public class EnrichedSignoff {
    @UINullable
    public SignoffConfiguration signoffConfiguration;
    public Signoff signoff;

    public static EnrichedSignoff build(SignoffConfiguration signoffConfiguration, Signoff signoff) {
        EnrichedSignoff enrichedSignoff = new EnrichedSignoff();
        enrichedSignoff.signoffConfiguration = signoffConfiguration;
        enrichedSignoff.signoff = signoff;
        return enrichedSignoff;
    }
}
