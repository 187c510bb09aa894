/*
 * Runs governance Python scripts (auto-governance scripts, blueprint version migration paths,
 * instance actions, artifact actions and logical hooks) in a pooled Python kernel and turns their
 * JSON replies back into artifacts and configurations. Every script run follows one path: a
 * short-lived API ticket is minted for a generated API key that carries the govern architect
 * permission, the ticket's secret is put into a typed request, the kernel pool runs that request,
 * and the ticket is expired afterwards. Logical hooks of the CREATE, UPDATE and DELETE phases run
 * in blueprint order on one shared enriched artifact, with validation, patch-up and workflow
 * recomputation between hooks. Artifact ids that hooks or migrations ask to refresh are then
 * queued and pushed through UPDATE hooks and storage inside a transaction callback, and each
 * refreshed artifact can add further ids to the queue.
 */
package com.daltetra.gh.core.services.python_execution;

import com.daltetra.dip.security.tickets.APITicketService;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;
import com.google.common.base.Stopwatch;
import com.daltetra.gh.core.models.actions.InstanceAction;
import com.daltetra.gh.core.models.artifacts.Artifact;
import com.daltetra.gh.core.models.blueprints.Action;
import com.daltetra.gh.core.models.blueprints.BlueprintVersion;
import com.daltetra.gh.core.models.blueprints.HookPhase;
import com.daltetra.gh.core.models.blueprints.LogicalHook;
import com.daltetra.gh.core.models.enriched.EnrichedArtifact;
import com.daltetra.gh.core.models.enriched.EnrichedBlueprintVersion;
import com.daltetra.gh.core.models.governance.AutoGovernanceScriptOutput;
import com.daltetra.gh.core.models.migration_paths.BlueprintVersionMigrationPath;
import com.daltetra.gh.core.services.artifacts.IArtifactPatchupService;
import com.daltetra.gh.core.services.artifacts.IArtifactWorkflowService;
import com.daltetra.gh.core.services.artifacts.IArtifactsDataService;
import com.daltetra.gh.core.services.artifacts.context.EnrichedArtifactContext;
import com.daltetra.gh.core.services.python_execution.artifact_action.ArtifactActionScriptException;
import com.daltetra.gh.core.services.python_execution.artifact_action.ArtifactActionScriptRequest;
import com.daltetra.gh.core.services.python_execution.artifact_action.ArtifactActionScriptResponse;
import com.daltetra.gh.core.services.python_execution.autogovernance_script.AutoGovernanceScriptException;
import com.daltetra.gh.core.services.python_execution.autogovernance_script.AutoGovernanceScriptRequest;
import com.daltetra.gh.core.services.python_execution.autogovernance_script.AutoGovernanceScriptResponse;
import com.daltetra.gh.core.services.python_execution.instance_action.ActionScriptException;
import com.daltetra.gh.core.services.python_execution.instance_action.ActionScriptRequest;
import com.daltetra.gh.core.services.python_execution.instance_action.ActionScriptResponse;
import com.daltetra.gh.core.services.python_execution.logical_hooks.HooksExecutionResult;
import com.daltetra.gh.core.services.python_execution.logical_hooks.LogicalHookException;
import com.daltetra.gh.core.services.python_execution.logical_hooks.LogicalHookRequest;
import com.daltetra.gh.core.services.python_execution.logical_hooks.LogicalHookResponse;
import com.daltetra.gh.core.services.python_execution.migration_paths.MigrationPathException;
import com.daltetra.gh.core.services.python_execution.migration_paths.MigrationPathRequest;
import com.daltetra.gh.core.services.python_execution.migration_paths.MigrationPathResponse;
import com.daltetra.gh.core.services.system.SystemProvidedConstants;
import com.daltetra.gh.core.services.utils.TransactionUtils;
import com.daltetra.gh.core.services.validation.IArtifactValidationService;
import com.daltetra.gh.core.services.validation.errors.ValidationException;
import com.daltetra.gh.core.utils.NeverForgettingQueue;
import com.daltetra.gh.security.GHAuthCtx;
import com.daltetra.gh.security.model.LegacyGlobalScopePublicAPIKey;
import com.google.common.collect.Lists;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;

/**
 * Spring service whose dependencies are all field-injected; the only per-call state is locals and
 * the enriched artifacts passed in, which applyHooks mutates in place.
 */
@Service
public class PythonExecutionService implements IPythonExecutionService {
    /**
     * Shared logger: start and duration messages for every script run go to debug level, and ids
     * rewritten by scripts are logged at warn level.
     */
    private static final DKULogger logger = DKULogger.getLogger("gh.services.python-execution");

    /**
     * Mints one ticket per script run in createFakeAPIKeyAuthCtxFromIdentifiers and expires it in
     * the finally blocks of the applyPythonScript helpers.
     */
    @Autowired
    private APITicketService apiTicketService;

    /**
     * Checks the artifact before the first hook and again after each hook's output; failures after
     * a hook are rewrapped as LogicalHookException.
     */
    @Autowired
    private IArtifactValidationService artifactValidationService;

    /**
     * Applies patch-up to the artifact after each validation pass in applyHooks.
     */
    @Autowired
    private IArtifactPatchupService artifactPatchupService;

    /**
     * Loads and stores the artifacts processed by the affected-artifacts queue.
     */
    @Autowired
    private IArtifactsDataService artifactsDataService;

