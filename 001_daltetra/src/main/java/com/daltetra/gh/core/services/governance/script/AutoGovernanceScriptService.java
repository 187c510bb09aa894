/*
 * Runs the configured auto-governance Python script on an enriched artifact and checks the
 * script's output before returning it. Without an advanced license no script runs and a DO_NOTHING
 * output is returned. Otherwise the script text is read from the "default-autogovern"
 * configuration item, and the Python execution service runs it on the artifact. The artifact id is
 * then stamped onto any children configuration, and the result is validated. Because stamping
 * comes before validation, the children configuration is already tied to the artifact when it is
 * validated.
 */
package com.daltetra.gh.core.services.governance.script;

import com.daltetra.dip.utils.DKULogger;
import com.daltetra.gh.core.models.artifacts.Artifact;
import com.daltetra.gh.core.models.configuration.DefaultAutoGovernanceConfiguration;
import com.daltetra.gh.core.models.enriched.EnrichedArtifact;
import com.daltetra.gh.core.models.governance.ArtifactAutoGovernanceConfiguration;
import com.daltetra.gh.core.models.governance.ProjectAutoGovernanceConfiguration;
import com.daltetra.gh.core.models.governance.ModelAutoGovernanceConfiguration;
import com.daltetra.gh.core.models.governance.AutoGovernanceEffectiveAction;
import com.daltetra.gh.core.models.governance.AutoGovernanceScriptOutput;
import com.daltetra.gh.core.services.configuration.IGovernConfigurationDataService;
import com.daltetra.gh.core.services.governance.utils.GovernanceUtils;
import com.daltetra.gh.core.services.python_execution.IPythonExecutionService;
import com.daltetra.gh.core.services.system.SystemProvidedConstants;
import com.daltetra.gh.core.services.utils.GHWriteTransaction;
import com.daltetra.gh.core.services.validation.IAutomaticConfigurationValidationService;
import com.daltetra.gh.core.services.validation.errors.ValidationException;

