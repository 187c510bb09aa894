package com.daltetra.gh.server;

import static com.daltetra.gh.testsupport.GovernTestEnv.check;
import static com.daltetra.gh.testsupport.GovernTestEnv.ok;
import static com.daltetra.gh.testsupport.GovernTestEnv.okObject;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.daltetra.gh.testsupport.GovernTestEnv;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Predicate;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Operations jobs on one server: futures, logs, monitoring, diagnostics/debugging/profiling and
 * scheduled tasks, through the UI API (admin session) and the public API (global admin key).
 */
public class OperationsJobsTest {
    private static GovernTestEnv env;
    private static String apiKey;

    @BeforeAll
    public static void start() throws Exception {
        // The database and the admin user are created before the server starts. The UI calls in
        // every test run under the session from this login, so it must succeed.
        env = new GovernTestEnv();
        check(env.dku("init-db"));
        check(env.dku("add-user", "-password", "secret", "-admin", "alice"));
        apiKey = env.addAdminApiKey();
        env.startServer();
        assertEquals(200, env.login("alice", "secret").statusCode());
    }

    @AfterAll
    public static void stop() throws Exception {
        // env stays null if the constructor threw.
        if (env != null) env.close();
    }

    private static List<String> zipEntries(byte[] zip) throws Exception {
        List<String> names = new ArrayList<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            // Only entry names are collected, in archive order, duplicates kept. getNextEntry
            // skips over the unread data of the previous entry.
            for (ZipEntry e; (e = in.getNextEntry()) != null;) names.add(e.getName());
        }
        return names;
    }

    private static JsonObject waitFuture(Predicate<JsonObject> done, String futureId) throws Exception {
        // On timeout the last response is returned instead of throwing, so the caller's assertion
        // fails and prints it. At 100 ms per poll this is about 300 polls at most.
        long end = System.currentTimeMillis() + 30_000;
        while (true) {
            JsonObject fr = okObject(env.post("/dip/api/futures/get-update", "futureId", futureId));
            // done is tested before the deadline, so a future that ends on the last poll still
            // counts.
            if (done.test(fr) || System.currentTimeMillis() > end) return fr;
            Thread.sleep(100);
        }
    }

    private static String startFakeFuture() throws Exception {
        // alive is asserted on the very first response, so this payload must still be running when
        // the start call returns.
        JsonObject fr = okObject(env.post("/dip/api/debugging/run-fake-future", "payloadClassName", "com.daltetra.dip.futures.FuturePayload",
                "payloadMethodName", "newSimple", "randomUser", "false"));
        assertTrue(fr.get("alive").getAsBoolean(), fr.toString());
        return fr.get("jobId").getAsString();
    }

    private static long dbCount(String sql) throws Exception {
        // Each call opens its own connection and reads the database directly, bypassing the
        // server.
        try (Connection c = DriverManager.getConnection(GovernTestEnv.JDBC_BASE + env.database, GovernTestEnv.DB_USER, GovernTestEnv.DB_PASSWORD);
             Statement st = c.createStatement(); ResultSet rs = st.executeQuery(sql)) {
            // count(*) always yields exactly one row, so next() is not checked. This helper is
            // only for single-value count queries.
            rs.next();
            return rs.getLong(1);
        }
    }

    /** Long jobs run as futures; list, get-update, peek and abort through the UI and the public API. */
    @Test
    public void futuresListUpdatePeekAbort() throws Exception {
        // a users sync from the UI: it ends quickly and its result comes with the update
        String syncId = okObject(env.post("/dip/api/admin/users/sync")).get("jobId").getAsString();
        JsonObject sync = waitFuture(fr -> !fr.get("alive").getAsBoolean(), syncId);
        assertTrue(sync.get("hasResult").getAsBoolean(), sync.toString());
        assertEquals("alice", sync.get("owner").getAsString());
        assertEquals("syncUsers", sync.getAsJsonObject("payload").get("type").getAsString());

        // a long job: listed first (most recent), its progress can be peeked while it runs
        String longId = startFakeFuture();
        JsonArray mine = ok(env.get("/dip/api/futures/list")).getAsJsonArray();
        // The list is most recent first, so the long job is at index 0 only while no other future
        // has started since.
        assertEquals(longId, mine.get(0).getAsJsonObject().get("jobId").getAsString());
        assertTrue(mine.toString().contains(syncId));
        JsonObject peek = okObject(env.post("/dip/api/futures/peek-update", "futureId", longId));
        assertTrue(peek.get("alive").getAsBoolean());
        assertFalse(peek.getAsJsonObject("progress").getAsJsonArray("states").isEmpty());
        // The UI API reports an unknown future with a flag. The public API answers 400 for the
        // same case.
        assertTrue(okObject(env.post("/dip/api/futures/peek-update", "futureId", "no-such-future")).get("unknown").getAsBoolean());

        // aborted from the UI: it stops and has no result
        assertEquals(200, env.post("/dip/api/futures/abort", "futureId", longId).statusCode());
        JsonObject aborted = waitFuture(fr -> !fr.get("alive").getAsBoolean(), longId);
        assertTrue(aborted.get("aborted").getAsBoolean(), aborted.toString());
        assertFalse(aborted.get("hasResult").getAsBoolean());

        // public API: a user resync runs as a future of the key; get it, list all, abort another
        String resyncId = JsonParser.parseString(env.publicApi("POST", "/admin/users/alice/actions/resync", apiKey, null).body())
                .getAsJsonObject().get("jobId").getAsString();
        JsonObject resync = waitFuture(fr -> !fr.get("alive").getAsBoolean(), resyncId);
        assertTrue(resync.get("owner").getAsString().startsWith("api:"), resync.toString());
        JsonObject got = okObject(env.publicApi("GET", "/futures/" + resyncId, apiKey, null));
        assertTrue(got.get("hasResult").getAsBoolean(), got.toString());
        // A peek carries no result even though the plain get just above returned one.
        assertFalse(okObject(env.publicApi("GET", "/futures/" + resyncId + "?peek=true", apiKey, null)).get("hasResult").getAsBoolean());
        assertTrue(ok(env.publicApi("GET", "/futures/?allUsers=true", apiKey, null)).toString().contains(syncId));
        // a key with no impersonated user has no futures of its own to list
        assertEquals(400, env.publicApi("GET", "/futures/", apiKey, null).statusCode());
        assertEquals(400, env.publicApi("GET", "/futures/no-such-future", apiKey, null).statusCode());
        String other = startFakeFuture();
        assertEquals(200, env.publicApi("DELETE", "/futures/" + other, apiKey, null).statusCode());
        assertTrue(waitFuture(fr -> !fr.get("alive").getAsBoolean(), other).get("aborted").getAsBoolean());
    }

    /** The logs the server writes under $DIP_HOME/run: list, read, download (UI and public API). */
    @Test
    public void logsListReadDownload() throws Exception {
        JsonArray list = ok(env.get("/dip/api/admin/logs/list")).getAsJsonArray();
        assertTrue(list.toString().contains("\"name\":\"backend.log\""), list.toString());
        JsonObject content = okObject(env.post("/dip/api/admin/logs/get-content", "name", "backend.log"));
        JsonArray lines = content.getAsJsonObject("tail").getAsJsonArray("lines");
        assertFalse(lines.isEmpty());
        assertTrue(lines.toString().contains("[INFO]"));
        // not logged in: refused as such
        assertEquals(401, HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + env.port
                + "/dip/api/admin/logs/list")).build(), HttpResponse.BodyHandlers.ofString()).statusCode());
        // nothing outside the logs folder
        assertEquals(403, env.post("/dip/api/admin/logs/get-content", "name", "../dip.properties").statusCode());

        HttpResponse<byte[]> one = env.getBytes("/dip/api/admin/logs/get-files?name=backend.log");
        assertEquals(200, one.statusCode());
        // A single log comes gzipped; the request without a name returns a zip of all logs.
        assertTrue(one.headers().firstValue("Content-Disposition").orElse("").contains("backend.log.gz"));
        String unzipped = new String(new GZIPInputStream(new ByteArrayInputStream(one.body())).readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(unzipped.contains("Starting governserver"));
        HttpResponse<byte[]> all = env.getBytes("/dip/api/admin/logs/get-files");
        assertEquals(200, all.statusCode());
        assertTrue(zipEntries(all.body()).contains("backend.log"));

        assertTrue(ok(env.publicApi("GET", "/admin/logs", apiKey, null)).toString().contains("backend.log"));
        JsonObject pub = okObject(env.publicApi("GET", "/admin/logs/backend.log", apiKey, null));
        assertEquals("backend.log", pub.get("name").getAsString());
        assertEquals(404, env.publicApi("GET", "/admin/logs/no-such.log", apiKey, null).statusCode());
    }

    /** Global usage summary, instance info, internal metrics and Prometheus text. */
    @Test
    public void monitoringSummaryInfoMetrics() throws Exception {
        JsonObject summary = okObject(env.get("/dip/api/admin/monitoring/get-global-usage-summary"));
        long blueprints = dbCount("SELECT count(*) FROM blueprints");
        // A nonzero count keeps the equality checks below from passing trivially at 0.
        assertTrue(blueprints > 0);
        assertEquals(blueprints, summary.getAsJsonObject("governBlueprints").get("nbBlueprints").getAsLong());
        assertEquals(blueprints, summary.getAsJsonObject("governDBTables").getAsJsonObject("countByTable").get("blueprints").getAsLong());

        JsonObject info = okObject(env.get("/dip/api/admin/get-instance-info"));
        assertEquals("GOVERN", info.get("nodeType").getAsString());
        assertEquals(env.home.toString(), info.get("dataDirPath").getAsString());
        assertTrue(info.get("basePythonInterpreter").getAsString().startsWith("3."), info.toString());
        assertEquals(info.get("nodeId"), okObject(env.publicApi("GET", "/instance-info", apiKey, null)).get("nodeId"));

        JsonObject metrics = okObject(env.publicApi("GET", "/internal-metrics", apiKey, null));
        assertTrue(metrics.getAsJsonObject("timers").has("dku.api.internal.calltime.api.admin.get-instance-info"), metrics.keySet().toString());
        HttpResponse<String> prom = env.publicApi("GET", "/metrics-prometheus", apiKey, null);
        assertEquals(200, prom.statusCode());
        assertTrue(prom.body().contains("# TYPE jvm_memory_heap_used gauge"), prom.body());
    }

    /** Diagnosis archive, debugging dumps and log levels, backend profiles. */
    @Test
    public void diagnosticsDebuggingProfiling() throws Exception {
        JsonObject run = okObject(env.post("/dip/api/admin/diagnostics/run", "options", "{}"));
        assertTrue(run.get("nbLogFiles").getAsInt() >= 1, run.toString());
        JsonObject latest = okObject(env.get("/dip/api/admin/diagnostics/get-latest-diagnosis"));
        assertTrue(latest.get("exists").getAsBoolean());
        // Equal sizes show the latest diagnosis is the archive just produced.
        assertEquals(run.get("size").getAsLong(), latest.get("size").getAsLong());
        HttpResponse<byte[]> diag = env.getBytes("/dip/api/admin/diagnostics/get-results");
        assertEquals(200, diag.statusCode());
        List<String> entries = zipEntries(diag.body());
        assertTrue(entries.contains("system-info.json") && entries.contains("logs/backend.log"), entries.toString());

        // debugging: stacks, transactions held right now, metrics, log levels; admins only
        assertTrue(env.get("/dip/api/debugging/dump-backend-stacks").body().contains("Thread "));
        // The slow transaction runs on another thread so this thread can see it held in
        // dump-transactions-state. supplyAsync cannot throw checked exceptions, hence the wrap.
        CompletableFuture<HttpResponse<String>> slow = CompletableFuture.supplyAsync(() -> {
            try {
                return env.post("/dip/api/debugging/slow-transaction", "durationMs", "3000");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        String state = "";
        // State starts empty and the deadline is still ahead on entry, so there is always at least
        // one poll. The 3000 ms window matches durationMs, so the transaction should still be held
        // while polling.
        for (long end = System.currentTimeMillis() + 3000; System.currentTimeMillis() < end && !state.contains("slowTransaction"); Thread.sleep(100)) {
            state = env.get("/dip/api/debugging/dump-transactions-state").body();
        }
        assertTrue(state.contains("[READ") && state.contains("slowTransaction"), state);
        // Waits for the slow call to end, so the transaction is released before the next step.
        assertEquals(200, slow.get().statusCode());
        assertTrue(okObject(env.get("/dip/api/debugging/dump-metrics")).has("gauges"));
        // with the call-tracing logger set to WARN, a call leaves no trace in backend.log
        assertEquals(200, env.post("/dip/api/debugging/set-logger-log-level", "logger", "dku.tracing.calls", "level", "WARN").statusCode());
        assertEquals(200, env.get("/dip/api/debugging/dump-api-tickets").statusCode());
        assertEquals(200, env.post("/dip/api/debugging/set-logger-log-level", "logger", "dku.tracing.calls", "level", "INFO").statusCode());
        String log = Files.readString(env.home.resolve("run/backend.log"));
        assertFalse(log.contains("Done call /api/debugging/dump-api-tickets"));
        // This line shows tracing came back once the level was reset to INFO, so the missing
        // dump-api-tickets line comes from the WARN level and not from logging being off.
        assertTrue(log.contains("Done call /api/debugging/set-logger-log-level"));
        HttpResponse<String> anonymous = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
                URI.create("http://127.0.0.1:" + env.port + "/dip/api/debugging/dump-named-locks")).build(), HttpResponse.BodyHandlers.ofString());
        // Unlike the logs list, which answers 401 to an anonymous call, debugging endpoints answer
        // 403.
        assertEquals(403, anonymous.statusCode());

        // profiling: turning it on then off records one profile, which is downloaded and deleted
        assertFalse(okObject(env.get("/dip/api/admin/profiling/get-config")).get("enabled").getAsBoolean());
        assertEquals(200, env.post("/dip/api/admin/profiling/save-config", "config", "{\"enabled\":true}").statusCode());
        assertTrue(okObject(env.get("/dip/api/admin/profiling/get-config")).get("enabled").getAsBoolean());
        assertEquals(200, env.post("/dip/api/admin/profiling/save-config", "config", "{\"enabled\":false}").statusCode());
        JsonArray profiles = ok(env.get("/dip/api/admin/profiling/list")).getAsJsonArray();
        assertEquals(1, profiles.size(), profiles.toString());
        String id = profiles.get(0).getAsJsonObject().get("id").getAsString();
        HttpResponse<byte[]> jfr = env.getBytes("/dip/api/admin/profiling/get?id=" + id);
        assertEquals(200, jfr.statusCode());
        // A JDK Flight Recorder file begins with the bytes FLR, so this shows the download is a
        // recording.
        assertArrayEquals("FLR".getBytes(StandardCharsets.US_ASCII), java.util.Arrays.copyOf(jfr.body(), 3));
        assertEquals(200, env.post("/dip/api/admin/profiling/delete", "id", id).statusCode());
        assertTrue(ok(env.get("/dip/api/admin/profiling/list")).getAsJsonArray().isEmpty());
        // A second delete of the same id answers 404.
        assertEquals(404, env.post("/dip/api/admin/profiling/delete", "id", id).statusCode());
    }

    /** The Quartz tasks scheduled at start, listed and fired on demand. */
    @Test
    public void scheduledTasksListedAndFired() throws Exception {
        JsonObject status = okObject(env.get("/dip/api/admin/scheduled-tasks/get-status"));
        assertTrue(status.get("started").getAsBoolean());
        List<String> names = new ArrayList<>();
        for (JsonElement t : status.getAsJsonArray("tasks")) {
            JsonObject task = t.getAsJsonObject();
            names.add(task.get("jobGroup").getAsString() + "." + task.get("jobName").getAsString());
            // Every listed task must have a next fire time, that is, be scheduled.
            assertNotNull(task.get("nextFireTime"), task.toString());
        }
        assertTrue(names.containsAll(List.of("maintenance.git-gc", "reporting.build-usage-summary-reports",
                "signoff.reset-signoff", "users-mappings.sync")), names.toString());

        // users-mappings sync: a user added by the command line gets its mapping when the task runs
        check(env.dku("add-user", "-password", "secret", "bob"));
        // Bob has no mapping before the task fires, so a mapping found later can only come from
        // the task.
        assertEquals(0, dbCount("SELECT count(*) FROM user_mappings WHERE user_mapping_user_login = 'bob'"));
        assertEquals(200, env.post("/dip/api/admin/scheduled-tasks/fire", "jobGroup", "users-mappings", "jobName", "sync").statusCode());
        // usage report: built and queued for the UI
        long before = System.currentTimeMillis();
        assertEquals(200, env.post("/dip/api/admin/scheduled-tasks/fire", "jobGroup", "reporting", "jobName", "build-usage-summary-reports").statusCode());
        // git gc of the config store: packs the loose objects
        assertEquals(200, env.post("/dip/api/admin/scheduled-tasks/fire", "jobGroup", "maintenance", "jobName", "git-gc").statusCode());
        assertEquals(200, env.post("/dip/api/admin/scheduled-tasks/fire", "jobGroup", "signoff", "jobName", "reset-signoff").statusCode());
        // An unknown group and name answer 400.
        assertEquals(400, env.post("/dip/api/admin/scheduled-tasks/fire", "jobGroup", "nope", "jobName", "nope").statusCode());

        Path pack = env.home.resolve("config/.git/objects/pack");
        JsonObject report = null;
        boolean mapped = false, packed = false;
        // Firing only queues the tasks, so their effects are polled for up to 30 s, every 200 ms,
        // in any order, and the loop stops as soon as all three have been seen.
        for (long end = System.currentTimeMillis() + 30_000; System.currentTimeMillis() < end && !(mapped && packed && report != null); Thread.sleep(200)) {
            mapped = dbCount("SELECT count(*) FROM user_mappings WHERE user_mapping_user_login = 'bob'") == 1;
            // The pack folder may not exist until git gc has run. Files.list holds the directory
            // open, so its stream is closed here.
            try (Stream<Path> s = Files.isDirectory(pack) ? Files.list(pack) : Stream.empty()) {
                packed = s.anyMatch(p -> p.toString().endsWith(".pack"));
            }
            // pop-next-report removes what it returns, so a report is kept once seen and never
            // popped again; replies without a "type" are not reports and are skipped.
            if (report == null) {
                JsonElement r = ok(env.get("/dip/api/pop-next-report"));
                if (r.isJsonObject() && r.getAsJsonObject().has("type")) report = r.getAsJsonObject();
            }
        }
        assertTrue(mapped, "no user mapping for bob after the users-mappings sync task");
        assertTrue(packed, "no pack in the config git after the git-gc task");
        assertNotNull(report, "no usage report after the build-usage-summary-reports task");
        assertEquals("global-usage-summary", report.get("type").getAsString());
        assertTrue(report.get("builtAt").getAsLong() >= before, report.get("builtAt").toString());
    }
}