    /**
     * Rebuilds the artifact workflow after a migration and after each hook, and supplies the
     * visible steps used to recompute the legacy step id.
     */
    @Autowired
    private IArtifactWorkflowService artifactWorkflowService;

    /**
     * Used only to run the affected-artifacts queue through TransactionUtils.
     */
    @Autowired
    private PlatformTransactionManager transactionManager;

    /**
     * Runs every request built here, one script per call, or a series per call in
     * applyPythonScriptsSequentially.
     */
    @Autowired
    private IPythonExecutionKernelPool pythonExecutionKernelPool;

    /*** API ***/

    @Override
    public AutoGovernanceScriptOutput applyScriptForAutoGovernance(EnrichedArtifact dkuEnrichedArtifact, String script) throws IOException {
        // The stopwatch is read only after the configuration has been built, so the logged
        // duration covers ticket creation, script execution and both parses.
        var stopwatch = Stopwatch.createStarted();
        logger.debug(() -> "Auto governance script started on the artifact: " + dkuEnrichedArtifact.artifact.id);

        // Runs the script on the artifact under a ticket labelled autogovernance-script; the
        // response carries a status, an optional message and the script's output as a JSON string.
        var resp = this.applyAutoGovernanceScript(script, dkuEnrichedArtifact);

        // An ERROR status is reported with the script's own message, and a non-error reply with no
        // output is rejected as well, so the parsing below always has a string to work on.
        if (resp.status == PythonExecutionStatus.ERROR) {
            throw new AutoGovernanceScriptException(resp.message, dkuEnrichedArtifact);
        } else if (resp.scriptOutput == null) {
            throw new AutoGovernanceScriptException("The script did not return an autogovernance configuration to use", dkuEnrichedArtifact);
        }

        AutoGovernanceScriptOutput autoGovernanceScriptOutput;
        try {
            var jsonObject = JSON.parse(resp.scriptOutput, JsonObject.class);

            // The script's childrenConfiguration gets a type property chosen from the artifact's
            // blueprint: the system project blueprint yields project and the system saved-model
            // blueprint yields model. For example, a project artifact whose script returns
            // {"childrenConfiguration":{}} is parsed as
            // {"childrenConfiguration":{"type":"project"}}.
            if (jsonObject.has("childrenConfiguration")) {
                var childrenConfig = jsonObject.getAsJsonObject("childrenConfiguration");
                if (SystemProvidedConstants.DALTETRA_PROJECT.blueprintId.equals(dkuEnrichedArtifact.blueprint.id)) {
                    childrenConfig.addProperty("type", "project");
                } else if (SystemProvidedConstants.DALTETRA_SAVED_MODEL.blueprintId.equals(dkuEnrichedArtifact.blueprint.id)) {
                    childrenConfig.addProperty("type", "model");
                } else {
                    // No other blueprint may declare children; this ValidationException is not a
                    // JsonSyntaxException, so it escapes the catch below unwrapped.
                    throw new ValidationException(String.format("artifact of `%s` and blueprint id `%s` cannot have a children configuration", dkuEnrichedArtifact.artifact.id, dkuEnrichedArtifact.blueprint.id));
                }
            }

            // The possibly edited tree is serialized back to text and parsed again into the typed
            // output class.
            autoGovernanceScriptOutput = JSON.parse(jsonObject.toString(), AutoGovernanceScriptOutput.class);
        } catch (JsonSyntaxException e) {
            // A JsonSyntaxException from either parse is reported with the raw script output
            // appended for diagnosis.
            throw new AutoGovernanceScriptException("The autogovernance script returned an invalid configuration value: " + resp.scriptOutput, dkuEnrichedArtifact, e);
        }

        logger.debugV("Result of script governance on artifacts `%s` is `%s`", dkuEnrichedArtifact.artifact.id, autoGovernanceScriptOutput);
        logger.debug(() -> "Auto governance script lasted " + stopwatch.elapsed().toMillis() + "ms on the artifact: " + dkuEnrichedArtifact.artifact.id);

        return autoGovernanceScriptOutput;
    }

