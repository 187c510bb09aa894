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
    /**
     * Reads column 1 of the first row as a long. The query must return a row. A SQL NULL reads as
     * 0.
     */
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
        // Two fresh databases: env is initialised and dumped, and empty only receives the reload,
        // so counts can be compared table by table.
        try (GovernTestEnv env = new GovernTestEnv(); GovernTestEnv empty = new GovernTestEnv()) {
            assertNotEquals(0, env.dku("__check-db-version", version).code(), "no schema yet");
            check(env.dku("init-db"));
            assertEquals(Long.parseLong(version), count(env, "SELECT max(version) FROM govern_schema_version"));
            assertEquals(1, count(env, "SELECT count(*) FROM blueprints WHERE blueprint_id = 'bp.system.govern_project'"));
            check(env.dku("__check-db-version", version));
            assertNotEquals(0, env.dku("__check-db-version", String.valueOf(Long.parseLong(version) - 1)).code(), "14429 falls under migration 14400");
            assertNotEquals(0, env.dku("init-db").code(), "init-db refuses an initialised database");
            check(env.dku("__update-db"));
            // A binary row, checked after the reload to show bytea data survives the dump byte for
            // byte.
            GovernTestEnv.sql(env.database, "INSERT INTO uploaded_files (uploaded_file_json, uploaded_file_data) VALUES ('{\"id\": \"uf.1\"}', '\\x0102'::bytea)");
            assertNotEquals(0, env.dku("__dump-db", "/tmp").code(), "INCLUDE_HISTORY missing");

            Path dump = Files.createTempDirectory("govern-dump");
            // The trailing "1" supplies the INCLUDE_HISTORY argument whose absence fails above.
            // With it, the history tables are part of the dump and are compared below.
            check(env.dku("__dump-db", dump.toString(), "1"));
            assertTrue(Files.readString(dump.resolve("postgres-version.txt")).startsWith("PostgreSQL"));
            check(empty.dku("__reload-db", "-s", dump.toString()));
            for (String table : new String[] {"blueprints", "blueprint_versions", "roles", "custom_pages", "history_actions", "blueprints_history"}) {
                assertEquals(count(env, "SELECT count(*) FROM " + table), count(empty, "SELECT count(*) FROM " + table), table);
            }
            assertEquals(1, count(empty, "SELECT count(*) FROM uploaded_files WHERE uploaded_file_data = '\\x0102'::bytea"));
            // The reloaded sequence must reach the highest history id. If it lagged, the next
            // history action would reuse an existing id.
            assertEquals(count(env, "SELECT max(history_action_id) FROM history_actions"), count(empty, "SELECT last_value FROM history_actions_seq"));

            // the password in dip.properties may be encrypted with encrypt-password
            String encrypted = check(empty.dku("encrypt-password", GovernTestEnv.DB_PASSWORD)).out().trim();
            assertNotEquals(GovernTestEnv.DB_PASSWORD, encrypted);
            Path props = empty.home.resolve("dip.properties");
            // The replacement only takes effect while the file holds the password in plain text
            // under that key. The check after it proves the encrypted form is accepted.
            Files.writeString(props, Files.readString(props).replace("psql.jdbc.password=" + GovernTestEnv.DB_PASSWORD, "psql.jdbc.password=" + encrypted));
            check(empty.dku("__check-db-version", version));
        }
    }
}
