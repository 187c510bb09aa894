/*
 * Records the outcome of governing one artifact as a status of GOVERNED, HIDDEN or DID_NOTHING,
 * plus a reason. Each of the three factory methods fixes the status. Only buildGoverned sets
 * governArtifactId, and it always records the reason AS_STATED, while the other two take the
 * reason from the caller.
 */
package com.daltetra.gh.core.models.governance;

import javax.annotation.Nullable;

/**
 * daltetraArtifactId is always set by the build methods. governArtifactId is only set when the
 * artifact is governed.
 */
public class GovernanceResult {
    public String daltetraArtifactId;
    @Nullable
    public String governArtifactId;
    public GovernanceResultStatus status;
    public GovernanceResultStatusReason reason;

    public enum GovernanceResultStatus {
        GOVERNED,
        HIDDEN,
        DID_NOTHING
    }

    /**
     * This class does not tie a reason to a status. buildNothing and buildHidden accept any
     * reason, for example buildHidden(id, PARENT_HIDDEN).
     */
    public enum GovernanceResultStatusReason {
        AS_STATED,
        ALREADY_GOVERNED,
        ALREADY_HIDDEN,
        PARENT_NOT_GOVERNED,
        PARENT_HIDDEN,
        LICENSE_RESTRICTION,
        ERROR
    }

    /**
     * Leaves governArtifactId null.
     */
    public static GovernanceResult buildNothing(String daltetraArtifactId,
                                                GovernanceResultStatusReason reason) {
        GovernanceResult result = new GovernanceResult();
        result.status = GovernanceResultStatus.DID_NOTHING;
        result.daltetraArtifactId = daltetraArtifactId;
        result.reason = reason;
        return result;
    }

    public static GovernanceResult buildGoverned(String daltetraArtifactId,
                                                 String governArtifactId) {
        GovernanceResult result = new GovernanceResult();
        result.status = GovernanceResultStatus.GOVERNED;
        result.daltetraArtifactId = daltetraArtifactId;
        result.governArtifactId = governArtifactId;
        result.reason = GovernanceResultStatusReason.AS_STATED;
        return result;
    }

    /**
     * Leaves governArtifactId null.
     */
    public static GovernanceResult buildHidden(String daltetraArtifactId,
                                               GovernanceResultStatusReason reason) {
        GovernanceResult result = new GovernanceResult();
        result.status = GovernanceResultStatus.HIDDEN;
        result.daltetraArtifactId = daltetraArtifactId;
        result.reason = reason;
        return result;
    }

    @Override
    public String toString() {
        // governArtifactId is printed in quotes even when unset, so results from buildNothing or
        // buildHidden show 'null'.
        return "GovernanceResult{" +
                "daltetraArtifactId='" + daltetraArtifactId + '\'' +
                ", governArtifactId='" + governArtifactId + '\'' +
                ", status=" + status +
                ", reason=" + reason +
                '}';
    }
}