    @Override
    public Artifact applyBlueprintVersionMigrationPath(
            EnrichedArtifact enrichedArtifactToMigrate,
            BlueprintVersionMigrationPath migration,
            EnrichedBlueprintVersion enrichedTargetBlueprintVersion,
            @Nullable String authCtxIdentifier) throws IOException {
        var stopwatch = Stopwatch.createStarted();
        logger.debug(() -> "Blueprint version migration path started on the artifact: " + enrichedArtifactToMigrate.artifact.id + ", " + migration.id + ", " + enrichedTargetBlueprintVersion.blueprintVersion.id.toString());

        // The migration script receives the artifact, the path and the target blueprint version,
        // plus the caller's auth context identifier, which may be null.
        var resp = this.applyMigrationPath(migration, enrichedArtifactToMigrate, enrichedTargetBlueprintVersion, authCtxIdentifier);

        // Both an ERROR status and a missing migrated artifact fail, with the migration path id
        // attached.
        if (resp.status == PythonExecutionStatus.ERROR) {
            throw new MigrationPathException(resp.message, migration.id);
        } else if (resp.migratedArtifact == null) {
            throw new MigrationPathException("The migration path did not return any artifact value", migration.id);
        }

        String migratedArtifactJson = resp.migratedArtifact;

        Artifact artifact;
        try {
            artifact = JSON.parse(migratedArtifactJson, Artifact.class);

            // The script may not change identity: a differing id is logged and overwritten with
            // the original, so the result always stands for the same artifact.
            if (!Objects.equals(artifact.id, enrichedArtifactToMigrate.artifact.id)) {
                logger.warn("The following migration path replaced the artifact ID: " + migration.id);
                artifact.id = enrichedArtifactToMigrate.artifact.id;
            }

            // The blueprint version is forced to the path's target whatever the script returned;
            // for example, a path from v1 to v2 yields blueprintVersionId v2 even if the script
            // left v1 in place.
            artifact.blueprintVersionId = migration.blueprintVersionIdTo;
            // The enriched wrapper pairs the migrated artifact with the target blueprint, version
            // and trace, while signoffs and artifact details are carried over from the source; it
            // is used only to prepare the workflow against the new blueprint version.
            EnrichedArtifact newEnrichedArtifact = EnrichedArtifact.build(enrichedTargetBlueprintVersion.blueprint, enrichedTargetBlueprintVersion.blueprintVersion, enrichedTargetBlueprintVersion.blueprintVersionTrace, null, null, null, artifact, enrichedArtifactToMigrate.signoffs, enrichedArtifactToMigrate.enrichedArtifactDetails);

            // The dedicated function decides which step is the input step (or null)
            artifact.workflow = artifactWorkflowService.prepareWorkflowForSaving(newEnrichedArtifact, artifact, true);
        } catch (JsonSyntaxException e) {
            // Parse failures are wrapped, with the raw migrated JSON appended to the message.
            throw new MigrationPathException("The following migration returned an invalid artifact value" + migratedArtifactJson, migration.id, e);
        }

        logger.debug(() -> "Blueprint version migration path lasted " + stopwatch.elapsed().toMillis() + "ms on the artifact: " + enrichedArtifactToMigrate.artifact.id + ", " + migration.id + ", " + enrichedTargetBlueprintVersion.blueprintVersion.id.toString());

        // The migrated artifact's own id is queued with no id to ignore, so the affected-artifacts
        // queue reloads it by id and runs its UPDATE hooks; this method returns the artifact but
        // does not store it.
        updateAffectedArtifacts(null, Lists.newArrayList(enrichedArtifactToMigrate.artifact.id), enrichedArtifactToMigrate.artifact.id, authCtxIdentifier);

        return artifact;
    }

    @Override
    public ActionScriptResponse applyInstanceAction(InstanceAction action, String authCtxIdentifier, JsonObject params) throws IOException {
        var stopwatch = Stopwatch.createStarted();
        logger.debug(() -> "Action started: " + action.id);

        // Instance actions are not tied to an artifact; the request carries the action id, the
        // script, the caller identity and free-form params.
        var resp = this.applyInstanceActionScript(action, authCtxIdentifier, params);

        // Only ERROR is turned into an ActionScriptException; otherwise the whole response is
        // handed back to the caller.
        if (resp.status == PythonExecutionStatus.ERROR) {
            throw new ActionScriptException(resp.message);
        }

        logger.debug(() -> "Action lasted " + stopwatch.elapsed().toMillis() + "ms: " + action.id);
        return resp;
    }

    @Override
    public ArtifactActionScriptResponse applyArtifactAction(String actionId, Action action, EnrichedArtifact enrichedArtifact, String authCtxIdentifier, JsonObject params) throws IOException {
        var stopwatch = Stopwatch.createStarted();
        logger.debug(() -> "Artifact action started on artifact: " + enrichedArtifact.artifact.id + ", " + actionId);

        // The ticket identifier combines the artifact id and the action id, so two actions on one
        // artifact get distinct keys.
        var resp = this.applyArtifactActionScript(actionId, action, enrichedArtifact, authCtxIdentifier, params);

        // As for instance actions, only an ERROR status throws; unlike the hook paths, no artifact
        // is reparsed or queued for update here.
        if (resp.status == PythonExecutionStatus.ERROR) {
            throw new ArtifactActionScriptException(resp.message);
        }

        logger.debug(() -> "Artifact action lasted " + stopwatch.elapsed().toMillis() + "ms on artifact: " + enrichedArtifact.artifact.id + ", " + actionId);
        return resp;
    }

    @Override
    public HooksExecutionResult applyLogicalHooksForCreation(EnrichedArtifact newEnrichedArtifact, @Nullable String authCtxIdentifier) throws IOException {
        var stopwatch = Stopwatch.createStarted();
        logger.debug(() -> "Logical hooks (CREATE) started on the artifact: " + newEnrichedArtifact.artifact.id);

        // CREATE hooks come from the new artifact's own blueprint version, and no existing
        // artifact is passed, so hook scripts see only the new state.
        var hooksExecutionResult = applyHooks(
                HookPhase.CREATE,
                getHookList(newEnrichedArtifact.blueprintVersion, HookPhase.CREATE),
                newEnrichedArtifact,
                null,
                authCtxIdentifier);

        logger.debug(() -> "Logical hooks (CREATE) lasted " + stopwatch.elapsed().toMillis() + "ms on the artifact: " + newEnrichedArtifact.artifact.id);

        // The result's new artifact is set for CREATE, so the created artifact's id becomes the id
        // to ignore while the ids requested by hooks are queued.
        updateAffectedArtifacts(hooksExecutionResult, newEnrichedArtifact.artifact.id, authCtxIdentifier);

        return hooksExecutionResult;
    }

