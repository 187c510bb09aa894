/*
 * Contract for running Python code against governance artifacts. It covers blueprint-version
 * migration, auto-governance scripts, instance and artifact actions, and logical hooks for
 * creation, update and deletion. Every method may throw IOException.
 */
package com.daltetra.gh.core.services.python_execution;

import com.daltetra.gh.core.models.actions.InstanceAction;
import com.daltetra.gh.core.models.artifacts.Artifact;
import com.daltetra.gh.core.models.blueprints.Action;
import com.daltetra.gh.core.models.enriched.EnrichedArtifact;
import com.daltetra.gh.core.models.enriched.EnrichedBlueprintVersion;
import com.daltetra.gh.core.models.governance.AutoGovernanceScriptOutput;
import com.daltetra.gh.core.models.migration_paths.BlueprintVersionMigrationPath;
import com.daltetra.gh.core.services.python_execution.artifact_action.ArtifactActionScriptResponse;
import com.daltetra.gh.core.services.python_execution.instance_action.ActionScriptResponse;
import com.daltetra.gh.core.services.python_execution.logical_hooks.HooksExecutionResult;
import com.google.gson.JsonObject;

import java.io.IOException;

import javax.annotation.Nullable;

public interface IPythonExecutionService {

	/**
	 * Moves an enriched artifact to the target blueprint version along the given migration path
	 * and returns the resulting Artifact; userLogin may be null.
	 */
	Artifact applyBlueprintVersionMigrationPath(
			EnrichedArtifact enrichedArtifact,
			BlueprintVersionMigrationPath migrationPath,
			EnrichedBlueprintVersion enrichedBlueprintVersionTo,
			@Nullable String userLogin
	) throws IOException;

	/**
	 * Runs caller-supplied script code against the artifact and returns its typed auto-governance
	 * output.
	 */
	AutoGovernanceScriptOutput applyScriptForAutoGovernance(EnrichedArtifact enrichedArtifact, String scriptCode) throws IOException;

	/**
	 * Runs an instance-level action for the given user, with its parameters passed as a JSON
	 * object.
	 */
	ActionScriptResponse applyInstanceAction(InstanceAction instanceAction, String userLogin, JsonObject params) throws IOException;

	/**
	 * Runs the blueprint action identified by actionId against the target artifact, with JSON
	 * parameters and the acting login.
	 */
	ArtifactActionScriptResponse applyArtifactAction(
			String actionId,
			Action action,
			EnrichedArtifact target,
			String login,
			JsonObject params
	) throws IOException;

	/**
	 * Runs the creation hooks for an artifact; the login may be null.
	 */
	HooksExecutionResult applyLogicalHooksForCreation(EnrichedArtifact enrichedArtifact, @Nullable String login) throws IOException;

	/**
	 * Update hooks get both the new and the existing state, so they can compare them; the login
	 * may be null.
	 */
	HooksExecutionResult applyLogicalHooksForUpdate(EnrichedArtifact newEnrichedArtifact, EnrichedArtifact existingEnrichedArtifact, @Nullable String login) throws IOException;

	/**
	 * Runs the deletion hooks for an artifact; the login may be null.
	 */
	HooksExecutionResult applyLogicalHooksForDeletion(EnrichedArtifact enrichedArtifact, @Nullable String login) throws IOException;

}
