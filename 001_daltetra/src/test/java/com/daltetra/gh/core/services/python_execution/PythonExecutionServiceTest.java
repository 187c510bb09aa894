package com.daltetra.gh.core.services.python_execution;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.kernel.KernelPool;
import com.daltetra.dip.security.tickets.APITicketService;
import com.daltetra.dip.security.tickets.BackendAPITicketService;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.utils.JSON;
import com.daltetra.gh.core.models.actions.InstanceAction;
import com.daltetra.gh.core.models.artifacts.Artifact;
import com.daltetra.gh.core.models.blueprints.Action;
import com.daltetra.gh.core.models.enriched.EnrichedArtifact;
import com.daltetra.gh.core.models.enriched.EnrichedBlueprintVersion;
import com.daltetra.gh.core.models.governance.AutoGovernanceEffectiveAction;
import com.daltetra.gh.core.models.governance.AutoGovernanceScriptOutput;
import com.daltetra.gh.core.models.migration_paths.BlueprintVersionMigrationPath;
import com.daltetra.gh.core.services.artifacts.IArtifactPatchupService;
import com.daltetra.gh.core.services.artifacts.IArtifactWorkflowService;
import com.daltetra.gh.core.services.artifacts.IArtifactsDataService;
import com.daltetra.gh.core.services.python_execution.artifact_action.ArtifactActionScriptException;
import com.daltetra.gh.core.services.python_execution.logical_hooks.HooksExecutionResult;
import com.daltetra.gh.core.services.python_execution.logical_hooks.LogicalHookException;
import com.daltetra.gh.core.services.python_execution_factory.PythonExecutionServiceConfigFactory;
import com.daltetra.gh.core.services.validation.IArtifactValidationService;
import com.daltetra.gh.core.storage.configuration.IGovernConfigurationDAO;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.SimpleTransactionStatus;

/**
 * Each kind of script request run through the Python execution service, wired by Spring as the
 * server wires it (kernel pool + config factory), against a real Python kernel. The services that
 * read or check artifacts in the database are replaced by doubles; the public API the scripts call
 * back is a small HTTP server that resolves the ticket through the real ticket service.
 */
class PythonExecutionServiceTest {
    /**
     * Static so that the static start() can use it. One folder serves every test, so the kernels,
     * the script logs and the timeout test's marker file all share it.
     */
    @TempDir
    static Path dipHome;

    private static HttpServer publicApi;
    private static AnnotationConfigApplicationContext ctx;
    private static IPythonExecutionService service;
    private static APITicketService tickets;
    /** Artifact ids the service asked to re-hook after a save. */
    private static final List<String> dependentLookups = new CopyOnWriteArrayList<>();
    /** What the public API saw of each script call: the ticket's name, or "invalid". */
    private static final List<String> apiCalls = new CopyOnWriteArrayList<>();

    /** Points the platform's data folder (and so dip.properties) at this test's DIP_HOME. */
    private static class TestHome extends DKUApp {
        static void use(Path home) {
            setBaseFolder(home.toString(), null);
        }
    }

