/*
 * Identifies a signoff by the pair of an artifact id and a step id. The factory rejects blank
 * parts, and equality and hashing compare both strings, so the pair can serve as a key in maps and
 * sets.
 */
package com.daltetra.gh.core.models.signoff;

import com.daltetra.gh.core.utils.ValidatorUtils;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

public class SignoffId {
    public String artifactId;
    public String stepId;

    /**
     * Both ids must be non-blank: null, empty or whitespace-only values reach ValidatorUtils as
     * failed conditions before any object is made. Setting the public fields directly skips this
     * check.
     */
    public static SignoffId build(String artifactId, String stepId) {
        ValidatorUtils.validateThat(StringUtils.isNotBlank(artifactId), "artifactId is required");
        ValidatorUtils.validateThat(StringUtils.isNotBlank(stepId), "stepId is required");
        SignoffId o = new SignoffId();
        o.artifactId = artifactId;
        o.stepId = stepId;
        return o;
    }

    @Override
    public String toString() {
        return "SignoffId{"
            + "artifactId='" + artifactId + '\''
            + ", stepId='" + stepId + '\''
            + '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        SignoffId signoffId = (SignoffId) o;
        return Objects.equals(artifactId, signoffId.artifactId)
            && Objects.equals(stepId, signoffId.stepId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(artifactId, stepId);
    }
}
