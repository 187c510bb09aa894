/*
 * Creates and updates artifacts of system-provided blueprints in three steps: apply a
 * caller-supplied patch, run the logical Python hooks, then store. Every public path ends in
 * upsertPatchSystemArtifact or the patch-based updateSystemArtifact. A blank ID goes to the
 * private create overload, which mints an ID, builds the enriched artifact from its blueprint
 * version, picks the first workflow step and stores the hooks' result. An existing ID patches a
 * copy, runs update hooks against the stored original and stores only on change. Hooks get the
 * auth identifier when a GovernActionContext is present, else null.
 */
package com.daltetra.gh.core.services.system;

import com.daltetra.dip.utils.JSON;
import com.daltetra.gh.core.context.GovernActionContext;
import com.daltetra.gh.core.models.artifacts.Artifact;
import com.daltetra.gh.core.models.blueprints.BlueprintVersionId;
import com.daltetra.gh.core.models.enriched.EnrichedArtifact;
import com.daltetra.gh.core.models.enriched.EnrichedArtifactDetails;
import com.daltetra.gh.core.models.enriched.EnrichedBlueprintVersion;
import com.daltetra.gh.core.models.system.SystemProvidedEnrichedBlueprint;
import com.daltetra.gh.core.services.artifacts.IArtifactWorkflowService;
import com.daltetra.gh.core.services.artifacts.IArtifactsDataService;
import com.daltetra.gh.core.services.blueprints.IBlueprintsDataService;
import com.daltetra.gh.core.services.python_execution.IPythonExecutionService;
import com.daltetra.gh.core.services.python_execution.logical_hooks.HooksExecutionResult;
import com.daltetra.gh.core.services.signoff.SignoffUtils;
import com.daltetra.gh.core.services.validation.errors.ValidationException;
import com.daltetra.gh.core.storage.artifacts.IArtifactIDDAO;
import com.daltetra.gh.core.utils.FunctionUtils;
import com.daltetra.gh.core.utils.IdentifiersUtils;

