/*
 * Meets IPythonExecutionService without running any script, returning pass-through results
 * instead. Each method logs the same info line and then echoes its input. The hook methods wrap
 * the artifact they were given, the action methods report SUCCESS with nothing else set, migration
 * returns a re-pointed copy of the artifact, and auto-governance asks for no action.
 * PythonExecutionServiceConfigFactory picks this class when the stored settings mark the database
 * as imported from a diagnosis.
 */
package com.daltetra.gh.core.services.python_execution_factory;

import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.gh.core.models.actions.InstanceAction;
import com.daltetra.gh.core.models.artifacts.Artifact;
import com.daltetra.gh.core.models.blueprints.Action;
import com.daltetra.gh.core.models.enriched.EnrichedArtifact;
import com.daltetra.gh.core.models.enriched.EnrichedBlueprintVersion;
import com.daltetra.gh.core.models.governance.AutoGovernanceEffectiveAction;
import com.daltetra.gh.core.models.governance.AutoGovernanceScriptOutput;
import com.daltetra.gh.core.models.migration_paths.BlueprintVersionMigrationPath;
import com.daltetra.gh.core.services.python_execution.IPythonExecutionService;
import com.daltetra.gh.core.services.python_execution.PythonExecutionStatus;
import com.daltetra.gh.core.services.python_execution.artifact_action.ArtifactActionScriptResponse;
import com.daltetra.gh.core.services.python_execution.instance_action.ActionScriptResponse;
import com.daltetra.gh.core.services.python_execution.logical_hooks.HooksExecutionResult;
import com.google.gson.JsonObject;

import java.io.IOException;

import javax.annotation.Nullable;

public class PythonExecutionNoOpService implements IPythonExecutionService {

    private static final DKULogger logger = DKULogger.getLogger("gh.services.python-execution.no-op");

    @Override
    public HooksExecutionResult applyLogicalHooksForCreation(EnrichedArtifact newEnrichedArtifact,
                                                             @Nullable String authCtxIdentifier) throws IOException {
        logger.info("No-op service execution due to the loaded diagnosis database");
        // Returns the new artifact unchanged, so creation proceeds as if every hook passed; the
        // auth context identifier is ignored.
        return HooksExecutionResult.build(newEnrichedArtifact);
    }

    @Override
    public HooksExecutionResult applyLogicalHooksForUpdate(EnrichedArtifact newArtifact,
                                                           EnrichedArtifact existingEnrichedArtifact,
                                                           @Nullable String authCtxIdentifier) throws IOException {
        logger.info("No-op service execution due to the loaded diagnosis database");
        // Update wraps the incoming new artifact, not the existing one, so the caller's proposed
        // changes are kept as they are.
        return HooksExecutionResult.build(newArtifact);
    }

    @Override
    public HooksExecutionResult applyLogicalHooksForDeletion(EnrichedArtifact existingEnrichedArtifact,
                                                             @Nullable String authCtxIdentifier) throws IOException {
        logger.info("No-op service execution due to the loaded diagnosis database");
        // Deletion has only the existing artifact, so that is what gets wrapped.
        return HooksExecutionResult.build(existingEnrichedArtifact);
    }

    @Override
    public ArtifactActionScriptResponse applyArtifactAction(String actionId,
                                                            Action action,
                                                            EnrichedArtifact enrichedArtifact,
                                                            String authCtxIdentifier,
                                                            JsonObject params) throws IOException {
        logger.info("No-op service execution due to the loaded diagnosis database");
        // Only status is set, so any other response fields stay at their defaults; the action, id,
        // artifact and params are not read.
        ArtifactActionScriptResponse artifactActionScriptResponse = new ArtifactActionScriptResponse();
        artifactActionScriptResponse.status = PythonExecutionStatus.SUCCESS;
        return artifactActionScriptResponse;
    }

    @Override
    public ActionScriptResponse applyInstanceAction(InstanceAction action,
                                                    String authCtxIdentifier,
                                                    JsonObject params) throws IOException {
        logger.info("No-op service execution due to the loaded diagnosis database");
        // Same as the artifact action case: a bare response marked SUCCESS, with the action and
        // params unused.
        ActionScriptResponse instanceActionScriptResponse = new ActionScriptResponse();
        instanceActionScriptResponse.status = PythonExecutionStatus.SUCCESS;
        return instanceActionScriptResponse;
    }

    @Override
    public Artifact applyBlueprintVersionMigrationPath(EnrichedArtifact enrichedArtifactToMigrate,
                                                       BlueprintVersionMigrationPath migration,
                                                       EnrichedBlueprintVersion enrichedTargetBlueprintVersion,
                                                       @Nullable String authCtxIdentifier) throws IOException {
        logger.info("No-op service execution due to the loaded diagnosis database");
        // The deep copy through JSON keeps the caller's artifact untouched when the version id is
        // changed below.
        EnrichedArtifact returnedEnrichedArtifact = JSON.deepCopy(enrichedArtifactToMigrate);
        // Only the blueprint version id moves to the target; field values carry over as they are,
        // and the migration path itself is not applied.
        returnedEnrichedArtifact.artifact.blueprintVersionId = enrichedTargetBlueprintVersion.blueprintVersion.id;
        return returnedEnrichedArtifact.artifact;
    }

    @Override
    public AutoGovernanceScriptOutput applyScriptForAutoGovernance(EnrichedArtifact dkuEnrichedArtifact,
                                                                   String script) throws IOException {
        logger.info("No-op service execution due to the loaded diagnosis database");
        // DO_NOTHING signals no governance change, and the script text is never run.
        return AutoGovernanceScriptOutput.build(AutoGovernanceEffectiveAction.DO_NOTHING);
    }
}
