/*
 * Double-dispatch target for the five concrete InputGovernanceSettings forms. Each default is
 * empty, so an implementation overrides only the forms it handles and the rest are ignored.
 */
package com.daltetra.gh.core.models.governance;

public interface IInputGovernanceSettingsVisitor {
    default void visit(InputGovernanceSettings.ProjectSettings governanceSettings) {
    }

    default void visit(InputGovernanceSettings.ExistingProjectSettings governanceSettings) {
    }

    default void visit(InputGovernanceSettings.BundleSettings governanceSettings) {
    }

    default void visit(InputGovernanceSettings.ModelSettings governanceSettings) {
    }

    default void visit(InputGovernanceSettings.ModelVersionSettings governanceSettings) {
    }
}