    @Override
    public HooksExecutionResult applyLogicalHooksForUpdate(EnrichedArtifact newEnrichedArtifact, EnrichedArtifact existingEnrichedArtifact, @Nullable String authCtxIdentifier) throws IOException {
        var stopwatch = Stopwatch.createStarted();
        logger.debug(() -> "Logical hooks (UPDATE) started on the artifact: " + existingEnrichedArtifact.artifact.id);

        // UPDATE hooks are taken from the stored artifact's blueprint version rather than the
        // incoming one, and both states are given to each hook.
        var hooksExecutionResult = applyHooks(
                HookPhase.UPDATE,
                getHookList(existingEnrichedArtifact.blueprintVersion, HookPhase.UPDATE),
                newEnrichedArtifact,
                existingEnrichedArtifact,
                authCtxIdentifier);

        logger.debug(() -> "Logical hooks (UPDATE) lasted " + stopwatch.elapsed().toMillis() + "ms on the artifact: " + existingEnrichedArtifact.artifact.id);

        // The updated artifact's own id becomes the id to ignore in the queue, and the contextual
        // id used in logs and in the error message.
        updateAffectedArtifacts(hooksExecutionResult, newEnrichedArtifact.artifact.id, authCtxIdentifier);

        return hooksExecutionResult;
    }

    @Override
    public HooksExecutionResult applyLogicalHooksForDeletion(EnrichedArtifact existingEnrichedArtifact, @Nullable String authCtxIdentifier) throws IOException {
        var stopwatch = Stopwatch.createStarted();
        logger.debug(() -> "Logical hooks (DELETE) started on the artifact: " + existingEnrichedArtifact.artifact.id);

        // DELETE hooks run with no new artifact, so applyHooks skips validation, patch-up and
        // artifact parsing, and the result's new artifact is null.
        var hooksExecutionResult = applyHooks(
                HookPhase.DELETE,
                getHookList(existingEnrichedArtifact.blueprintVersion, HookPhase.DELETE),
                null,
                existingEnrichedArtifact,
                authCtxIdentifier);

        logger.debug(() -> "Logical hooks (DELETE) lasted " + stopwatch.elapsed().toMillis() + "ms on the artifact: " + existingEnrichedArtifact.artifact.id);

        // Because the result carries no new artifact, no id is ignored in the queue; the deleted
        // artifact's id serves only as the logging context.
        updateAffectedArtifacts(hooksExecutionResult, existingEnrichedArtifact.artifact.id, authCtxIdentifier);

        return hooksExecutionResult;
    }

    /*** Python execution utils ***/

    private MigrationPathResponse applyMigrationPath(
            BlueprintVersionMigrationPath migrationPath,
            EnrichedArtifact artifactToMigrate,
            EnrichedBlueprintVersion targetEnrichedBlueprintVersion,
            @Nullable String authCtxIdentifier
    ) throws IOException {
        // The outer lambda takes the ticket secret and returns a supplier, so the request is built
        // from that secret and handed to the pool as a supplier rather than as a finished object.
        return this.<MigrationPathRequest, MigrationPathResponse>applyPythonScript(
                () -> createTicketForMigrationPath(migrationPath),
                (ticketSecret) -> () -> new MigrationPathRequest(
                                ticketSecret,
                                migrationPath,
                                artifactToMigrate,
                                targetEnrichedBlueprintVersion,
                                authCtxIdentifier),
                MigrationPathResponse.class);
    }

    private APITicketService.Ticket createTicketForMigrationPath(BlueprintVersionMigrationPath migration) throws IOException {
        // For example, a path with id p42 gives migration-path__p42, which is used as the API key
        // id, its creator and the ticket id.
        var migrationIdentifier = "migration-path__" + migration.id;
        var apiKeyLabel = "API Key for migration path: " + migration.id;
        var apiKeyDesc = "API Key for migration migration: " + migration.name + ", " + migrationIdentifier;
        return createFakeAPIKeyAuthCtxFromIdentifiers(migrationIdentifier, apiKeyLabel, apiKeyDesc);
    }

    private AutoGovernanceScriptResponse applyAutoGovernanceScript(String script, EnrichedArtifact enrichedArtifact) throws IOException {
        // The auto-governance ticket uses one fixed identifier for every artifact, and its label
        // doubles as its description.
        return this.<AutoGovernanceScriptRequest, AutoGovernanceScriptResponse>applyPythonScript(
                this::createTicketForAutoGovernance,
                (ticketSecret) -> () -> new AutoGovernanceScriptRequest(
                                ticketSecret,
                                script,
                                enrichedArtifact),
                AutoGovernanceScriptResponse.class);
    }

    private APITicketService.Ticket createTicketForAutoGovernance() throws IOException {
        var identifier = "autogovernance-script";
        var apiKeyLabel = "API Key for autogovernance-script";
        return createFakeAPIKeyAuthCtxFromIdentifiers(identifier, apiKeyLabel, apiKeyLabel);
    }