import java.io.IOException;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class AutoGovernanceScriptService implements IAutoGovernanceScriptService {

    protected static final DKULogger logger = DKULogger.getLogger("gh.services.governance-service");

    @Autowired private IPythonExecutionService pythonExecutionService;
    @Autowired private IGovernConfigurationDataService governConfigurationDataService;
    @Autowired private IAutomaticConfigurationValidationService automaticConfigurationValidationService;

    @GHWriteTransaction
    @Override
    public AutoGovernanceScriptOutput runScriptOnArtifactIfAdvancedLicense(EnrichedArtifact enrichedArtifact, boolean isAdvancedLicense)
            throws IOException {
        // The license gate returns before the configuration lookup, so a missing
        // "default-autogovern" item only fails for advanced-license callers.
        if (!isAdvancedLicense) {
            logger.infoV("Skip running script on artifact of ID: %s due to license restriction", enrichedArtifact.artifact.id);
            return AutoGovernanceScriptOutput.build(AutoGovernanceEffectiveAction.DO_NOTHING);
        }

        // The item is cast to DefaultAutoGovernanceConfiguration before being wrapped, and a null
        // item becomes an empty Optional.
        Optional<DefaultAutoGovernanceConfiguration> configurationItemOrNull =
                Optional.ofNullable((DefaultAutoGovernanceConfiguration) governConfigurationDataService.getConfigurationItemOrNull("default-autogovern"));

        // Optional.map yields empty when the script field is null, so an item without a script
        // throws the same IllegalStateException as a missing item.
        String script = configurationItemOrNull
                .map(cfg -> cfg.script)
                .orElseThrow(() -> new IllegalStateException(
                        "Script computation required for artifact `" + enrichedArtifact.artifact.id + "` but no configuration is defined"));

        AutoGovernanceScriptOutput autoGovernanceScriptOutput = pythonExecutionService.applyScriptForAutoGovernance(enrichedArtifact, script);

        // Must precede validation so that the children configuration passed to the validation
        // service carries this artifact's id.
        mutateScriptOutput(enrichedArtifact.artifact, autoGovernanceScriptOutput);
        validateScriptOutput(enrichedArtifact.artifact, autoGovernanceScriptOutput);
        return autoGovernanceScriptOutput;
    }

    /**
     * Checks run in a fixed order, and the first failure throws ValidationException. An action is
     * required, and GOVERN needs a blueprint version or an existing artifact id. Those two may
     * never both be set. The blueprint must be the artifact's default governing one, and the
     * children configuration must suit project or saved model artifacts.
     */
    private void validateScriptOutput(Artifact artifact, AutoGovernanceScriptOutput autoGovernanceScriptOutput) throws IOException {
        if (autoGovernanceScriptOutput.action == null) {
            throw new ValidationException(
                    "Output attribute 'action' was missing when running script on artifact: " + artifact.id);
        }

        // For example, GOVERN with both targets null throws here. DO_NOTHING with both null passes
        // this check.
        if (autoGovernanceScriptOutput.action == AutoGovernanceEffectiveAction.GOVERN &&
                autoGovernanceScriptOutput.blueprintVersionId == null && autoGovernanceScriptOutput.projectExistingArtifactId == null) {
            throw new ValidationException(
                    "Neither existing artifact id nor blueprint version are defined when running script on artifact: " + artifact.id);
        }

        // Applies whatever the action is, so the script must choose at most one target even when
        // not governing.
        if (autoGovernanceScriptOutput.blueprintVersionId != null && autoGovernanceScriptOutput.projectExistingArtifactId != null) {
            throw new ValidationException(
                    "Both existing artifact id and blueprint version defined when running script on artifact: " + artifact.id);
        }

        // This throws ValidationException for any artifact outside the five supported Daltetra
        // types. That happens even when the script set no blueprint version.
        String bid = GovernanceUtils.getDefaultGoverningBlueprintIdForDSSArtifact(artifact);
        // Example: for a Daltetra project artifact, bid is the Govern project blueprint id, so a
        // blueprint version whose blueprintId is the Govern model blueprint is rejected.
        if (autoGovernanceScriptOutput.blueprintVersionId != null && !bid.equals(autoGovernanceScriptOutput.blueprintVersionId.blueprintId)) {
            throw new ValidationException(
                    "Can't use blueprint version id: " + autoGovernanceScriptOutput.blueprintVersionId + " as an auto-govern template for type: " + bid);
        }

        // && binds tighter than ||, giving two separate cases. A project needs a
        // ProjectAutoGovernanceConfiguration and a saved model needs a
        // ModelAutoGovernanceConfiguration. For any other artifact type, and when the children
        // configuration is null, this check passes.
        if (SystemProvidedConstants.DALTETRA_PROJECT.blueprintId.equals(artifact.blueprintVersionId.blueprintId) &&
                autoGovernanceScriptOutput.childrenConfiguration != null &&
                !(autoGovernanceScriptOutput.childrenConfiguration instanceof ProjectAutoGovernanceConfiguration)
                ||
                SystemProvidedConstants.DALTETRA_SAVED_MODEL.blueprintId.equals(artifact.blueprintVersionId.blueprintId) &&
                        autoGovernanceScriptOutput.childrenConfiguration != null &&
                        !(autoGovernanceScriptOutput.childrenConfiguration instanceof ModelAutoGovernanceConfiguration)) {
            throw new ValidationException("Defined children autogovernance configuration type does not match blueprint " +
                    "type running script on artifact:" + artifact.id);
        }

        // Deep validation of the children configuration runs only when the script supplied one.
        if (autoGovernanceScriptOutput.childrenConfiguration != null) {
            automaticConfigurationValidationService.validateArtifactAutoGovernanceConfiguration(
                    autoGovernanceScriptOutput.childrenConfiguration, false);
        }
    }

    /**
     * Links the children configuration to the artifact it was computed for by overwriting its
     * artifactId; nothing happens when the script returned no children configuration.
     */
    private void mutateScriptOutput(Artifact artifact, AutoGovernanceScriptOutput autoGovernanceScriptOutput) {
        if (autoGovernanceScriptOutput.childrenConfiguration != null) {
            autoGovernanceScriptOutput.childrenConfiguration.artifactId = artifact.id;
        }
    }
}
