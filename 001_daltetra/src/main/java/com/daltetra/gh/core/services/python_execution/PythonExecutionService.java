/*
 * Runs blueprint logical hooks and migration paths as Python scripts in one shared kernel, and
 * carries hook side effects over to other artifacts. For a phase, the public methods pick the
 * matching hooks, and applyHooks sends each hook in turn through applyHook. applyHook takes a
 * service-wide lock, issues a short-lived API ticket, sends the request to the kernel and then
 * expires the ticket. Each hook's returned artifact replaces the working one once its id and
 * blueprint version id are restored and it is revalidated. The ids that hooks name go to
 * updateAffectedArtifacts, which reruns update hooks on those artifacts in a deferred pass and
 * queues further ids as they appear.
 */
package com.daltetra.gh.core.services.python_execution;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.security.tickets.APITicketService;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.gh.core.kernel.GHPythonKernel;
import com.daltetra.gh.core.models.artifacts.Artifact;
import com.daltetra.gh.core.models.blueprints.BlueprintVersion;
import com.daltetra.gh.core.models.blueprints.HookPhase;
import com.daltetra.gh.core.models.blueprints.LogicalHook;
import com.daltetra.gh.core.models.enriched.EnrichedArtifact;
import com.daltetra.gh.core.models.enriched.EnrichedBlueprintVersion;
import com.daltetra.gh.core.models.migration_paths.BlueprintVersionMigrationPath;
import com.daltetra.gh.core.services.artifacts.IArtifactsDataService;
import com.daltetra.gh.core.services.python_execution.logical_hooks.HooksExecutionResult;
import com.daltetra.gh.core.services.python_execution.logical_hooks.LogicalHookException;
import com.daltetra.gh.core.services.python_execution.logical_hooks.LogicalHookResponse;
import com.daltetra.gh.core.services.python_execution.migration_paths.MigrationPathException;
import com.daltetra.gh.core.services.python_execution.migration_paths.MigrationPathResponse;
import com.daltetra.gh.core.services.utils.TransactionUtils;
import com.daltetra.gh.core.services.validation.IArtifactValidationService;
import com.daltetra.gh.core.services.validation.errors.ValidationException;
import com.daltetra.gh.security.GHAuthCtx;
import com.daltetra.gh.security.model.GlobalScopePublicAPIKey;
import com.daltetra.gh.util.NeverForgettingQueue;
import com.google.common.collect.Lists;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Queue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.annotation.Nullable;
import javax.annotation.PostConstruct;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;

@Service
public class PythonExecutionService implements IPythonExecutionService {

    private static final DKULogger logger = DKULogger.getLogger("gh.services.logical-hook");

    @Autowired
    private APITicketService apiTicketService;

    @Autowired
    private IArtifactValidationService artifactValidationService;

    @Autowired
    private IArtifactsDataService artifactsDataService;

    @Autowired
    private PlatformTransactionManager transactionManager;

    /**
     * Shared by all executions and replaced by startKernel whenever it is missing or finished, so
     * it should only be used after startKernel has run.
     */
    private GHPythonKernel _kernel;

    /**
     * An exception thrown here propagates out of bean initialisation and fails creation of the
     * service.
     */
    @PostConstruct
    void init() throws Exception {
        startKernel();
    }

    /**
     * Synchronized, so concurrent callers cannot each see a finished kernel and each create a new
     * one. A live kernel is left alone, which is why applyHook can call this before every
     * execution. The callback handed to the kernel runs startKernel again on a new thread and only
     * logs a failure, because that thread has no caller to receive the exception.
     */
    private synchronized void startKernel() throws Exception {
        if (_kernel == null || _kernel.isFinished()) {
            _kernel = new GHPythonKernel("Govern-Kernel", () -> new Thread(() -> {
                try {
                    startKernel();
                } catch (Exception e) {
                    logger.error("Unexpected error (python kernel cannot start). Ask your administrator to investigate.", e);
                }
            }).start());
            _kernel.start();
        }
    }