    private ActionScriptResponse applyInstanceActionScript(InstanceAction action, String authCtxIdentifier, JsonObject params) throws IOException {
        return this.<ActionScriptRequest, ActionScriptResponse>applyPythonScript(
                () -> createTicketForInstanceAction(action),
                (ticketSecret) -> () -> new ActionScriptRequest(
                                action.id,
                                ticketSecret,
                                action.script,
                                authCtxIdentifier,
                                params),
                ActionScriptResponse.class);
    }

    private APITicketService.Ticket createTicketForInstanceAction(InstanceAction action) throws IOException {
        // For example, an action with id a7 and name Export gets key id action__a7, label "API Key
        // for action: Export" and description "API Key for action: Export, action__a7".
        var actionIdentifier = "action__" + action.id;
        var apiKeyLabel = "API Key for action: " + action.name;
        var apiKeyDesc = "API Key for action: " + action.name + ", " + actionIdentifier;
        return createFakeAPIKeyAuthCtxFromIdentifiers(actionIdentifier, apiKeyLabel, apiKeyDesc);
    }

    private ArtifactActionScriptResponse applyArtifactActionScript(String actionId, Action action, EnrichedArtifact enrichedArtifact, String authCtxIdentifier, JsonObject params) throws IOException {
        return this.<ArtifactActionScriptRequest, ArtifactActionScriptResponse>applyPythonScript(
                () -> createTicketForArtifactAction(actionId, action, enrichedArtifact.artifact),
                (ticketSecret) -> () -> new ArtifactActionScriptRequest(
                        actionId,
                        ticketSecret,
                        action.script,
                        enrichedArtifact,
                        authCtxIdentifier,
                        params),
                ArtifactActionScriptResponse.class);
    }

    private APITicketService.Ticket createTicketForArtifactAction(String actionId, Action action, Artifact artifact) throws IOException {
        // For example, artifact ar1 and action id approve give artifact-action__ar1__approve,
        // while the label uses the blueprint action's name rather than its id.
        var actionIdentifier = "artifact-action__" + artifact.id + "__" + actionId;
        var apiKeyLabel = "API Key for action: " + action.name;
        var apiKeyDesc = "API Key for action: " + action.name + ", " + actionIdentifier;
        return createFakeAPIKeyAuthCtxFromIdentifiers(actionIdentifier, apiKeyLabel, apiKeyDesc);
    }

