package com.daltetra.gh.server;

import static com.daltetra.gh.testsupport.GovernTestEnv.check;
import static com.daltetra.gh.testsupport.GovernTestEnv.okObject;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.daltetra.gh.testsupport.GovernTestEnv;
import com.google.gson.JsonObject;

import org.junit.jupiter.api.Test;

/** The server starts from a DIP_HOME and database prepared by the command line, and serves the UI and public APIs. */
public class ServerStartTest {

    @Test
    public void startsAndServesLoginConfigurationAndPublicApi() throws Exception {
        try (GovernTestEnv env = new GovernTestEnv()) {
            // The home and database are prepared by the command line before the server starts, as
            // a user would.
            check(env.dku("init-db"));
            check(env.dku("add-user", "-password", "secret", "-admin", "alice"));
            // The key is made before start and used only after logout, so the public API call
            // rests on the key alone.
            String apiKey = env.addAdminApiKey();
            env.startServer();

            assertEquals(401, env.login("alice", "wrong").statusCode());
            assertEquals(200, env.login("alice", "secret").statusCode());
            // login() calls get-configuration after a success, which sets this cookie; the logout
            // POST below sends it back.
            assertNotNull(env.xsrfToken(), "no XSRF cookie after login and get-configuration");

            JsonObject conf = okObject(env.get("/dip/api/get-configuration"));
            assertTrue(conf.get("loggedIn").getAsBoolean());
            assertEquals("alice", conf.get("login").getAsString());
            assertTrue(conf.get("admin").getAsBoolean());
            assertEquals("NONE", conf.get("licenseKind").getAsString());
            JsonObject licensing = conf.getAsJsonObject("licensing");
            assertFalse(licensing.get("hasLicense").getAsBoolean());
            assertFalse(licensing.get("valid").getAsBoolean());
            assertFalse(conf.get("governAllowed").getAsBoolean());
            // the licence gate holds: Govern items are refused without a licence
            assertEquals(403, env.get("/dip/api/blueprints/list").statusCode());

            assertEquals(200, env.post("/dip/api/logout").statusCode());
            // With the same cookies after logout, the configuration still answers 200, now as an
            // anonymous caller.
            assertFalse(okObject(env.get("/dip/api/get-configuration")).get("loggedIn").getAsBoolean());

            JsonObject info = okObject(env.publicApi("GET", "/auth/info", apiKey, null));
            assertEquals("CONFIGURABLE_API_KEY_GLOBAL", info.get("authSource").getAsString());
            assertEquals(401, env.publicApi("GET", "/auth/info", "not-a-key", null).statusCode());
        }
    }
}
