package com.daltetra.gh.cli;

import com.daltetra.dip.DKUApp;
import com.daltetra.gh.testsupport.GovernTestEnv;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import static com.daltetra.gh.testsupport.GovernTestEnv.check;
import static org.junit.jupiter.api.Assertions.*;

/** init-db, __check-db-version, __dump-db and __reload-db against fresh PostgreSQL databases. */
class DatabaseCommandsTest {
    private static long count(GovernTestEnv env, String query) throws Exception {
        try (Connection c = DriverManager.getConnection(GovernTestEnv.JDBC_BASE + env.database, GovernTestEnv.DB_USER, GovernTestEnv.DB_PASSWORD);
             ResultSet rs = c.createStatement().executeQuery(query)) {
            rs.next();
            return rs.getLong(1);
        }
    }

    @Test
    void initCheckDumpAndReload() throws Exception {
        String version = DKUApp.getDSSVersion().conf_version;
        try (GovernTestEnv env = new GovernTestEnv(); GovernTestEnv empty = new GovernTestEnv()) {
            assertNotEquals(0, env.dku("__check-db-version", version).code(), "no schema yet");
            check(env.dku("init-db"));
            assertEquals(Long.parseLong(version), count(env, "SELECT max(version) FROM govern_schema_version"));
            assertEquals(1, count(env, "SELECT count(*) FROM blueprints WHERE blueprint_id = 'bp.system.govern_project'"));
            check(env.dku("__check-db-version", version));
            assertNotEquals(0, env.dku("__check-db-version", String.valueOf(Long.parseLong(version) + 1)).code());
            assertNotEquals(0, env.dku("init-db").code(), "init-db refuses an initialised database");
            check(env.dku("__update-db"));

            Path dump = Files.createTempDirectory("govern-dump");
            check(env.dku("__dump-db", dump.toString(), "1"));
            check(empty.dku("__reload-db", "-s", dump.toString()));
            for (String table : new String[] {"blueprints", "blueprint_versions", "roles", "custom_pages"}) {
                assertEquals(count(env, "SELECT count(*) FROM " + table), count(empty, "SELECT count(*) FROM " + table), table);
            }
            check(empty.dku("__check-db-version", version));
        }
    }
}