    /**
     * Runs the given hooks in list order on one shared artifact, and each hook receives the
     * artifact as the previous hook left it, because newEnrichedArtifact.artifact is replaced
     * after every reply. Throws LogicalHookException on the first failing hook, so later hooks
     * never run and the ids collected so far are dropped. Returns the final new artifact (null for
     * DELETE) together with every id that any hook asked to update, duplicates kept.
     */
    private HooksExecutionResult applyHooks(
            HookPhase hookPhase,
            List<LogicalHook> hooksToApply,
            @Nullable EnrichedArtifact newEnrichedArtifact,
            @Nullable EnrichedArtifact existingEnrichedArtifact,
            @Nullable String authCtxIdentifier
    ) throws IOException {
        // IDs of other artifacts that the hooks ask to update
        List<String> artifactIdsToUpdate = new ArrayList<>();

        // Before the first hook, we validate and patch the artifact
        if (hookPhase != HookPhase.DELETE) {
            // For CREATE and UPDATE the incoming artifact must pass validation before any script
            // sees it; a ValidationException raised here is not rewrapped.
            artifactValidationService.validateArtifact(newEnrichedArtifact);
            artifactPatchupService.patchupArtifact(newEnrichedArtifact);

            if (newEnrichedArtifact != null) {
                // The legacy step id is derived from the currently visible workflow steps, so
                // hooks read a stepId that matches the workflow; setHookArtifactWithWorkflow later
                // compares against it to detect a step change.
                newEnrichedArtifact.artifact.status.stepId = newEnrichedArtifact.artifact.getLegacyStepId(
                        artifactWorkflowService.computeVisibleArtifactWorkflowSteps(newEnrichedArtifact));
            }
        }

        // For each hooks to apply
        for (var hook : hooksToApply) {
            // Each hook gets its own ticket, which is expired once that hook's script returns,
            // whether the script succeeded or failed.
            var resp = this.<LogicalHookRequest, LogicalHookResponse>applyPythonScript(
                    () -> createTicketForLogicalHook(hook, newEnrichedArtifact, existingEnrichedArtifact),
                    (ticketSecret) -> () -> new LogicalHookRequest(
                                ticketSecret,
                                hook,
                                hookPhase,
                                existingEnrichedArtifact,
                                newEnrichedArtifact,
                                authCtxIdentifier),
                    LogicalHookResponse.class);

            // A reply with no status is treated as a failure rather than a success; the error is
            // attached to the existing artifact when there is one, else to the new one, along with
            // any per-field messages.
            if (resp.status == null) {
                throw new LogicalHookException(
                        "Unexpected error (logical hook did not return any statuses). Ask your administrator to investigate.",
                        hook.name, existingEnrichedArtifact != null ? existingEnrichedArtifact : newEnrichedArtifact, resp.fieldMessages);
            } else if (resp.status == PythonExecutionStatus.ERROR) {
                throw new LogicalHookException(resp.message, hook.name, existingEnrichedArtifact != null ? existingEnrichedArtifact : newEnrichedArtifact, resp.fieldMessages);
            }

            // validation & patching not done in a DELETE, so no modifs to do or artifact to get
            if (hookPhase != HookPhase.DELETE) {
                // Outside DELETE a hook must hand back the full artifact JSON; a missing value is
                // an error and does not mean "no change".
                if (resp.artifact == null) {
                    throw new LogicalHookException(
                            "Unexpected error (logical hook removed the artifact value). Ask your administrator to investigate.",
                            hook.name, existingEnrichedArtifact != null ? existingEnrichedArtifact : newEnrichedArtifact,
                            resp.fieldMessages);
                }

                try {
                    var artifactFromHook = JSON.parse(resp.artifact, Artifact.class);
                    // Hooks cannot move the artifact: both the id and the blueprintVersionId are
                    // restored from the pre-hook artifact and the rewrite is logged, so a hook
                    // that returns id x2 for artifact x1 still yields x1.
                    if (!Objects.equals(artifactFromHook.id, newEnrichedArtifact.artifact.id)) {
                        logger.warn("The following logical hook replaced the artifact ID: " + newEnrichedArtifact.artifact.blueprintVersionId.toString() + ", " + hook.name);
                        artifactFromHook.id = newEnrichedArtifact.artifact.id;
                    }
                    if (!Objects.equals(artifactFromHook.blueprintVersionId, newEnrichedArtifact.artifact.blueprintVersionId)) {
                        logger.warn("The following logical hook replaced the artifact blueprintVersion ID: " + newEnrichedArtifact.artifact.blueprintVersionId.toString() + ", " + hook.name);
                        artifactFromHook.blueprintVersionId = newEnrichedArtifact.artifact.blueprintVersionId;
                    }

                    // Installs the hook's artifact into newEnrichedArtifact and recomputes its
                    // workflow; this must come before the validation below, which checks the
                    // enriched artifact and not the parsed object.
                    setHookArtifactWithWorkflow(existingEnrichedArtifact, newEnrichedArtifact, artifactFromHook);
                } catch (JsonSyntaxException e) {
                    throw new LogicalHookException(
                            "Unexpected error (logical hook returned an unparsable artifact value). Ask your administrator to investigate.",
                            hook.name, existingEnrichedArtifact != null ? existingEnrichedArtifact : newEnrichedArtifact,
                            resp.fieldMessages, e);
                }

                // Re-validation catches hook output that breaks blueprint rules and reports it
                // against the hook by name, with no field messages.
                try {
                    artifactValidationService.validateArtifact(newEnrichedArtifact);
                } catch (ValidationException e) {
                    throw new LogicalHookException(
                            "Unexpected error (logical hook returned an invalid artifact). Ask your administrator to investigate.",
                            hook.name, existingEnrichedArtifact != null ? existingEnrichedArtifact : newEnrichedArtifact, null, e);
                }

                // Patch-up after each hook means the next hook starts from a validated, patched
                // artifact.
                artifactPatchupService.patchupArtifact(newEnrichedArtifact);
            }

            // Ids are appended across hooks in reply order, in every phase including DELETE, and
            // duplicates are kept in the list.
            artifactIdsToUpdate.addAll(resp.artifactIdsToUpdate);
        }

        return HooksExecutionResult.build(newEnrichedArtifact, artifactIdsToUpdate);
    }

    private APITicketService.Ticket createTicketForLogicalHook(
            LogicalHook hook,
            @Nullable EnrichedArtifact newEnrichedArtifact,
            @Nullable EnrichedArtifact existingEnrichedArtifact) throws IOException {
        // Prefers the existing artifact and falls back to the new one; the optionals are empty
        // only when the caller passed neither.
        var anyEnrichedArtifact = Optional.ofNullable(Optional.ofNullable(existingEnrichedArtifact).orElse(newEnrichedArtifact));
        var blueprintVersionName = anyEnrichedArtifact.map(ea -> ea.blueprint.name +  (StringUtils.isNotBlank(ea.blueprintVersion.name) ? " (" + ea.blueprintVersion.name + ")" : ""));
        var blueprintVersionId = anyEnrichedArtifact.map(ea -> ea.blueprintVersion.id.blueprintId + "-" + ea.blueprintVersion.id.versionId);
        // For example, blueprint bp, version v3 and hook audit give logical-hook__bp-v3__audit;
        // with no artifact the identifier is just logical-hook__audit.
        var hookIdentifier = "logical-hook__" + blueprintVersionId.map(s -> s + "__").orElse("") + hook.name;
        var apiKeyLabel = "API Key for logical hook: " + hook.name;
        // The blueprint name is followed by the version name in parentheses only when that name is
        // not blank, so the description reads "API Key for logical hook: Model (Draft), audit,
        // logical-hook__bp-v3__audit".
        var apiKeyDesc = "API Key for logical hook: " + blueprintVersionName.map(s -> s + ", ").orElse("") + hook.name + ", " + hookIdentifier;
        return createFakeAPIKeyAuthCtxFromIdentifiers(hookIdentifier, apiKeyLabel, apiKeyDesc);
    }