    /**
     * Serialises every script execution of this service, so at most one request is in the kernel
     * at a time. It is separate from the monitor used by startKernel.
     */
    private final Lock lock = new ReentrantLock();

    private <REQ extends PythonExecutionRequest, RESP extends PythonExecutionResponse> RESP applyHook(
            ExceptionUtils.ThrowingSupplier<APITicketService.Ticket, IOException> ticketSupplier,
            Supplier<REQ> requestSupplier, Class<RESP> clazz) throws IOException {

        try {

            // Wait for the lock in milliseconds, 30000 unless the parameter is set; past this wait
            // the action fails with an IOException instead of blocking.
            long timeoutMs = DKUApp.getParams().getLongParam("dku.govern.python-execution.lock-timeout", 30 * 1000L);
            if (!lock.tryLock(timeoutMs, TimeUnit.MILLISECONDS)) {
                throw new IOException("Cannot perform the action: unable to start the script (acquiring python execution lock was too long: " + timeoutMs + "ms). Ask your administrator to investigate.");
            }
            try {

                // The ticket is created only once the lock is held, so it covers just this
                // execution. If the supplier throws, the outer finally still releases the lock.
                APITicketService.Ticket ticket = ticketSupplier.get();
                REQ req = requestSupplier.get();

                req.ticketSecret = ticket.getSecret();
                // The kernel receives only the ticket secret, not the ticket itself.
                req.timeout = DKUApp.getParams().getLongParam("dku.govern.python-execution.execution-timeout", 60 * 1000L);
                try {
                    // Brings the kernel back if it ended since the last call. A start failure is
                    // rethrown as an IOException, so callers deal with a single exception type.
                    startKernel();
                } catch (Exception e) {
                    throw new IOException("Unexpected error (python kernel cannot start). Ask your administrator to investigate.", e);
                }


                try {
                    return _kernel.execute(req, clazz);
                } finally {
                    // Expired even if execute throws.
                    apiTicketService.expireTicket(ticket);
                }
            } finally {
                lock.unlock();
            }

        } catch (InterruptedException e) {
            // tryLock clears the interrupt flag when it throws, so the flag is set again before
            // the failure is reported.
            Thread.currentThread().interrupt();
            throw new IOException("Unexpected error (python execution lock acquiring was interrupted). Ask your administrator to investigate.", e);
        }
    }

    /**
     * Wraps one logical hook call. Both suppliers run inside the generic applyHook after the lock
     * is taken, so the ticket and the request are built only for a call that will actually run.
     * The new artifact is null on delete and the existing one is null on create.
     */
    private LogicalHookResponse applyHook(HookPhase hookPhase, LogicalHook hook,
                                          @Nullable EnrichedArtifact newEnrichedArtifact,
                                          @Nullable EnrichedArtifact existingEnrichedArtifact) throws IOException {
        return applyHook(() -> createTicketForLogicalHook(hook, newEnrichedArtifact, existingEnrichedArtifact), () -> {
            PythonExecutionRequest.LogicalHookRequest req = new PythonExecutionRequest.LogicalHookRequest();

            req.hookPhase = hookPhase;
            req.hook = hook;
            req.existingEnrichedArtifact = existingEnrichedArtifact;
            req.newEnrichedArtifact = newEnrichedArtifact;

            return req;
        }, LogicalHookResponse.class);
    }

    /**
     * Same pattern for a migration path; the response class is passed to the kernel's execute
     * together with the request.
     */
    private MigrationPathResponse applyMigration(
            BlueprintVersionMigrationPath migrationPath,
            EnrichedArtifact artifactToMigrate, EnrichedBlueprintVersion targetEnrichedBlueprintVersion) throws IOException {
        return applyHook(() -> createTicketForMigration(migrationPath), () -> {
            PythonExecutionRequest.MigrationPathRequest req = new PythonExecutionRequest.MigrationPathRequest();

            req.migrationPath = migrationPath;
            req.sourceEnrichedArtifact = artifactToMigrate;
            req.targetEnrichedBlueprintVersion = targetEnrichedBlueprintVersion;

            return req;
        }, MigrationPathResponse.class);
    }


