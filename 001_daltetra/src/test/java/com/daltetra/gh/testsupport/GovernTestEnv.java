package com.daltetra.gh.testsupport;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * Runs the program as a user does: the command line and the server as their own processes, from
 * the build's classes, on a fresh DIP_HOME and a fresh PostgreSQL database.
 */
public class GovernTestEnv implements AutoCloseable {
    public static final String JDBC_BASE = env("GOVERN_TEST_JDBC_URL", "jdbc:postgresql://127.0.0.1:5432/");
    public static final String DB_USER = env("GOVERN_TEST_DB_USER", "govern_test");
    public static final String DB_PASSWORD = env("GOVERN_TEST_DB_PASSWORD", "govern_test");

    public final Path home;
    public final String database;
    public final int port;
    private Process server;
    private Path installDir;
    private final Map<String, String> extraEnv;
    private final CookieManager cookies = new CookieManager();
    private final HttpClient http = HttpClient.newBuilder().cookieHandler(cookies).build();

    public record Result(int code, String out, String err) {}

    private static String env(String name, String def) {
        String v = System.getenv(name);
        return v == null || v.isEmpty() ? def : v;
    }

    /** A new DIP_HOME prepared by __initial-setup-home, and a new empty database named in dip.properties. */
    public GovernTestEnv() throws Exception {
        this(Map.of());
    }

    /** As {@link #GovernTestEnv()}, with extra environment variables for every process it starts (__initial-setup-home included). */
    public GovernTestEnv(Map<String, String> extraEnv) throws Exception {
        this.extraEnv = extraEnv;
        home = Files.createTempDirectory("govern-home");
        database = "govern_test_" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
        sql("postgres", "CREATE DATABASE " + database);
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        Files.writeString(home.resolve("dip.properties"), "psql.jdbc.url=" + JDBC_BASE + database + "\n"
                + "psql.jdbc.user=" + DB_USER + "\npsql.jdbc.password=" + DB_PASSWORD + "\n");
        check(dku("__initial-setup-home"));
    }

    /** python3 found on PATH, as an absolute path (the kernel runs the interpreter by its absolute path). */
    private static String pythonOnPath() {
        for (String dir : env("PATH", "").split(File.pathSeparator)) {
            File f = new File(dir, "python3");
            if (f.canExecute()) return f.getAbsolutePath();
        }
        return "python3";
    }

    public static void sql(String db, String statement) throws Exception {
        try (Connection c = DriverManager.getConnection(JDBC_BASE + db, DB_USER, DB_PASSWORD); Statement st = c.createStatement()) {
            st.execute(statement);
        }
    }

    public static Result check(Result r) {
        if (r.code != 0) throw new AssertionError("exit " + r.code + "\n" + r.out + "\n" + r.err);
        return r;
    }

    /** Asserts an HTTP answer is 200 and gives its JSON body (null when the body is empty). */
    public static JsonElement ok(HttpResponse<String> r) {
        if (r.statusCode() != 200) throw new AssertionError(r.statusCode() + " " + r.body());
        return r.body().isEmpty() ? null : JsonParser.parseString(r.body());
    }

    /** As {@link #ok}, for a JSON object body. */
    public static JsonObject okObject(HttpResponse<String> r) {
        return ok(r).getAsJsonObject();
    }

    private ProcessBuilder java(String mainClass, String... args) throws IOException {
        String cp = "target/classes" + File.pathSeparator + Files.readString(Path.of("target/classpath.txt")).trim();
        List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp", cp, mainClass));
        cmd.addAll(Arrays.asList(args));
        ProcessBuilder pb = new ProcessBuilder(cmd);
        Map<String, String> e = pb.environment();
        e.put("DIP_HOME", home.toString());
        e.put("DKUINSTALLDIR", installDir != null ? installDir.toString() : new File(".").getAbsolutePath());
        e.put("DKU_GOVERNSERVER_PORT", String.valueOf(port));
        e.put("DKUPYTHONBIN", env("DKUPYTHONBIN", pythonOnPath()));
        e.put("PYTHONPATH", new File("001_daltetra/src/main/python").getAbsolutePath());
        e.putAll(extraEnv);
        return pb;
    }

    /**
     * Points DKUINSTALLDIR of the processes started afterwards at another folder (the server reads
     * plugins from $DKUINSTALLDIR/plugins); classes, resources and the Python module still come
     * from the build (classpath and PYTHONPATH).
     */
    public void setInstallDir(Path dir) {
        installDir = dir;
    }

