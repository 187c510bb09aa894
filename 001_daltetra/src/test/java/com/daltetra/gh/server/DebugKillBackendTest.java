package com.daltetra.gh.server;

import static com.daltetra.gh.testsupport.GovernTestEnv.check;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.daltetra.gh.testsupport.GovernTestEnv;

import java.io.IOException;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/** The kill-backend call, tested on its own server, as it stops the server it is called on. */
public class DebugKillBackendTest {

    @Test
    public void killBackendStopsTheServerForAnAdminOnly() throws Exception {
        // This test gets a server of its own, because kill-backend ends the process it is called
        // on.
        try (GovernTestEnv env = new GovernTestEnv()) {
            check(env.dku("init-db"));
            check(env.dku("add-user", "-password", "secret", "-admin", "alice"));
            check(env.dku("add-user", "-password", "secret", "bob"));
            env.startServer();

            // a user who is not an administrator is refused, and the server goes on
            assertEquals(200, env.login("bob", "secret").statusCode());
            // A non-admin gets 403, and the ping below shows the server kept running.
            assertEquals(403, env.post("/dip/api/debugging/kill-backend").statusCode());
            assertEquals(200, env.get("/dip/api/ping").statusCode());

            env.post("/dip/api/logout");
            assertEquals(200, env.login("alice", "secret").statusCode());
            try {
                // The process may exit before it answers, so a failed request is expected here.
                env.post("/dip/api/debugging/kill-backend");
            } catch (IOException e) {
                // the process may go before it answers
            }
            boolean down = false;
            // Polls every 200 ms for up to 20 s. Only an IOException counts as down; any HTTP
            // answer means the server still runs.
            for (long end = System.currentTimeMillis() + 20_000; System.currentTimeMillis() < end && !down; Thread.sleep(200)) {
                try {
                    env.get("/dip/api/ping");
                } catch (IOException e) {
                    down = true;
                }
            }
            assertTrue(down, "the server still answers after kill-backend");
            // The server's output is collected in server-process.log under the environment's home.
            String out = Files.readString(env.home.resolve("server-process.log"));
            assertTrue(out.contains("Exiting on forced request"), out);
        }
    }
}