    /**
     * Builds the identity that the hook script runs under. The existing artifact is preferred and
     * the new one is the fallback; with neither, the blueprint parts are left out. Example:
     * blueprint id bp, version id v2 and hook h give logical-hook__bp-v2__h. Blueprint name
     * Project with version name Draft gives the description prefix "Project (Draft)", while a
     * blank version name gives just "Project".
     */
    private APITicketService.Ticket createTicketForLogicalHook(LogicalHook hook,
                                              @Nullable EnrichedArtifact newEnrichedArtifact,
                                              @Nullable EnrichedArtifact existingEnrichedArtifact) throws IOException {
        Optional<EnrichedArtifact> anyEnrichedArtifact = Optional.ofNullable(Optional.ofNullable(existingEnrichedArtifact).orElse(newEnrichedArtifact));
        Optional<String> blueprintVersionName = anyEnrichedArtifact.map(ea -> ea.blueprint.name + (StringUtils.isNotBlank(ea.blueprintVersion.name) ? " (" + ea.blueprintVersion.name + ")" : ""));
        Optional<String> blueprintVersionId = anyEnrichedArtifact.map(ea -> ea.blueprintVersion.id.blueprintId + "-" + ea.blueprintVersion.id.versionId);

        String hookIdentifier = "logical-hook__" + blueprintVersionId.map(s -> s + "__").orElse("") + hook.name;
        String apiKeyLabel = "API Key for logical hook: " + hook.name;
        String apiKeyDesc = "API Key for logical hook: " + blueprintVersionName.map(s -> s + ", ").orElse("") + hook.name + ", " + hookIdentifier;

        return createFakeAPIKeyAuthCtxFromIdentifiers(hookIdentifier, apiKeyLabel, apiKeyDesc);
    }

    /**
     * Example: migration id m1 gives the identifier migration-path__m1, which becomes both the key
     * id and its creator.
     */
    private APITicketService.Ticket createTicketForMigration(BlueprintVersionMigrationPath migration) throws IOException {
        String migrationIdentifier = "migration-path__" + migration.id;

        String apiKeyLabel = "API Key for migration path: " + migration.id;
        String apiKeyDesc = "API Key for migration migration: " + migration.name + ", " + migrationIdentifier;

        return createFakeAPIKeyAuthCtxFromIdentifiers(migrationIdentifier, apiKeyLabel, apiKeyDesc);
    }

    /**
     * Builds a GlobalScopePublicAPIKey object whose id is also its creator, grants it the
     * Govern-management permission, and issues a ticket for it with a non-refreshable auth
     * context. applyHook passes this ticket's secret to the script and expires the ticket after
     * the call.
     */
    private APITicketService.Ticket createFakeAPIKeyAuthCtxFromIdentifiers(String apiKeyId, String apiKeyLabel, String apiKeyDescription) throws IOException {
        GlobalScopePublicAPIKey publicAPIAPIKey = new GlobalScopePublicAPIKey();
        publicAPIAPIKey.id = apiKeyId;
        publicAPIAPIKey.label = apiKeyLabel;
        publicAPIAPIKey.description = apiKeyDescription;
        publicAPIAPIKey.createdBy = apiKeyId;
        publicAPIAPIKey.createdOn = System.currentTimeMillis();
        publicAPIAPIKey.globalPermissions.setMayManageGovern(true);

        GHAuthCtx publicAPIAuthCtx = GHAuthCtx.forAPIKey(publicAPIAPIKey);
        return apiTicketService.createTicket(publicAPIAuthCtx, apiKeyId, this).withRefreshableAuthCtx(false);
    }