import java.io.IOException;
import java.util.Objects;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SystemArtifactService implements ISystemArtifactService {

    @Autowired private IArtifactsDataService artifactsDataService;
    @Autowired private IBlueprintsDataService blueprintsDataService;
    @Autowired private IArtifactIDDAO artifactIDDAO;
    @Autowired private IPythonExecutionService pythonExecutionService;
    @Autowired private IArtifactWorkflowService artifactWorkflowService;

    @Override
    public EnrichedArtifact createSystemArtifactWithDefaultBPV(SystemProvidedEnrichedBlueprint systemProvidedEnrichedBlueprint, Artifact artifact) throws IOException {
        // The check runs before the version choice, so a system blueprint without a default can't
        // create artifacts here, even when the artifact carries its own matching version.
        if (systemProvidedEnrichedBlueprint.defaultBlueprintVersionId == null) throw new ValidationException("No default BlueprintVersion provided on System Blueprint " + systemProvidedEnrichedBlueprint.blueprintId);
        // A version of this blueprint already chosen by the caller (e.g. the kind of a saved model version) is kept.
        boolean ownVersion = artifact.blueprintVersionId != null && systemProvidedEnrichedBlueprint.matchBlueprint(artifact.blueprintVersionId);
        return createSystemArtifact(ownVersion ? artifact.blueprintVersionId : systemProvidedEnrichedBlueprint.defaultBlueprintVersionId, artifact);
    }

    @Override
    public EnrichedArtifact createSystemArtifact(BlueprintVersionId blueprintVersionId, Artifact artifact) throws IOException {
        // The patch below copies only fields, status and name, so an ID set by the caller would
        // otherwise be dropped in favour of the minted one; it is rejected instead.
        if (artifact.id != null) throw new ValidationException("Artifact ID `" + artifact.id + "` can't be set in creation");
        return upsertPatchSystemArtifact(null, blueprintVersionId, target -> {
            target.fields       = artifact.fields;
            target.status       = artifact.status;
            target.name         = artifact.name;
        });
    }

    @Override
    public EnrichedArtifact updateSystemArtifact(Artifact artifact) throws IOException {
        if (artifact.id == null) throw new ValidationException("Artifact id must be set to update");
        // Only fields, status and name are replaced; the blueprint version and everything else
        // keep their stored values.
        return updateSystemArtifact(artifact.id, target -> {
            target.fields       = artifact.fields;
            target.status       = artifact.status;
            target.name         = artifact.name;
        });
    }

    @Override
    public EnrichedArtifact updateSystemArtifact(String existingArtifactId, FunctionUtils.ConsumerCanThrowsException<Artifact, IOException> patch) throws IOException {
        EnrichedArtifact existingEnrichedArtifact = artifactsDataService.getArtifact(existingArtifactId);
        // The patch works on a copy because the fetched artifact is still needed unchanged, both
        // as the previous state for the update hooks and for the no-change check below.
        EnrichedArtifact newEnrichedArtifact = JSON.deepCopy(existingEnrichedArtifact);
        patch.accept(newEnrichedArtifact.artifact);
        HooksExecutionResult hooksExecutionResult = pythonExecutionService.applyLogicalHooksForUpdate(newEnrichedArtifact, existingEnrichedArtifact, GovernActionContext.hasContext() ? GovernActionContext.getAuthCtxIdentifier() : null);
        // Equality here means neither the patch nor the hooks changed anything, so storage is
        // skipped and the original is returned. For example, setting name to its current value
        // stores nothing.
        if (Objects.equals(hooksExecutionResult.newEnrichedArtifact, existingEnrichedArtifact)) {
            return existingEnrichedArtifact;
        } else {
            return artifactsDataService.storeArtifact(hooksExecutionResult.newEnrichedArtifact, false);
        }
    }

    @Override
    public EnrichedArtifact upsertPatchSystemArtifact(@Nullable String existingArtifactId, BlueprintVersionId blueprintVersionId, FunctionUtils.ConsumerCanThrowsException<Artifact, IOException> patch) throws IOException {
        EnrichedArtifact storedEnrichedArtifact;
        // isNotBlank treats null, empty and whitespace-only IDs alike, so "  " also means create.
        // On update, blueprintVersionId is ignored and the artifact keeps its stored version.
        if (StringUtils.isNotBlank(existingArtifactId)) {
            // Update is requested : Patch->Hook->Store, with hooks executed
            storedEnrichedArtifact = updateSystemArtifact(existingArtifactId, patch);
        } else {
            // Create is requested : Patch->Hook->Store, with hooks executed
            storedEnrichedArtifact = createSystemArtifact(blueprintVersionId, patch);
        }

        return storedEnrichedArtifact;
    }

    private EnrichedArtifact createSystemArtifact(BlueprintVersionId blueprintVersionId, FunctionUtils.ConsumerCanThrowsException<Artifact, IOException> patch) throws IOException {
        // Building Artifact
        Artifact artifact = new Artifact();
        // The ID and the blueprint version are set before the patch runs, so a patch can still
        // overwrite either one.
        artifact.id = IdentifiersUtils.buildArtifactId(artifactIDDAO.newId());
        artifact.blueprintVersionId = blueprintVersionId;
        patch.accept(artifact);

        // Building EnrichedArtifact
        EnrichedBlueprintVersion enrichedBlueprintVersion = blueprintsDataService.getBlueprintVersion(blueprintVersionId);
        EnrichedArtifact enrichedArtifact = EnrichedArtifact.build(
                enrichedBlueprintVersion.blueprint,
                enrichedBlueprintVersion.blueprintVersion,
                enrichedBlueprintVersion.blueprintVersionTrace,
                enrichedBlueprintVersion.blueprintRoleAssignments,
                null,
                enrichedBlueprintVersion.blueprintPermissions,
                artifact,
                SignoffUtils.buildInitialSignoffsFromConfig(artifact.id, enrichedBlueprintVersion.signoffsConfigurations),
                EnrichedArtifactDetails.build(null, null, null));
        // A new artifact of a version with a workflow starts on its first step, and its workflow is initialised from it
        if (StringUtils.isBlank(artifact.status.stepId) && enrichedBlueprintVersion.blueprintVersion.workflowDefinition != null
                && !enrichedBlueprintVersion.blueprintVersion.workflowDefinition.stepDefinitions.isEmpty()) {
            // artifact.status must be non-null here, so the patch has to set a status. A step ID
            // given by the caller is kept, and a workflow with no step definitions leaves the step
            // blank.
            artifact.status.stepId = enrichedBlueprintVersion.blueprintVersion.workflowDefinition.stepDefinitions.get(0).id;
        }
        artifact.workflow = artifactWorkflowService.initializeWorkflow(enrichedArtifact);

        // Applying logical hooks
        HooksExecutionResult hooksExecutionResult = pythonExecutionService.applyLogicalHooksForCreation(enrichedArtifact, GovernActionContext.hasContext() ? GovernActionContext.getAuthCtxIdentifier() : null);
        // Creation hooks get no previous state, and their result is always stored; an update, by
        // contrast, may skip storage.
        return artifactsDataService.storeArtifact(hooksExecutionResult.newEnrichedArtifact, true);
    }
}