    /** Runs a command of the command line (com.daltetra.gh.cli.DKU) and waits for it. */
    public Result dku(String... args) throws Exception {
        // stderr goes to a file: read after stdout, a full stderr pipe would block the command
        Path errFile = Files.createTempFile(home, "dku-stderr", ".txt");
        Process p = java("com.daltetra.gh.cli.DKU", args).redirectError(errFile.toFile()).start();
        p.getOutputStream().close();
        byte[] out = p.getInputStream().readAllBytes();
        if (!p.waitFor(5, TimeUnit.MINUTES)) p.destroyForcibly().waitFor();
        String err = Files.readString(errFile);
        Files.delete(errFile);
        return new Result(p.exitValue(), new String(out, StandardCharsets.UTF_8), err);
    }

    /** Runs add-admin-api-key with the given options and returns the key it prints (its last line). */
    public String addAdminApiKey(String... options) throws Exception {
        String[] args = new String[options.length + 1];
        args[0] = "add-admin-api-key";
        System.arraycopy(options, 0, args, 1, options.length);
        String[] out = check(dku(args)).out().trim().split("\\R");
        return out[out.length - 1].trim();
    }

    /** Starts the server (com.daltetra.gh.GovernServerMain) and waits until it answers. */
    public void startServer() throws Exception {
        Path log = home.resolve("server-process.log");
        server = java("com.daltetra.gh.GovernServerMain").redirectErrorStream(true).redirectOutput(log.toFile()).start();
        long end = System.currentTimeMillis() + 180_000;
        while (System.currentTimeMillis() < end) {
            if (!server.isAlive()) throw new AssertionError("server exited " + server.exitValue() + "\n" + Files.readString(log));
            try {
                if (get("/dip/api/ping").statusCode() < 500) return;
            } catch (IOException e) {
                // not listening yet
            }
            Thread.sleep(500);
        }
        throw new AssertionError("server did not start\n" + Files.readString(log));
    }

    private HttpRequest.Builder req(String path) {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path));
        String xsrf = xsrfToken();
        if (xsrf != null) b.header("X-XSRF-TOKEN", xsrf);
        return b;
    }

    public HttpResponse<String> send(HttpRequest r) throws Exception {
        return http.send(r, HttpResponse.BodyHandlers.ofString());
    }

    public HttpResponse<String> get(String path) throws Exception {
        return send(req(path).GET().build());
    }

    /** A GET whose answer is kept as bytes (downloads: zip, gzip, profiles). */
    public HttpResponse<byte[]> getBytes(String path) throws Exception {
        return http.send(req(path).GET().build(), HttpResponse.BodyHandlers.ofByteArray());
    }

    /** POST of form parameters, as the UI sends them (values are JSON where the controller expects objects). */
    public HttpResponse<String> post(String path, String... keyValues) throws Exception {
        return form("POST", path, keyValues);
    }

    /** PUT of form parameters, as {@link #post}. */
    public HttpResponse<String> put(String path, String... keyValues) throws Exception {
        return form("PUT", path, keyValues);
    }

    private HttpResponse<String> form(String method, String path, String... keyValues) throws Exception {
        StringBuilder form = new StringBuilder();
        for (int i = 0; i < keyValues.length; i += 2) {
            if (form.length() > 0) form.append('&');
            form.append(keyValues[i]).append('=').append(java.net.URLEncoder.encode(keyValues[i + 1], StandardCharsets.UTF_8));
        }
        return send(req(path).header("Content-Type", "application/x-www-form-urlencoded")
                .method(method, HttpRequest.BodyPublishers.ofString(form.toString())).build());
    }

    /** The XSRF cookie's value (sent back as the X-XSRF-TOKEN header), or null. */
    public String xsrfToken() {
        return cookies.getCookieStore().getCookies().stream().filter(c -> c.getName().startsWith("dss_xsrf_token_"))
                .map(HttpCookie::getValue).findFirst().orElse(null);
    }

    /**
     * Logs in through the UI API; the session cookies are kept. As the UI does, a successful login
     * is followed by get-configuration, whose answer sets the XSRF cookie sent back with later calls.
     */
    public HttpResponse<String> login(String login, String password) throws Exception {
        HttpResponse<String> r = post("/dip/api/login", "login", login, "password", password);
        if (r.statusCode() == 200) get("/dip/api/get-configuration");
        return r;
    }

    /** A public API call with an API key (Basic, the key as user name); body is JSON or null. */
    public HttpResponse<String> publicApi(String method, String path, String apiKey, String jsonBody) throws Exception {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/dip/publicapi" + path))
                .header("Authorization", "Basic " + Base64.getEncoder().encodeToString((apiKey + ":").getBytes(StandardCharsets.UTF_8)))
                .header("Content-Type", "application/json");
        b.method(method, jsonBody == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(jsonBody));
        return send(b.build());
    }

    @Override
    public void close() throws Exception {
        if (server != null) {
            server.destroy();
            if (!server.waitFor(20, TimeUnit.SECONDS)) server.destroyForcibly().waitFor();
        }
        sql("postgres", "DROP DATABASE IF EXISTS " + database + " WITH (FORCE)");
    }
}