    /**
     * Runs the hooks one after another in list order and threads the artifact through them. Each
     * hook's returned artifact replaces newEnrichedArtifact.artifact in place, so the next hook
     * and the caller both see it. Any failure stops the loop, and changes made by earlier hooks
     * stay on the object. An empty list still validates the new artifact and returns it with no
     * ids to update.
     */
    private HooksExecutionResult applyHooks(HookPhase hookPhase, List<LogicalHook> hooksToApply,
                                            @Nullable EnrichedArtifact newEnrichedArtifact,
                                            @Nullable EnrichedArtifact existingEnrichedArtifact) throws IOException {
        List<String> artifactIdsToUpdate = new ArrayList<>();

        // On delete there is no new artifact, so this validation and the artifact handling below
        // are skipped. A ValidationException thrown here happens before any hook runs.
        if (hookPhase != HookPhase.DELETE) {
            artifactValidationService.validateArtifact(newEnrichedArtifact);
        }

        for (LogicalHook hook : hooksToApply) {
            LogicalHookResponse resp = applyHook(hookPhase, hook, newEnrichedArtifact, existingEnrichedArtifact);

            // A missing status counts as a failure. Errors point at the existing artifact when
            // there is one, and otherwise at the new one.
            if (resp.status == null) {
                throw new LogicalHookException("Unexpected error (python kernel did not return any statuses). Ask your administrator to investigate.",
                        hook.name,
                        existingEnrichedArtifact != null ? existingEnrichedArtifact : newEnrichedArtifact,
                        Map.of());
            } else if (resp.status == PythonExecutionStatus.ERROR) {
                throw new LogicalHookException(resp.message, hook.name,
                        existingEnrichedArtifact != null ? existingEnrichedArtifact : newEnrichedArtifact,
                        resp.fieldMessages);
            }

            if (hookPhase != HookPhase.DELETE) {
                // A null artifact erases nothing: the warning is logged and the current artifact
                // is kept for the next hook.
                if (resp.artifact == null) {
                    logger.warn("The following logical hook removed the artifact value: " + newEnrichedArtifact.artifact.blueprintVersionId.toString() + ", " + hook.name);
                } else {
                    try {
                        Artifact artifact = JSON.parse(resp.artifact, Artifact.class);

                        // A hook cannot move the artifact. A changed id or blueprint version id is
                        // logged and put back before the result is accepted.
                        if (!Objects.equals(artifact.id, newEnrichedArtifact.artifact.id)) {
                            logger.warn("The following logical hook replaced the artifact ID: " + newEnrichedArtifact.artifact.blueprintVersionId.toString() + ", " + hook.name);
                            artifact.id = newEnrichedArtifact.artifact.id;
                        }

                        if (!Objects.equals(artifact.blueprintVersionId, newEnrichedArtifact.artifact.blueprintVersionId)) {
                            logger.warn("The following logical hook replaced the artifact blueprintVersion ID: " + newEnrichedArtifact.artifact.blueprintVersionId.toString() + ", " + hook.name);
                            artifact.blueprintVersionId = newEnrichedArtifact.artifact.blueprintVersionId;
                        }

                        newEnrichedArtifact.artifact = artifact;
                    } catch (JsonSyntaxException e) {
                        // Malformed JSON is only logged; the previous artifact is kept and is
                        // still revalidated below.
                        logger.warn("The following logical hook returned an invalid artifact value: " + newEnrichedArtifact.artifact.blueprintVersionId.toString() + ", " + hook.name + ", " + resp.artifact, e);
                    }
                }

                try {
                    // Validates whatever artifact is now current, so a hook that returns data
                    // breaking the blueprint's rules aborts the whole chain with a
                    // LogicalHookException.
                    artifactValidationService.validateArtifact(newEnrichedArtifact);
                } catch (ValidationException e) {
                    throw new LogicalHookException("The item returned by the logical hook is invalid",
                            hook.name, existingEnrichedArtifact != null ? existingEnrichedArtifact : newEnrichedArtifact, e);
                }

            }

            // Ids are collected for delete hooks too, appended as each hook returns them,
            // duplicates included; they drive the propagation pass after the phase.
            artifactIdsToUpdate.addAll(resp.artifactIdsToUpdate);
        }

        return HooksExecutionResult.build(newEnrichedArtifact, artifactIdsToUpdate);
    }