    /**
     * Swaps the hook's artifact into newEnrichedArtifact and gives it a workflow, inside an
     * enriched artifact context that is either opened here or reused if one is already attached,
     * and released by the try block.
     */
    private void setHookArtifactWithWorkflow(EnrichedArtifact existingEnrichedArtifact, EnrichedArtifact newEnrichedArtifact, Artifact hookArtifact) {
        try (var enrichedArtifactContext = EnrichedArtifactContext.attachNewContextOrKeepExistingOne()) {
            // Holds the step id from before this hook ran, which was set from the visible steps
            // before the first hook or left by the previous hook's result.
            var legacyStepId = newEnrichedArtifact.artifact.status.stepId;
            // If the hook modifies the stepId, the workflow is rebuilt from the new input step
            if (!Objects.equals(hookArtifact.status.stepId, legacyStepId)) {
                // The swap comes first here because the workflow is rebuilt from
                // newEnrichedArtifact, which must already carry the hook's new step id;
                // existingEnrichedArtifact is null in the CREATE phase.
                newEnrichedArtifact.artifact = hookArtifact;
                hookArtifact.workflow = artifactWorkflowService.getArtifactWorkflowFromInputStepId(existingEnrichedArtifact, newEnrichedArtifact);
            } else {
                // The dedicated function decides which step is the input step (or null)
                hookArtifact.workflow = artifactWorkflowService.prepareWorkflowForSaving(newEnrichedArtifact, hookArtifact, true);
                // The swap follows the workflow preparation above, which received the hook's
                // artifact explicitly while the enriched artifact still held the previous one.
                newEnrichedArtifact.artifact = hookArtifact;
            }
        }
    }

    /**
     * Unpacks a hooks result: its new artifact's id, if there is one, becomes the id to ignore,
     * and its collected ids seed the queue.
     */
    private void updateAffectedArtifacts(HooksExecutionResult hooksExecutionResult, String contextualArtifactId, @Nullable String authCtxIdentifier) {
        updateAffectedArtifacts(
                hooksExecutionResult.newEnrichedArtifact != null ? hooksExecutionResult.newEnrichedArtifact.artifact.id : null,
                hooksExecutionResult.artifactIdsToUpdate,
                contextualArtifactId,
                authCtxIdentifier);
    }

    /*** Utils ***/

    private List<LogicalHook> getHookList(BlueprintVersion blueprintVersion, HookPhase hookPhase) {
        // Keeps the hooks of the blueprint version whose phases include the given phase, in their
        // declared order; a hook that lists several phases runs in each of them.
        return blueprintVersion.logicalHookList.stream()
                .filter(hook -> hook.phases.contains(hookPhase))
                .collect(Collectors.toList());
    }

    /**
     * Queue which contain all the artifacts that needs to be updated due to an artifact saving
     **/
    private void updateAffectedArtifacts(@Nullable String artifactIdToIgnore, List<String> artifactIdsToUpdate, String contextualArtifactId, @Nullable String authCtxIdentifier) {
        // A null or empty list returns before anything is handed to TransactionUtils.
        if (CollectionUtils.isEmpty(artifactIdsToUpdate)) {
            return;
        }
        // All queue work sits in the callback given to TransactionUtils together with the
        // transaction manager; exceptions from the callback are rethrown below as one
        // RuntimeException carrying a user-facing message.
        TransactionUtils.executeAfterCommitWithinNewTransaction(transactionManager, () -> {
            // The queue is created for each run, so ids seen in one run have no effect on another.
            var toUpdate = new NeverForgettingQueue<String>();
            var stopwatch = Stopwatch.createStarted();
            try {
                // Artifacts that reference one another create a cycle, we want to avoid this cycle
                if (StringUtils.isNotBlank(artifactIdToIgnore)) {
                    // Adding the ignored id and polling it straight away leaves the queue empty,
                    // with that id having passed through it before the real seed ids are added.
                    toUpdate.add(artifactIdToIgnore);
                    toUpdate.poll();
                }

                toUpdate.addAll(artifactIdsToUpdate);

                logger.debug(() -> "Queue of artifactIdsToUpdate started as a result of python script execution triggered by artifact \"" + contextualArtifactId + "\": " + String.join(",", artifactIdsToUpdate));

                String artifactId;
                // Processes ids until the queue is empty; ids that hooks add during processing
                // join the same loop, so one save can cascade through several artifacts.
                while ((artifactId = toUpdate.poll()) != null) {
                    // A missing artifact is logged and skipped so the rest of the queue still
                    // runs; any other exception leaves the loop and aborts the remaining ids.
                    try {
                        // Each affected artifact is reloaded so its hooks run on the stored state,
                        // and the same object is passed as both new and existing, so the hooks see
                        // an update with no incoming change.
                        EnrichedArtifact affectedArtifact = artifactsDataService.getArtifact(artifactId);
                        HooksExecutionResult affectedArtifactHooksExecutionResult = applyHooks(
                                HookPhase.UPDATE,
                                getHookList(affectedArtifact.blueprintVersion, HookPhase.UPDATE),
                                affectedArtifact,
                                affectedArtifact,
                                authCtxIdentifier);

                        // The hook-modified artifact is written back before the ids it requested
                        // are queued.
                        artifactsDataService.storeArtifact(affectedArtifactHooksExecutionResult.newEnrichedArtifact, false);

                        // Only the ids the queue actually accepted are returned and logged; the
                        // debug message is skipped when none were added.
                        Set<String> addedArtifactIds = toUpdate.addAllAndReturnAdded(affectedArtifactHooksExecutionResult.artifactIdsToUpdate);
                        if (CollectionUtils.isNotEmpty(addedArtifactIds))
                            logger.debug("IDs added to the queue of artifactIdsToUpdate as a result of logical hooks execution of phase \"" + HookPhase.UPDATE + "\" in artifact \"" + artifactId + "\": " + String.join(",", addedArtifactIds));
                    } catch (NotFoundException e) {
                        // this artifact was deleted, ignore the artifact update as a result of new artifact saving
                        logger.info("Artifact " + artifactId + " was not found while trying to apply hooks for artifact " + artifactIdToIgnore + ".This can happen if " + artifactId + " was deleted while those hooks were being applied.");
                    }
                }
            } catch (Exception e) {
                // The wrapped message names the triggering artifact id and tells the user that the
                // primary action already succeeded.
                throw new RuntimeException("Your action has been successfully executed, however there was a problem while running dependent hooks. It is possible that some dependent items were not correctly updated. Reload the page to have the latest changes. If the problem persists, please write down the artifact id (" + contextualArtifactId + ")  and contact your administrator.", e);
            } finally {
                // The duration is logged in finally, so it is reported for failed runs too.
                logger.debug("Queue of artifactIdsToUpdate logical hooks execution lasted " + stopwatch.elapsed().toMillis() + " ms as a result of logical hook execution of \"" + contextualArtifactId + "\"");
            }
        });

    }

