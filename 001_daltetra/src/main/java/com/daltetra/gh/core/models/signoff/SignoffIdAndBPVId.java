/*
 * Pairs a signoff id with a blueprint version id, and toString nests the text of both ids.
 */
package com.daltetra.gh.core.models.signoff;

import com.daltetra.gh.core.models.blueprints.BlueprintVersionId;

public class SignoffIdAndBPVId {
    public SignoffId signoffId;
    public BlueprintVersionId blueprintVersionId;

    /**
     * The artifact and step ids go through SignoffId.build and its blank checks. The blueprint
     * version id is stored as given, even when it is null.
     */
    public static SignoffIdAndBPVId build(BlueprintVersionId blueprintVersionId, String artifactId, String stepId) {
        SignoffIdAndBPVId o = new SignoffIdAndBPVId();
        o.signoffId = SignoffId.build(artifactId, stepId);
        o.blueprintVersionId = blueprintVersionId;
        return o;
    }

    @Override
    public String toString() {
        return "SignoffIdAndBPVId{"
            + "signoffId=" + signoffId
            + ", blueprintVersionId=" + blueprintVersionId
            + '}';
    }
}