    @Override
    public HooksExecutionResult applyLogicalHooksForCreation(EnrichedArtifact newEnrichedArtifact) throws IOException {
        // Hooks come from the new artifact's blueprint version. Once all of them succeed,
        // dependent artifacts are scheduled for update, and the created artifact itself is passed
        // as the id to ignore.
        HooksExecutionResult hooksExecutionResult =
                applyHooks(HookPhase.CREATE, getHookList(newEnrichedArtifact.blueprintVersion, HookPhase.CREATE),
                        newEnrichedArtifact, null);

        updateAffectedArtifacts(hooksExecutionResult, newEnrichedArtifact.artifact.id);

        return hooksExecutionResult;
    }

    @Override
    public HooksExecutionResult applyLogicalHooksForUpdate(EnrichedArtifact newEnrichedArtifact,
                                                           EnrichedArtifact existingEnrichedArtifact) throws IOException {
        // Hooks come from the existing artifact's blueprint version, so a different version in the
        // new artifact does not change which hooks run.
        HooksExecutionResult hooksExecutionResult =
                applyHooks(HookPhase.UPDATE, getHookList(existingEnrichedArtifact.blueprintVersion, HookPhase.UPDATE),
                        newEnrichedArtifact, existingEnrichedArtifact);

        updateAffectedArtifacts(hooksExecutionResult, newEnrichedArtifact.artifact.id);

        return hooksExecutionResult;
    }

    @Override
    public HooksExecutionResult applyLogicalHooksForDeletion(EnrichedArtifact existingEnrichedArtifact) throws IOException {
        // No new artifact is passed, so the hooks see only the artifact being deleted, and any
        // artifact they return is ignored.
        HooksExecutionResult hooksExecutionResult =
                applyHooks(HookPhase.DELETE, getHookList(existingEnrichedArtifact.blueprintVersion, HookPhase.DELETE),
                        null, existingEnrichedArtifact);

        updateAffectedArtifacts(hooksExecutionResult, existingEnrichedArtifact.artifact.id);

        return hooksExecutionResult;
    }

    /**
     * Runs a single migration path script and returns the migrated artifact without storing it.
     */
    @Override
    public Artifact applyBlueprintVersionMigrationPath(EnrichedArtifact enrichedArtifactToMigrate, BlueprintVersionMigrationPath migration, EnrichedBlueprintVersion enrichedTargetBlueprintVersion) throws IOException {
        MigrationPathResponse resp = applyMigration(migration, enrichedArtifactToMigrate, enrichedTargetBlueprintVersion);

        if (resp.status == PythonExecutionStatus.ERROR) {
            throw new MigrationPathException(resp.message, migration.id);
        } else if (resp.migratedArtifact == null) {
            throw new MigrationPathException("The migration path did not return any artifact value", migration.id);
        } else {
            Artifact artifact;
            try {
                artifact = JSON.parse(resp.migratedArtifact, Artifact.class);

                if (!Objects.equals(artifact.id, enrichedArtifactToMigrate.artifact.id)) {
                    logger.warn("The following migration path replaced the artifact ID: " + migration.id);
                    artifact.id = enrichedArtifactToMigrate.artifact.id;
                }

                // The id is restored as for hooks, but the blueprint version id is always set to
                // the path's target, whatever the script returned.
                artifact.blueprintVersionId = migration.blueprintVersionIdTo;
            } catch (JsonSyntaxException e) {
                throw new MigrationPathException("The following migration returned an invalid artifact value" + resp.migratedArtifact, migration.id, e);
            }

            // After the action, the artifact being migrated is itself run through its update hooks
            // again; no id is ignored in this case.
            updateAffectedArtifacts(null, Lists.newArrayList(enrichedArtifactToMigrate.artifact.id), enrichedArtifactToMigrate.artifact.id);

            return artifact;
        }
    }

