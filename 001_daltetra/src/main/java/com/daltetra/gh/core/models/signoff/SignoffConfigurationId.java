/*
 * Identifies a sign-off configuration by the blueprint version and the step id within it. Equality
 * and hashing use both parts, so two ids built from equal parts are interchangeable as map keys.
 */
package com.daltetra.gh.core.models.signoff;

import com.daltetra.gh.core.models.blueprints.BlueprintVersionId;

import java.util.Objects;

public class SignoffConfigurationId {
    public BlueprintVersionId blueprintVersionId;
    public String stepId;

    public static SignoffConfigurationId build(BlueprintVersionId blueprintVersionId, String stepId) {
        SignoffConfigurationId id = new SignoffConfigurationId();
        id.blueprintVersionId = blueprintVersionId;
        id.stepId = stepId;
        return id;
    }

    @Override
    public String toString() {
        return "SignoffConfigurationId{" +
                "blueprintVersionId=" + blueprintVersionId +
                ", stepId='" + stepId + '\'' +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SignoffConfigurationId that = (SignoffConfigurationId) o;
        // Both parts must match; the same stepId under another blueprint version is a different
        // id.
        return Objects.equals(blueprintVersionId, that.blueprintVersionId) && Objects.equals(stepId, that.stepId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(blueprintVersionId, stepId);
    }
}