    @BeforeAll
    static void start() throws Exception {
        // The 2000 ms action timeout is what scriptOverTheTimeLimitIsStopped relies on. Its script
        // sleeps 6 s, and the test wants the answer in under 5 s.
        Files.writeString(dipHome.resolve("dip.properties"), "dku.govern.python-execution.action.executionTimeoutMs=2000\n");
        TestHome.use(dipHome);
        // What bin/governserver gives the server through its environment; DKUPYTHONBIN is a path
        String python = System.getenv("DKUPYTHONBIN");
        // Without DKUPYTHONBIN, the first executable python3 on PATH is used. As a last resort the
        // bare name "python3" is left for the process launch to look up.
        if (python == null || python.isEmpty()) {
            python = Stream.of(System.getenv("PATH").split(File.pathSeparator)).map(dir -> new File(dir, "python3"))
                    .filter(File::canExecute).map(File::getPath).findFirst().orElse("python3");
        }
        // A running JVM cannot change its own environment, so these values are given as system
        // properties. stop() clears them again.
        System.setProperty("DKUPYTHONBIN", python);
        // A relative path resolves against the working directory, so the tests must run from the
        // folder that holds 001_daltetra.
        System.setProperty("PYTHONPATH", new File("001_daltetra/src/main/python").getAbsolutePath());

        // Port 0 lets the system pick a free port, and binding to loopback keeps this API local.
        // The chosen port is read back once the server has started.
        publicApi = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        publicApi.createContext("/dip/publicapi/whoami", exchange -> {
            APITicketService.Ticket ticket = tickets.getTicketBySecret(exchange.getRequestHeaders().getFirst("x-dku-apiticket"));
            // Every call is recorded, with "invalid" for a secret that resolves to no ticket. This
            // lets the instance action test require exactly one call, made with the action's own
            // ticket.
            apiCalls.add(ticket == null ? "invalid" : ticket.name);
            byte[] body = ("{\"ticketName\": " + (ticket == null ? "null" : "\"" + ticket.name + "\"") + "}").getBytes(StandardCharsets.UTF_8);
            // An unknown secret gets 401 and a null ticketName. The body length is known up front,
            // so the response is sent with a fixed length.
            exchange.sendResponseHeaders(ticket == null ? 401 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        publicApi.start();
        // Scripts reach the public API on this port, so it must be set before any script runs.
        System.setProperty("DKU_GOVERNSERVER_PORT", String.valueOf(publicApi.getAddress().getPort()));

        ctx = new AnnotationConfigApplicationContext();
        ctx.register(PythonExecutionKernelPool.class, PythonExecutionServiceConfigFactory.class, BackendAPITicketService.class);
        ctx.registerBean(IGovernConfigurationDAO.class, () -> fake(IGovernConfigurationDAO.class, Map.of()));
        ctx.registerBean(IArtifactValidationService.class, () -> fake(IArtifactValidationService.class, Map.of()));
        ctx.registerBean(IArtifactPatchupService.class, () -> fake(IArtifactPatchupService.class, Map.of()));
        ctx.registerBean(IArtifactWorkflowService.class, () -> fake(IArtifactWorkflowService.class, Map.of()));
        // Records each id looked up, then answers as if it did not exist. A dependent named by a
        // hook is therefore looked up, but nothing more is run for it.
        ctx.registerBean(IArtifactsDataService.class, () -> fake(IArtifactsDataService.class, Map.of("getArtifact", args -> {
            dependentLookups.add((String) args[0]);
            throw new NotFoundException("no artifact " + args[0]);
        })));
        // Only getTransaction needs an answer. Commit and rollback fall to the default branch of
        // fake and do nothing.
        ctx.registerBean(PlatformTransactionManager.class, () -> fake(PlatformTransactionManager.class,
                Map.of("getTransaction", args -> new SimpleTransactionStatus())));
        ctx.refresh();
        service = ctx.getBean(IPythonExecutionService.class);
        tickets = ctx.getBean(APITicketService.class);
    }

    @AfterAll
    static void stop() {
        // ctx is null if start() failed before creating it. Kernels are killed before the context
        // closes, so their Python processes do not outlive the run.
        if (ctx != null) {
            ctx.getBean(IPythonExecutionKernelPool.class).killAllKernels(KernelPool.DeathReason.MANUAL);
            ctx.close();
        }
        if (publicApi != null) {
            publicApi.stop(0);
        }
        // Cleared so that later test classes in the same JVM do not inherit this run's Python,
        // path or port.
        Stream.of("DKUPYTHONBIN", "PYTHONPATH", "DKU_GOVERNSERVER_PORT").forEach(System::clearProperty);
    }

    @Test
    void logicalHookEditsTheArtifactNamesDependentsAndLogs() throws Exception {
        assertTrue(service instanceof PythonExecutionService, "the server's config factory picks the kernel-based service");
        EnrichedArtifact item = item("""
                from govern.core.logical_hook_handler import get_logical_hook_handler
                h = get_logical_hook_handler()
                a = h.enrichedArtifact.artifact
                assert h.hookPhase == "CREATE" and h.existingEnrichedArtifact is None
                a.fields["total"] = a.fields["a"] + a.fields["b"]
                a.fields["template"] = h.enrichedArtifact.blueprintVersion.name
                h.artifactIdsToUpdate.append("ar.parent")
                print("hook computed total of", a.id)
                """);

        HooksExecutionResult result = service.applyLogicalHooksForCreation(item, "alice");

        Artifact saved = result.newEnrichedArtifact.artifact;
        // Field a=2 plus field b=3 from item(). The sum comes back as the Double 5.0.
        assertEquals(5.0, saved.fields.get("total"));
        assertEquals("Version 1", saved.fields.get("template"));
        assertEquals("ar.1", saved.id);
        assertEquals(List.of("ar.parent"), result.artifactIdsToUpdate);
        assertTrue(dependentLookups.contains("ar.parent"), "the dependent artifact is looked up to run its UPDATE hooks");
        // The script's output is in the script log that the server's log pages read
        Path log = dipHome.resolve("run/python-scripts/logical-hooks/bp.test__v1__compute.log");
        // The log file is named from the blueprint id, the version id and the hook name joined by
        // "__". For item() that is bp.test__v1__compute.log.
        assertTrue(Files.readString(log).contains("hook computed total of ar.1"), Files.readString(log));
    }

    @Test
    void failingHookReportsItsMessageAndFieldMessagesAndTheKernelLivesOn() throws Exception {
        // The script uses the predefined name handler without importing a getter. The field
        // message is set before the raise, and the test wants it in the exception too.
        EnrichedArtifact item = item("""
                h = handler
                h.fieldMessages["a"] = "must be above 10"
                if h.enrichedArtifact.artifact.fields["a"] < 10:
                    raise ValueError("a is too small")
                """);
        // Ids of the live logical-hook kernels before the run. An equal set afterwards means the
        // same kernel was kept, not killed and replaced.
        Set<String> kernelsBefore = kernels("LOGICAL_HOOK");

        LogicalHookException e = assertThrows(LogicalHookException.class, () -> service.applyLogicalHooksForCreation(item, "alice"));

        assertTrue(e.getMessage().contains("ValueError: a is too small (script line 4)"), e.getMessage());
        assertTrue(e.getMessage().contains("a: must be above 10"), e.getMessage());
        assertEquals(kernelsBefore, kernels("LOGICAL_HOOK"), "a script error is an answer, the kernel is kept");
    }

    @Test
    void migrationPathMigratesToTheTargetVersion() throws Exception {
        EnrichedArtifact source = item("");
        // JSON.json turns the script into a JSON string literal so it can sit inside the path's
        // JSON. The script pops a (2), adds the source's b (3), and tries to change the id.
        BlueprintVersionMigrationPath path = JSON.parse("""
                {"id": "mp.1", "name": "v1 to v2", "blueprintVersionIdFrom": {"blueprintId": "bp.test", "versionId": "v1"},
                 "blueprintVersionIdTo": {"blueprintId": "bp.test", "versionId": "v2"}, "script": %s}
                """.formatted(JSON.json("""
                from govern.core.migration_path_handler import get_migration_path_handler
                h = get_migration_path_handler()
                h.artifact.fields["sum"] = h.artifact.fields.pop("a") + h.sourceEnrichedArtifact.artifact.fields["b"]
                h.artifact.fields["migratedTo"] = h.targetEnrichedBlueprintVersion.blueprintVersion.name
                h.artifact.id = "ar.changed"
                """)), BlueprintVersionMigrationPath.class);
        EnrichedBlueprintVersion target = JSON.parse("""
                {"blueprint": {"id": "bp.test", "name": "Test"},
                 "blueprintVersion": {"id": {"blueprintId": "bp.test", "versionId": "v2"}, "name": "Version 2"}}
                """, EnrichedBlueprintVersion.class);

        Artifact migrated = service.applyBlueprintVersionMigrationPath(source, path, target, "alice");

        assertEquals(5.0, migrated.fields.get("sum"));
        assertFalse(migrated.fields.containsKey("a"));
        assertEquals("Version 2", migrated.fields.get("migratedTo"));
        assertEquals("ar.1", migrated.id, "a migration may not change the artifact id");
        // The migrated artifact takes the target's version, v2.
        assertEquals("v2", migrated.blueprintVersionId.versionId);
    }

    @Test
    void instanceActionGetsItsParamsAndCallsThePublicApiWithItsTicket() throws Exception {
        InstanceAction action = JSON.parse("{\"id\": \"act.1\", \"name\": \"Greet\"}", InstanceAction.class);
        action.script = """
                from govern.core.action_handler import get_action_handler
                h = get_action_handler()
                me = h.client.get("whoami")
                h.message = "%s %s by %s as %s" % (h.params["greeting"], h.actionId, h.authCtxIdentifier, me["ticketName"])
                """;
        JsonObject params = new JsonObject();
        params.addProperty("greeting", "hello");

        String message = service.applyInstanceAction(action, "alice", params).message;

        // The message is the greeting param, the action id, the caller, and the ticket name the
        // public API resolved, which is "action__" plus the action id.
        assertEquals("hello act.1 by alice as action__act.1", message);
        // apiCalls is shared by the whole class, so this equality holds only while no other test's
        // script calls the public API.
        assertEquals(List.of("action__act.1"), apiCalls, "the public API resolved the script's x-dku-apiticket to a live ticket");
        assertTrue(tickets.getAllActiveTickets().stream().noneMatch(t -> t.name.equals("action__act.1")), "the ticket is expired after the run");
    }

    @Test
    void artifactActionGetsTheArtifactAndAScriptErrorComesBackAsAnError() throws Exception {
        EnrichedArtifact item = item("");
        JsonObject params = new JsonObject();
        params.addProperty("factor", 10);
        Action ok = new Action();
        ok.name = "Scale";
        ok.script = """
                from govern.core.artifact_action_handler import get_artifact_action_handler
                h = get_artifact_action_handler()
                h.message = "%s: %d" % (h.enrichedArtifact.artifact.name, h.enrichedArtifact.artifact.fields["a"] * h.params["factor"])
                """;
        // a=2 times factor 10 gives 20.
        assertEquals("Item 1: 20", service.applyArtifactAction("scale", ok, item, "alice", params).message);

        Action failing = new Action();
        failing.name = "Divide";
        failing.script = "x = handler.enrichedArtifact.artifact.fields['a']\nprint(x / 0)\n";
        Set<String> kernelsBefore = kernels("ARTIFACT_ACTION");
        ArtifactActionScriptException e = assertThrows(ArtifactActionScriptException.class,
                () -> service.applyArtifactAction("divide", failing, item, "alice", params));
        assertTrue(e.getMessage().contains("ZeroDivisionError: float division by zero (script line 2)"), e.getMessage());
        assertEquals(kernelsBefore, kernels("ARTIFACT_ACTION"), "a script error is an answer, the kernel is kept");
        // The kept kernel still serves a correct run after the error.
        assertEquals("Item 1: 20", service.applyArtifactAction("scale", ok, item, "alice", params).message);
    }

    @Test
    void autoGovernanceScriptDecidesTheGovernance() throws Exception {
        EnrichedArtifact item = item("");
        // a=2 is above 1, so the GOVERN branch runs and origin is set to ar.1.
        AutoGovernanceScriptOutput out = service.applyScriptForAutoGovernance(item, """
                from govern.core.autogovernance_handler import get_autogovernance_handler
                h = get_autogovernance_handler()
                if h.enrichedArtifact.artifact.fields["a"] > 1:
                    h.script_output.action = "GOVERN"
                    h.script_output.blueprintVersionId = {"blueprintId": "bp.governed", "versionId": "v3"}
                    h.script_output.artifactPrefill.fields["origin"] = h.enrichedArtifact.artifact.id
                """);

        assertEquals(AutoGovernanceEffectiveAction.GOVERN, out.action);
        assertEquals("bp.governed", out.blueprintVersionId.blueprintId);
        assertEquals("v3", out.blueprintVersionId.versionId);
        assertEquals("ar.1", out.artifactPrefill.fields.get("origin"));
    }

    @Test
    void scriptOverTheTimeLimitIsStopped() throws Exception {
        // The script creates this file only if it lives past its 6 s sleep. Its absence later
        // shows the process was killed, not just left running.
        Path marker = dipHome.resolve("still-running");
        InstanceAction slow = new InstanceAction();
        slow.id = "act.slow";
        slow.name = "Slow";
        // JSON.json quotes and escapes the path, so it goes into the script as a string literal.
        slow.script = "import time\ntime.sleep(6)\nopen(%s, 'w').close()\n".formatted(JSON.json(marker.toString()));
        long started = System.currentTimeMillis();

        IOException e = assertThrows(IOException.class, () -> service.applyInstanceAction(slow, "alice", new JsonObject()));

        long elapsed = System.currentTimeMillis() - started;
        assertTrue(e.getMessage().contains("timed out"), e.getMessage());
        // The limit is 2000 ms from dip.properties. The 5000 ms bound leaves room for the kill
        // while staying below the 6 s sleep.
        assertTrue(elapsed < 5000, "answered after " + elapsed + " ms, the limit is 2000 ms");
        // Waits until 7 s after the start, one second past the moment the script would have
        // written the marker. elapsed is below 5000 here, so the argument is positive.
        Thread.sleep(7000 - elapsed);
        assertFalse(Files.exists(marker), "the script was killed with its kernel");
        InstanceAction quick = new InstanceAction();
        quick.id = "act.quick";
        quick.script = "handler.message = 'done'";
        // The timed-out kernel is gone, so this run needs a new one.
        assertEquals("done", service.applyInstanceAction(quick, "alice", new JsonObject()).message, "a new kernel serves the next run");
    }

    /** Artifact ar.1 (fields a=2, b=3) of blueprint version bp.test/v1, whose CREATE hook "compute" runs hookScript. */
    private static EnrichedArtifact item(String hookScript) {
        // The hook script is embedded as a JSON string literal. Tests that never run creation
        // hooks pass an empty script.
        return JSON.parse("""
                {"blueprint": {"id": "bp.test", "name": "Test"},
                 "blueprintVersion": {"id": {"blueprintId": "bp.test", "versionId": "v1"}, "name": "Version 1",
                   "logicalHookList": [{"name": "compute", "phases": ["CREATE"], "script": %s}]},
                 "artifact": {"id": "ar.1", "name": "Item 1", "blueprintVersionId": {"blueprintId": "bp.test", "versionId": "v1"},
                   "fields": {"a": 2, "b": 3}}}
                """.formatted(JSON.json(hookScript)), EnrichedArtifact.class);
    }

    /**
     * Only live kernels of the given pool key count; dead ones still listed in the dump are
     * ignored.
     */
    private static Set<String> kernels(String kernelType) {
        return ctx.getBean(IPythonExecutionKernelPool.class).dump(false).kernels.stream()
                .filter(k -> k.key.equals(kernelType) && k.alive).map(k -> k.kernelId).collect(Collectors.toSet());
    }

    /** A double of a database-backed service: the given answers by method name, else empty lists, false or null. */
    private static <T> T fake(Class<T> type, Map<String, Function<Object[], Object>> answers) {
        // Answers given by method name win over the defaults below, including toString, hashCode
        // and equals.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            if (answers.containsKey(method.getName())) {
                return answers.get(method.getName()).apply(args);
            }
            return switch (method.getName()) {
                case "toString" -> type.getSimpleName() + " double";
                case "hashCode" -> System.identityHashCode(proxy);
                case "equals" -> proxy == args[0];
                // A boolean method gets Boolean.FALSE, not null, because a proxy returning null
                // for a primitive return type throws. Lists come back empty and mutable.
                default -> method.getReturnType() == List.class ? new ArrayList<>()
                        : method.getReturnType() == boolean.class ? Boolean.FALSE : null;
            };
        }));
    }
}
