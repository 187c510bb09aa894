/*
 * Validates the auto-governance settings held by a project, an instance or a model artifact, where
 * each artifact has one setting per child level. For each artifact kind it first rejects a
 * forbidden action across all of its levels (RUN_SCRIPT for projects and models, INHERIT for
 * instances). It then checks every level's setting in turn against the system blueprint for that
 * level. A setting whose action is GOVERN must name a complete version of that level's blueprint,
 * and it can optionally be looked up through the blueprint version DAO. The explicit checks throw
 * ValidationException, which ends validation at the first failure.
 */
package com.daltetra.gh.core.services.validation;

import com.daltetra.gh.core.models.governance.ArtifactAutoGovernanceConfiguration;
import com.daltetra.gh.core.models.governance.ProjectAutoGovernanceConfiguration;
import com.daltetra.gh.core.models.governance.ModelAutoGovernanceConfiguration;
import com.daltetra.gh.core.models.governance.InstanceAutoGovernanceConfiguration;
import com.daltetra.gh.core.models.governance.AutoGovernanceAction;
import com.daltetra.gh.core.models.governance.AutoGovernanceConfiguration;
import com.daltetra.gh.core.services.system.SystemProvidedConstants;
import com.daltetra.gh.core.services.validation.errors.ValidationException;
import com.daltetra.gh.core.storage.blueprints.IBlueprintVersionDAO;
import com.daltetra.gh.core.utils.ValidatorUtils;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class AutomaticConfigurationValidationService implements IAutomaticConfigurationValidationService {

    /**
     * Used only to confirm that a referenced blueprint version exists.
     */
    @Autowired
    private IBlueprintVersionDAO blueprintVersionDAO;

    @Override
    public void validateArtifactAutoGovernanceConfiguration(ArtifactAutoGovernanceConfiguration artifactAutoGovernanceConfiguration, boolean checkBPVExists)
            throws IOException {
        if (artifactAutoGovernanceConfiguration instanceof ProjectAutoGovernanceConfiguration projectAutoGovernanceConfiguration) {
            // Runs before the per-level visits and skips nulls, so a missing level setting is
            // reported by visit rather than here.
            checkStatusNotPresent(
                    Arrays.asList(projectAutoGovernanceConfiguration.bundlesConfig, projectAutoGovernanceConfiguration.modelsConfig, projectAutoGovernanceConfiguration.modelVersionsConfig),
                    AutoGovernanceAction.RUN_SCRIPT,
                    projectAutoGovernanceConfiguration.artifactId);
            visit(projectAutoGovernanceConfiguration.bundlesConfig, SystemProvidedConstants.GOVERN_BUNDLE.blueprintId, checkBPVExists);
            visit(projectAutoGovernanceConfiguration.modelsConfig, SystemProvidedConstants.GOVERN_MODEL.blueprintId, checkBPVExists);
            visit(projectAutoGovernanceConfiguration.modelVersionsConfig, SystemProvidedConstants.GOVERN_MODEL_VERSION.blueprintId, checkBPVExists);
        } else if (artifactAutoGovernanceConfiguration instanceof InstanceAutoGovernanceConfiguration instanceAutoGovernanceConfiguration) {
            // Instances have four levels, starting with projects, and none of them may use
            // INHERIT.
            checkStatusNotPresent(Arrays.asList(
                            instanceAutoGovernanceConfiguration.projectsConfig,
                            instanceAutoGovernanceConfiguration.bundlesConfig,
                            instanceAutoGovernanceConfiguration.modelsConfig,
                            instanceAutoGovernanceConfiguration.modelVersionsConfig),
                    AutoGovernanceAction.INHERIT,
                    instanceAutoGovernanceConfiguration.artifactId);
            visit(instanceAutoGovernanceConfiguration.projectsConfig, SystemProvidedConstants.GOVERN_PROJECT.blueprintId, checkBPVExists);
            visit(instanceAutoGovernanceConfiguration.bundlesConfig, SystemProvidedConstants.GOVERN_BUNDLE.blueprintId, checkBPVExists);
            visit(instanceAutoGovernanceConfiguration.modelsConfig, SystemProvidedConstants.GOVERN_MODEL.blueprintId, checkBPVExists);
            visit(instanceAutoGovernanceConfiguration.modelVersionsConfig, SystemProvidedConstants.GOVERN_MODEL_VERSION.blueprintId, checkBPVExists);
        } else {
            // Anything that is neither a project nor an instance configuration is treated as a
            // model one; the cast throws ClassCastException for any other subtype.
            ModelAutoGovernanceConfiguration modelAutoGovernanceConfiguration = (ModelAutoGovernanceConfiguration) artifactAutoGovernanceConfiguration;
            checkStatusNotPresent(
                    Arrays.asList(modelAutoGovernanceConfiguration.modelVersionsConfig),
                    AutoGovernanceAction.RUN_SCRIPT,
                    modelAutoGovernanceConfiguration.artifactId);
            visit(modelAutoGovernanceConfiguration.modelVersionsConfig, SystemProvidedConstants.GOVERN_MODEL_VERSION.blueprintId, checkBPVExists);
        }
    }

    @Override
    public void validateAutoGovernanceConfigurationBlueprintExists(AutoGovernanceConfiguration autoGovernanceConfiguration)
            throws IOException {
        // The DAO decides existence, and the message names the version id it could not find.
        ValidatorUtils.validateThat(
                blueprintVersionDAO.exists(autoGovernanceConfiguration.blueprintVersionId),
                "Blueprint version '%s' does not exists", autoGovernanceConfiguration.blueprintVersionId);
    }

    /**
     * Throws on the first non-null setting whose action matches notAllowed, with a message naming
     * the artifact id and the rejected action.
     */
    private static void checkStatusNotPresent(List<AutoGovernanceConfiguration> autogovList, AutoGovernanceAction notAllowed, String ArtifactId) {
        for (AutoGovernanceConfiguration autogov : autogovList) {
            if (autogov != null && autogov.action == notAllowed) {
                throw new ValidationException("project configuration for artifact id `" + ArtifactId + "` cannot contain status: " + notAllowed);
            }
        }
    }

    /**
     * Every level needs a non-null setting and action, and only GOVERN adds blueprint rules.
     * Example: at the model level, a GOVERN setting whose blueprintId equals GOVERN_MODEL's id and
     * whose versionId is non-blank passes, but the same version id given at the bundle level fails
     * the equality check.
     */
    public void visit(AutoGovernanceConfiguration autoGovernanceConfiguration, String blueprintIdAtLevel, boolean checkBPVExists) throws IOException {
        ValidatorUtils.validateThat(autoGovernanceConfiguration != null, "AutoGovernConfiguration can't be null");
        ValidatorUtils.validateThat(autoGovernanceConfiguration.action != null, "AutoGovernConfiguration action can't be null");
        if (autoGovernanceConfiguration.action == AutoGovernanceAction.GOVERN) {
            // StringUtils.isBlank counts null, empty and whitespace-only strings as blank, so both
            // parts of the version id must hold visible text.
            if (autoGovernanceConfiguration.blueprintVersionId == null || StringUtils.isBlank(autoGovernanceConfiguration.blueprintVersionId.blueprintId) || StringUtils.isBlank(autoGovernanceConfiguration.blueprintVersionId.versionId)) {
                throw new ValidationException("blueprintVersionId must be provided for an enabled autoGovernanceConfiguration for level: " + blueprintIdAtLevel);
            }
            if (!blueprintIdAtLevel.equals(autoGovernanceConfiguration.blueprintVersionId.blueprintId)) {
                throw new ValidationException("Can't use blueprint version id: " + autoGovernanceConfiguration.blueprintVersionId + " as an auto-govern template for level: " + blueprintIdAtLevel);
            }
            // When false, no storage lookup happens and a well-formed but absent version passes.
            if (checkBPVExists) {
                this.validateAutoGovernanceConfigurationBlueprintExists(autoGovernanceConfiguration);
            }
        }
    }
}