    /*** Ticket utils ***/

    private APITicketService.Ticket createFakeAPIKeyAuthCtxFromIdentifiers(String apiKeyId, String apiKeyLabel, String apiKeyDescription) throws IOException {
        // Builds an API key object whose id, creator and ticket id are all the given identifier
        // (for example action__a7), stamped with the current time in milliseconds.
        var publicAPIAPIKey = new LegacyGlobalScopePublicAPIKey();
        publicAPIAPIKey.id = apiKeyId;
        publicAPIAPIKey.label = apiKeyLabel;
        publicAPIAPIKey.description = apiKeyDescription;
        publicAPIAPIKey.createdBy = apiKeyId;
        publicAPIAPIKey.createdOn = System.currentTimeMillis();
        publicAPIAPIKey.getGlobalPermissions().setGovernArchitect(true); // grants the script API key the govern architect permission

        // The ticket secret given to scripts thus stands for this key's permissions, while the
        // caller's identity is sent separately as authCtxIdentifier in each request.
        GHAuthCtx publicAPIAuthCtx = GHAuthCtx.forAPIKey(publicAPIAPIKey);
        return apiTicketService.createTicket(publicAPIAuthCtx, apiKeyId, this)
                .withRefreshableAuthCtx(false); // this means that in case of ticket error, we will not refresh ticket by recreating the API Key
    }

    /*** Utilities for script execution ***/

    private <REQ extends PythonExecutionRequest, RESP extends PythonExecutionResponse> RESP applyPythonScript(
            ExceptionUtils.ThrowingSupplier<APITicketService.Ticket, IOException> ticketSupplier,
            Function<String, Supplier<REQ>> requestSupplierTicketFunction,
            Class<RESP> responseClass) throws IOException {
        // The ticket starts as null so that the finally block expires it only if creation
        // succeeded; a failure during creation propagates with nothing to expire.
        APITicketService.Ticket ticket = null;
        try {
            // Create the ticket
            ticket = ticketSupplier.get();

            // Create the request supplier for Python execution from the ticket's secret
            var requestSupplier = requestSupplierTicketFunction.apply(ticket.getSecret());

            // Get a process and run the request in it
            return pythonExecutionKernelPool.executePythonScript(requestSupplier, responseClass);
        } finally {
            // Expire the ticket
            if (ticket != null) {
                // Expiry runs after a success, after an exception from the pool and after a
                // failure while building the request, so no ticket outlives its script run.
                apiTicketService.expireTicket(ticket);
            }
        }
    }

    /**
     * Same ticket lifecycle as applyPythonScript, except that one ticket covers a whole series:
     * the secret is turned into a throwing supplier of requests, which is handed to the pool's
     * sequential execution together with postResponseConsumer for each request and response pair
     * and the logging object as given.
     */
    private <REQ extends PythonExecutionRequest, RESP extends PythonExecutionResponse> RESP applyPythonScriptsSequentially(
            ExceptionUtils.ThrowingSupplier<APITicketService.Ticket, IOException> ticketSupplier,
            Class<REQ> requestClass,
            Function<String, ExceptionUtils.ThrowingSupplier<REQ, IOException>> requestsSupplierTicketFunction,
            Class<RESP> responseClass,
            ExceptionUtils.ThrowingConsumer<IPythonExecutionKernelPool.RequestResponseData<REQ, RESP>, IOException> postResponseConsumer,
            Object executionLoggingObject) throws IOException {
        APITicketService.Ticket ticket = null;
        try {
            // Create the ticket
            ticket = ticketSupplier.get();

            // Create the request supplier for Python execution from the ticket's secret
            var requestSupplier = requestsSupplierTicketFunction.apply(ticket.getSecret());

            // Get a process and run the request in it
            return pythonExecutionKernelPool.executePythonScriptsSequentially(requestClass, requestSupplier, responseClass, postResponseConsumer, executionLoggingObject);
        } finally {
            // Expire the ticket
            if (ticket != null) {
                // The single ticket is expired only after the whole series ends, so every request
                // in the series shares the same secret.
                apiTicketService.expireTicket(ticket);
            }
        }
    }
}
