/*
 * Holds what a governance script decided for an artifact: the effective action, a status, a
 * blueprint version, two project-related artifact ids, the configuration passed down to children
 * and an artifact prefill. The build overloads chain into each other, so each longer overload
 * first builds the shorter one and then sets one more field.
 */
package com.daltetra.gh.core.models.governance;

import com.daltetra.gh.core.models.artifacts.Artifact;
import com.daltetra.gh.core.models.blueprints.BlueprintVersionId;

public class AutoGovernanceScriptOutput {

    public AutoGovernanceEffectiveAction action;

    /**
     * Defaults to AUTO, and no build overload changes it, so any other status must be assigned
     * directly.
     */
    public AutoGovernanceStatus status = AutoGovernanceStatus.AUTO;

    public BlueprintVersionId blueprintVersionId;

    /**
     * No build overload sets this field, projectExistingArtifactId or artifactPrefill, so they
     * stay null until assigned.
     */
    public String projectBusinessInitiativeArtifactId;

    public String projectExistingArtifactId;

    public ArtifactAutoGovernanceConfiguration childrenConfiguration;

    public Artifact artifactPrefill;

    public static AutoGovernanceScriptOutput build(AutoGovernanceEffectiveAction action) {
        AutoGovernanceScriptOutput autoGovernanceScriptOutput = new AutoGovernanceScriptOutput();
        autoGovernanceScriptOutput.action = action;
        return autoGovernanceScriptOutput;
    }

    public static AutoGovernanceScriptOutput build(AutoGovernanceEffectiveAction action,
                                                   BlueprintVersionId blueprintVersionId) {
        AutoGovernanceScriptOutput autoGovernanceScriptOutput = AutoGovernanceScriptOutput.build(action);
        autoGovernanceScriptOutput.blueprintVersionId = blueprintVersionId;
        return autoGovernanceScriptOutput;
    }

    /**
     * Example: build(GOVERN, v, c) calls build(GOVERN, v), which calls build(GOVERN), giving
     * action GOVERN, blueprintVersionId v, childrenConfiguration c and status AUTO.
     */
    public static AutoGovernanceScriptOutput build(AutoGovernanceEffectiveAction action,
                                                   BlueprintVersionId blueprintVersionId,
                                                   ArtifactAutoGovernanceConfiguration childrenConfiguration) {
        AutoGovernanceScriptOutput autoGovernanceScriptOutput =
                AutoGovernanceScriptOutput.build(action, blueprintVersionId);
        autoGovernanceScriptOutput.childrenConfiguration = childrenConfiguration;
        return autoGovernanceScriptOutput;
    }

    @Override
    public String toString() {
        // The two string ids are wrapped in single quotes, so an unset id prints as 'null'.
        return "AutoGovernanceScriptOutput{" +
                "action=" + action +
                ", status=" + status +
                ", blueprintVersionId=" + blueprintVersionId +
                ", projectBusinessInitiativeArtifactId='" + projectBusinessInitiativeArtifactId + '\'' +
                ", projectExistingArtifactId='" + projectExistingArtifactId + '\'' +
                ", childrenConfiguration=" + childrenConfiguration +
                ", artifactPrefill=" + artifactPrefill +
                '}';
    }
}