    /**
     * Deferred propagation pass, handed to TransactionUtils together with the transaction manager.
     * The loop reloads each queued artifact, runs its update hooks, stores the result and queues
     * the ids those hooks name, so chains of dependent hooks are followed. Because
     * applyLogicalHooksForUpdate calls back into this method, each processed artifact also
     * schedules a pass of its own.
     */
    private void updateAffectedArtifacts(@Nullable String artifactIdToIgnore, List<String> artifactIdsToUpdate, String contextualArtifactId) {
        TransactionUtils.executeAfterCommitWithinNewTransaction(transactionManager, () -> {
            // Recursive update: also covers artifacts triggered indirectly (ie, hooks that trigger other hooks)
            Queue<String> toUpdate = new NeverForgettingQueue<>();

            try {
                // A null or blank id means there is nothing to ignore, as for migrations and for
                // results without a new artifact. The add-then-poll leaves the queue empty before
                // the real ids go in.
                if (StringUtils.isNotBlank(artifactIdToIgnore)) {
                    toUpdate.add(artifactIdToIgnore);
                    toUpdate.poll(); // avoid infinite loops
                }

                toUpdate.addAll(artifactIdsToUpdate);

                String artifactId;
                while ((artifactId = toUpdate.poll()) != null) {
                    try {
                        // A NotFoundException skips only that id; any other exception ends the
                        // whole pass.
                        EnrichedArtifact affectedArtifact = artifactsDataService.getArtifact(artifactId);

                        // The same object is passed as both new and existing, so a hook that
                        // modifies the artifact changes both views.
                        HooksExecutionResult affectedArtifactHooksExecutionResult = applyLogicalHooksForUpdate(affectedArtifact, affectedArtifact);
                        artifactsDataService.storeArtifact(affectedArtifactHooksExecutionResult.newEnrichedArtifact, false);

                        toUpdate.addAll(affectedArtifactHooksExecutionResult.artifactIdsToUpdate);
                    } catch (NotFoundException e) {
                        // The artifact has been deleted while those hooks were being applied.
                        // So all hooks that depend on this one (which is deleted) have no reasons to be applied.
                        // Silently skipping the item works well.
                        logger.info("Artifact " + artifactId + " was not found while trying to apply hooks for artifact " + artifactIdToIgnore + "." +
                                "This can happen if " + artifactId + " was deleted while those hooks were being applied.");
                    }
                }
            } catch (Exception e) {
                // Carries contextualArtifactId so that a failed pass can be traced back to the
                // action that started it.
                throw new RuntimeException("Your action has been successfully executed, however there was a problem while running dependent hooks." +
                        " It is possible that some dependent items were not correctly updated. Reload the page to have the latest changes." +
                        " If the problem persists, please write down the artifact id (" + contextualArtifactId + ")  and contact your administrator.", e);
            }
        });
    }

    /**
     * Uses the result's artifact id as the one to ignore, or null when the result has no new
     * artifact, as after deletion hooks.
     */
    private void updateAffectedArtifacts(HooksExecutionResult hooksExecutionResult, String contextualArtifactId) {
        updateAffectedArtifacts(hooksExecutionResult.newEnrichedArtifact != null ? hooksExecutionResult.newEnrichedArtifact.artifact.id : null,
                hooksExecutionResult.artifactIdsToUpdate, contextualArtifactId);
    }

    /**
     * Keeps the blueprint version's hook order, which is the order applyHooks runs them in; a hook
     * that lists several phases is picked for each of those phases.
     */
    private List<LogicalHook> getHookList(BlueprintVersion blueprintVersion, HookPhase hookPhase) {
        return blueprintVersion.logicalHookList.stream()
                .filter(hook -> hook.phases.contains(hookPhase))
                .collect(Collectors.toList());
    }

}
