package com.daltetra.gh.cli;

import com.daltetra.dip.util.PasswordUtils;
import com.daltetra.gh.testsupport.GovernTestEnv;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import static com.daltetra.gh.testsupport.GovernTestEnv.check;
import static org.junit.jupiter.api.Assertions.*;

/** Each command of the command line, through DKU's own dispatch, on a DIP_HOME set up by __initial-setup-home. */
class DKUCommandsTest {
    static GovernTestEnv env;

    @BeforeAll
    static void setUp() throws Exception {
        env = new GovernTestEnv();
    }

    @AfterAll
    static void tearDown() throws Exception {
        env.close();
    }

    static String config(String file) throws Exception {
        return Files.readString(env.home.resolve("config").resolve(file));
    }

    @Test
    void initialSetupHomeCreatesLayoutAndAdmin() throws Exception {
        for (String dir : new String[] {"caches", "config", "lib", "run", "tmp"}) assertTrue(Files.isDirectory(env.home.resolve(dir)), dir);
        assertTrue(config("users.json").contains("\"admin\""));
        JsonParser.parseString(config("general-settings.json"));
        // the admin's password may be given at setup
        try (GovernTestEnv own = new GovernTestEnv(Map.of("DKU_INITIAL_SETUP_ADMIN_PASSWORD", "s3cret-admin"))) {
            JsonObject admin = JsonParser.parseString(Files.readString(own.home.resolve("config/users.json"))).getAsJsonObject()
                    .getAsJsonArray("users").get(0).getAsJsonObject();
            assertTrue(PasswordUtils.verifyPassword("s3cret-admin", admin.get("password").getAsString()));
        }
    }

    @Test
    void unknownCommandAndMissingArgumentFail() throws Exception {
        assertEquals(1, env.dku("no-such-command").code());
        GovernTestEnv.Result r = env.dku("add-user");
        assertEquals(1, r.code());
        assertTrue(r.err().contains("Missing login argument"));
        r = check(env.dku("add-user", "-h"));
        assertTrue(r.out().contains("add-user"), r.out());
    }

    @Test
    void everyCommandPrintsUsageOnHelp() throws Exception {
        for (String c : new String[] {"add-user", "remove-user", "user-set-password", "add-admin-api-key", "encrypt-password",
                "get-cleartext-password", "generate-crypto-key", "enable-hashed-api-keys", "__initial-setup-home",
                "__set-monitoring-config", "init-db", "__update-db", "__check-db-version", "__dump-db", "__reload-db"}) {
            assertTrue(check(env.dku(c, "-h")).out().contains("usage: "), c);
        }
    }

    @Test
    void addSetPasswordAndRemoveUser() throws Exception {
        check(env.dku("add-user", "-password", "secret1", "-displayName", "Bob B", "-email", "bob@example.org", "bob"));
        assertTrue(config("users.json").contains("bob@example.org"));
        assertEquals(1, env.dku("add-user", "-ldap", "-password", "x", "carl").code(), "no password for LDAP users");
        assertEquals("true", check(env.dku("user-set-password", "bob", "secret2")).out().trim());
        check(env.dku("remove-user", "bob"));
        assertFalse(config("users.json").contains("bob@example.org"));
    }

    @Test
    void addAdminApiKeyWithoutRunningServer() throws Exception {
        GovernTestEnv.Result r = check(env.dku("add-admin-api-key"));
        String key = r.out().trim();
        assertFalse(key.isEmpty());
        assertTrue(config("public-apikeys.json").contains(key));
        check(env.dku("add-admin-api-key", "-group", "administrators"));
    }

    @Test
    void encryptAndDecryptPassword() throws Exception {
        String enc = check(env.dku("encrypt-password", "s3cret")).out().trim();
        assertNotEquals("s3cret", enc);
        assertEquals("s3cret", check(env.dku("get-cleartext-password", enc)).out().trim());
        // a global option before the command name
        assertEquals("s3cret", check(env.dku("-v", "get-cleartext-password", enc)).out().trim());
    }

    @Test
    void generateCryptoKeyRefusesToReplaceKey() throws Exception {
        Path key = env.home.resolve("config/configkey.json");
        assertTrue(Files.exists(key));
        assertNotEquals(0, env.dku("generate-crypto-key").code());
    }

    @Test
    void enableHashedApiKeys() throws Exception {
        try (GovernTestEnv own = new GovernTestEnv()) {
            String key = check(own.dku("add-admin-api-key")).out().trim();
            check(own.dku("enable-hashed-api-keys"));
            String keys = Files.readString(own.home.resolve("config/public-apikeys.json"));
            assertFalse(keys.contains(key));
            assertTrue(keys.contains("sha256:"));
            JsonObject gs = JsonParser.parseString(Files.readString(own.home.resolve("config/general-settings.json"))).getAsJsonObject();
            assertTrue(gs.getAsJsonObject("security").get("hashApiKeys").getAsBoolean());
        }
    }

    @Test
    void setMonitoringConfigFromInstallIni() throws Exception {
        Files.writeString(env.home.resolve("install.ini"), "[collectd]\ngraphite_server = graphite.local:2003\nprefix = node1\ninterval = 120\n");
        check(env.dku("__set-monitoring-config"));
        JsonObject gs = JsonParser.parseString(config("general-settings.json")).getAsJsonObject();
        assertEquals("graphite.local:2003", gs.get("graphiteServerUrl").getAsString());
        assertEquals("node1.governserver.", gs.get("graphiteMetricPrefix").getAsString());
    }
}
