package com.daltetra.gh.server;

import static com.daltetra.gh.testsupport.GovernTestEnv.check;
import static com.daltetra.gh.testsupport.GovernTestEnv.ok;
import static com.daltetra.gh.testsupport.GovernTestEnv.okObject;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.daltetra.gh.testsupport.GovernTestEnv;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Identity and administration jobs, tried as a new user would on a server started the README's
 * way: the UI API with alice's session, the public API with the key of `dku add-admin-api-key`.
 * Logging in and out, get-configuration and auth/info are covered by ServerStartTest.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class IdentityAdminJobsTest {
    private static GovernTestEnv env;
    private static String apiKey;

    @BeforeAll
    public static void start() throws Exception {
        env = new GovernTestEnv();
        check(env.dku("init-db"));
        check(env.dku("add-user", "-password", "secret", "-admin", "alice"));
        apiKey = env.addAdminApiKey();
        env.startServer();
        assertEquals(200, env.login("alice", "secret").statusCode());
    }

    @AfterAll
    public static void stop() throws Exception {
        if (env != null) env.close();
    }

    // ---------------------------------------------------------------- helpers

    private static HttpResponse<String> pub(String method, String path, String json) throws Exception {
        return env.publicApi(method, path, apiKey, json);
    }

    private static HttpResponse<String> pubAs(String key, String method, String path) throws Exception {
        return env.publicApi(method, path, key, null);
    }

    private static String secret() throws Exception {
        return Files.readString(env.home.resolve("run/shared-secret.txt")).trim();
    }

    /** A POST of form parameters to the privileged intercom, with the shared-secret header. */
    private static HttpResponse<String> intercom(String path, String secret, String... kv) throws Exception {
        StringBuilder form = new StringBuilder();
        for (int i = 0; i < kv.length; i += 2) {
            if (form.length() > 0) form.append('&');
            form.append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], StandardCharsets.UTF_8));
        }
        return env.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + env.port + "/dip" + path))
                .header("X-DKU-IPythonSharedSecret", secret).header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(form.toString())).build());
    }

    private static List<String> column(String sql, Object... params) throws Exception {
        List<String> ret = new ArrayList<>();
        try (Connection c = DriverManager.getConnection(GovernTestEnv.JDBC_BASE + env.database, GovernTestEnv.DB_USER, GovernTestEnv.DB_PASSWORD);
             PreparedStatement st = c.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) st.setObject(i + 1, params[i]);
            try (ResultSet rs = st.executeQuery()) {
                while (rs.next()) ret.add(rs.getString(1));
            }
        }
        return ret;
    }

    private static String userArtifactId(String login) throws Exception {
        List<String> ids = column("SELECT user_mapping_artifact_id FROM user_mappings WHERE user_mapping_user_login = ?", login);
        return ids.isEmpty() ? null : ids.get(0);
    }

    private static JsonObject artifact(String id) throws Exception {
        return okObject(pub("GET", "/artifact/" + id, null));
    }

    private static boolean hasLogin(JsonElement users, String login) {
        for (JsonElement u : users.getAsJsonArray()) {
            if (login.equals(u.getAsJsonObject().get("login").getAsString())) return true;
        }
        return false;
    }

    private static JsonObject user(JsonElement users, String login) {
        for (JsonElement u : users.getAsJsonArray()) {
            if (login.equals(u.getAsJsonObject().get("login").getAsString())) return u.getAsJsonObject();
        }
        return null;
    }

    private static String newUserJson(String login, String password, String displayName) {
        return "{\"login\":\"" + login + "\",\"password\":\"" + password + "\",\"displayName\":\"" + displayName
                + "\",\"groups\":[],\"sourceType\":\"LOCAL\",\"userProfile\":\"DATA_SCIENTIST\"}";
    }

    // ---------------------------------------------------------------- jobs

    @Test
    @Order(2)
    public void usersAndGroups() throws Exception {
        // UI
        ok(env.post("/dip/api/security/create-group", "groupData", "{\"name\":\"analysts\",\"description\":\"d\",\"sourceType\":\"LOCAL\"}"));
        ok(env.post("/dip/api/admin/users/create", "user",
                "{\"login\":\"bob\",\"password\":\"pw12345\",\"displayName\":\"Bob\",\"groups\":[\"analysts\"],\"sourceType\":\"LOCAL\"}"));
        ok(env.post("/dip/api/admin/users/edit", "user",
                "{\"login\":\"bob\",\"displayName\":\"Bobby\",\"groups\":[\"analysts\"],\"sourceType\":\"LOCAL\",\"enabled\":true}"));
        ok(env.post("/dip/api/security/update-group", "groupData", "{\"name\":\"analysts\",\"description\":\"new\",\"sourceType\":\"LOCAL\"}"));
        ok(env.post("/dip/api/admin/users/enable-or-disable", "logins", "bob", "enable", "false"));
        ok(env.post("/dip/api/admin/users/assign-profile", "logins", "bob", "newProfile", "READER"));
        JsonObject bob = user(ok(env.get("/dip/api/admin/users/list")), "bob");
        assertEquals("Bobby", bob.get("displayName").getAsString());
        assertFalse(bob.get("enabled").getAsBoolean());
        assertEquals("READER", bob.get("userProfile").getAsString());
        assertTrue(bob.getAsJsonArray("groups").toString().contains("\"analysts\""));
        JsonArray groups = ok(env.get("/dip/api/security/list-groups-full")).getAsJsonArray();
        assertTrue(groups.toString().contains("\"description\":\"new\""), groups.toString());
        ok(env.post("/dip/api/admin/users/delete", "logins", "bob"));
        assertFalse(hasLogin(ok(env.get("/dip/api/admin/users/list")), "bob"));

        // public API
        assertEquals(201, pub("POST", "/admin/users", newUserJson("carol", "pw123456", "Carol")).statusCode());
        ok(pub("PUT", "/admin/users/carol", "{\"login\":\"carol\",\"displayName\":\"Caroline\",\"groups\":[],\"sourceType\":\"LOCAL\",\"userProfile\":\"READER\",\"enabled\":false}"));
        JsonObject carol = okObject(pub("GET", "/admin/users/carol", null));
        assertEquals("Caroline", carol.get("displayName").getAsString());
        assertFalse(carol.get("enabled").getAsBoolean());
        assertEquals(201, pub("POST", "/admin/groups", "{\"name\":\"pubgroup\",\"description\":\"x\"}").statusCode());
        ok(pub("PUT", "/admin/groups/pubgroup", "{\"name\":\"pubgroup\",\"description\":\"y\"}"));
        assertEquals("y", okObject(pub("GET", "/admin/groups/pubgroup", null)).get("description").getAsString());
        ok(pub("DELETE", "/admin/groups/pubgroup", null));
        ok(pub("DELETE", "/admin/users/carol", null));
        assertEquals(404, pub("GET", "/admin/users/carol", null).statusCode());
        assertEquals(404, pub("GET", "/admin/groups/pubgroup", null).statusCode());
    }

    private static byte[] png(int w, int h, int rgb) throws Exception {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < w; x++) for (int y = 0; y < h; y++) img.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    private static BufferedImage getPicture(String size) throws Exception {
        HttpResponse<byte[]> r = env.getBytes("/dip/api/image/get-image?type=USER&id=alice&size=" + size);
        assertEquals(200, r.statusCode());
        assertEquals("image/png", r.headers().firstValue("Content-Type").orElse("").split(";")[0]);
        return ImageIO.read(new ByteArrayInputStream(r.body()));
    }

    @Test
    @Order(3)
    public void ownProfileAndPicture() throws Exception {
        assertEquals("alice", okObject(env.get("/dip/api/profile/get")).get("login").getAsString());
        // secrets asked for from the browser: alice's (she has none) are listed, not left out
        assertEquals("[]", String.valueOf(okObject(env.get("/dip/publicapi/auth/info-from-browser?withSecrets=true")).get("secrets")));
        assertFalse(okObject(env.get("/dip/publicapi/auth/info-from-browser")).has("secrets"));
        // the public API's current user: the admin key acting for alice
        HttpRequest.Builder put = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + env.port + "/dip/publicapi/current-user"))
                .header("Authorization", "Basic " + Base64.getEncoder().encodeToString((apiKey + ":").getBytes(StandardCharsets.UTF_8)))
                .header("X-DKU-ProxyUser", "alice").header("Content-Type", "application/json");
        ok(env.send(put.copy().PUT(HttpRequest.BodyPublishers.ofString("{\"login\":\"alice\",\"displayName\":\"Alice A\"}")).build()));
        assertEquals("Alice A", okObject(env.send(put.copy().GET().build())).get("displayName").getAsString());
        ok(env.send(put.copy().PUT(HttpRequest.BodyPublishers.ofString("{\"login\":\"alice\",\"displayName\":\"alice\",\"email\":\"alice@example.com\"}")).build()));
        JsonObject me = okObject(env.send(put.copy().GET().build()));
        assertEquals("alice", me.get("login").getAsString());
        assertEquals("alice@example.com", me.get("email").getAsString());

        int red = 0xC81E1E;
        String dataUrl = "data:image/png;base64," + Base64.getEncoder().encodeToString(png(300, 200, red));
        ok(env.post("/dip/api/image/set-image", "projectKey", "", "type", "USER", "id", "alice", "dataUrl", dataUrl));
        assertTrue(Files.isRegularFile(env.home.resolve("config/user-pictures/alice-original.png")));
        BufferedImage small = getPicture("40x30");
        assertEquals(40, small.getWidth());
        assertEquals(30, small.getHeight());
        assertEquals(red, small.getRGB(20, 15) & 0xFFFFFF);
        assertTrue(Files.isRegularFile(env.home.resolve("caches/user-pictures/alice/40x30.png")));

        ok(env.post("/dip/api/image/remove-image", "type", "USER", "id", "alice"));
        assertFalse(Files.exists(env.home.resolve("config/user-pictures/alice-original.png")));
        // without a picture, the generated initial-letter picture is served
        assertNotEquals(red, getPicture("40x30").getRGB(1, 1) & 0xFFFFFF);
        // another type than USER is refused
        assertNotEquals(200, env.post("/dip/api/image/set-image", "projectKey", "", "type", "PROJECT", "id", "alice", "dataUrl", dataUrl).statusCode());
    }

    @Test
    @Order(4)
    public void generalSettingsAndConfigCache() throws Exception {
        JsonObject gs = okObject(env.get("/dip/api/admin/get-general-settings"));
        gs.addProperty("nodeName", "Node from UI");
        ok(env.post("/dip/api/admin/save-general-settings", "data", gs.toString()));
        assertEquals("Node from UI", okObject(pub("GET", "/admin/general-settings", null)).get("nodeName").getAsString());
        gs.addProperty("nodeName", "Node from API");
        ok(pub("PUT", "/admin/general-settings", gs.toString()));
        assertEquals("Node from API", okObject(env.get("/dip/api/admin/get-general-settings")).get("nodeName").getAsString());

        // an outside change of the same size and date is only seen once the cache is invalidated
        Path f = env.home.resolve("config/general-settings.json");
        FileTime mtime = Files.getLastModifiedTime(f);
        Files.writeString(f, Files.readString(f).replace("Node from API", "NODE FROM API"));
        Files.setLastModifiedTime(f, mtime);
        assertEquals("Node from API", okObject(pub("GET", "/admin/general-settings", null)).get("nodeName").getAsString());
        ok(env.post("/dip/api/admin/invalidate-config-cache", "path", "general-settings.json"));
        assertEquals("NODE FROM API", okObject(pub("GET", "/admin/general-settings", null)).get("nodeName").getAsString());
        ok(pub("POST", "/admin/invalidate-config-cache?path=general-settings.json", null));
        ok(pub("POST", "/admin/invalidate-config-common-files-cache", null));
        // refused without a key or ticket; the command line's call, with the local shared secret, goes through
        assertEquals(401, env.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + env.port
                + "/dip/publicapi/admin/invalidate-config-common-files-cache")).POST(HttpRequest.BodyPublishers.noBody()).build()).statusCode());
        Files.writeString(f, Files.readString(f).replace("NODE FROM API", "Node from CLI"));
        Files.setLastModifiedTime(f, mtime);
        check(env.dku("add-admin-api-key"));
        assertEquals("Node from CLI", okObject(pub("GET", "/admin/general-settings", null)).get("nodeName").getAsString());
    }

    @Test
    @Order(5)
    public void iamSettingsAndConnectionTests() throws Exception {
        ok(pub("PUT", "/admin/iam/sso-settings", "{\"enabled\":false,\"protocol\":\"OPENID\",\"openIDParams\":{\"clientId\":\"govern-client\"}}"));
        JsonObject sso = okObject(pub("GET", "/admin/iam/sso-settings", null));
        assertEquals("OPENID", sso.get("protocol").getAsString());
        assertEquals("govern-client", sso.getAsJsonObject("openIDParams").get("clientId").getAsString());
        ok(pub("PUT", "/admin/iam/azure-ad-settings", "{\"enabled\":false,\"credentialsTenantId\":\"t1\",\"credentialsClientSecret\":\"s3cret\"}"));
        JsonObject azure = okObject(pub("GET", "/admin/iam/azure-ad-settings", null));
        assertEquals("t1", azure.get("credentialsTenantId").getAsString());
        assertNotEquals("s3cret", azure.get("credentialsClientSecret").getAsString(), "client secret stored in clear");
        ok(pub("PUT", "/admin/iam/ldap-settings", "{\"enabled\":false,\"url\":\"ldap://127.0.0.1:1/dc=example\"}"));
        assertEquals("ldap://127.0.0.1:1/dc=example", okObject(pub("GET", "/admin/iam/ldap-settings", null)).get("url").getAsString());
        // enabling LDAP is a licensed feature
        HttpResponse<String> ldapOn = pub("PUT", "/admin/iam/ldap-settings", "{\"enabled\":true,\"url\":\"ldap://127.0.0.1:1/dc=example\"}");
        assertNotEquals(200, ldapOn.statusCode());
        assertTrue(ldapOn.body().contains("does not allow you to enable LDAP"), ldapOn.body());
        assertFalse(okObject(pub("GET", "/admin/iam/ldap-settings", null)).get("enabled").getAsBoolean());

        JsonObject ldapTest = okObject(env.post("/dip/api/admin/test-ldap-settings", "data", "{\"enabled\":true,\"url\":\"ldap://127.0.0.1:1/dc=example\"}"));
        assertFalse(ldapTest.get("connectionOK").getAsBoolean());
        assertTrue(ldapTest.get("message").getAsString().contains("No LDAP server is reachable"));
        JsonObject ldapUser = okObject(env.post("/dip/api/admin/test-ldap-get-user-details", "data",
                "{\"settings\":{\"enabled\":true,\"url\":\"ldap://127.0.0.1:1/dc=example\"},\"login\":\"bob\"}"));
        assertFalse(ldapUser.get("connectionOK").getAsBoolean());
        JsonObject azureTest = okObject(env.post("/dip/api/admin/test-azure-ad-settings", "data",
                "{\"azureADSettings\":{\"enabled\":true,\"credentialsTenantId\":\"t\"},\"userIdentity\":{\"login\":\"bob\"}}"));
        assertFalse(azureTest.get("connectionOK").getAsBoolean());
        assertTrue(azureTest.getAsJsonObject("connectionError").get("message").getAsString().contains("not available"));
    }

    @Test
    @Order(6)
    public void globalApiKeysAndTemporaryAdminKey() throws Exception {
        // UI: a non-admin key is refused by the admin API until it is made admin
        JsonObject created = okObject(env.post("/dip/api/admin/publicapi/create-global-key", "key", "{\"label\":\"ui key\",\"globalPermissions\":{\"admin\":false}}"));
        String id = created.get("id").getAsString();
        String secret = created.get("key").getAsString();
        assertEquals(200, pubAs(secret, "GET", "/auth/info").statusCode());
        assertEquals(403, pubAs(secret, "GET", "/admin/users").statusCode());
        created.addProperty("label", "ui key 2");
        created.getAsJsonObject("globalPermissions").addProperty("admin", true);
        created.remove("key");
        ok(env.post("/dip/api/admin/publicapi/save-global-key", "key", created.toString()));
        assertEquals(200, pubAs(secret, "GET", "/admin/users").statusCode());
        assertTrue(ok(env.get("/dip/api/admin/publicapi/get-global-keys")).toString().contains("\"ui key 2\""));
        ok(env.post("/dip/api/admin/publicapi/delete-global-key", "keyId", id));
        assertEquals(401, pubAs(secret, "GET", "/auth/info").statusCode());

        // public API
        JsonObject k = okObject(pub("POST", "/admin/global-api-keys", "{\"label\":\"pub key\",\"globalPermissions\":{\"admin\":false}}"));
        String kid = k.get("id").getAsString();
        ok(pub("PUT", "/admin/global-api-keys/" + kid, "{\"id\":\"" + kid + "\",\"label\":\"pub key 2\",\"globalPermissions\":{\"admin\":false}}"));
        JsonObject got = okObject(pub("GET", "/admin/global-api-keys/" + kid, null));
        assertEquals("pub key 2", got.get("label").getAsString());
        assertFalse(got.has("key"), "the secret is shown only at creation");
        assertTrue(ok(pub("GET", "/admin/global-api-keys", null)).toString().contains("\"pub key 2\""));
        ok(pub("DELETE", "/admin/global-api-keys/" + kid, null));
        assertEquals(401, pubAs(k.get("key").getAsString(), "GET", "/auth/info").statusCode());

        // temporary admin key over the privileged intercom: memory only
        assertEquals(403, intercom("/api/pintercom/api-keys/get-temporary-admin-key", "wrong", "requestedBy", "test").statusCode());
        JsonObject tmp = okObject(intercom("/api/pintercom/api-keys/get-temporary-admin-key", secret(), "requestedBy", "test", "label", "tmp"));
        String tmpKey = tmp.get("key").getAsString();
        assertEquals(200, pubAs(tmpKey, "GET", "/admin/users").statusCode());
        assertFalse(Files.readString(env.home.resolve("config/public-apikeys.json")).contains(tmp.get("id").getAsString()));
        JsonObject forced = okObject(intercom("/api/pintercom/api-keys/get-temporary-admin-key", secret(), "requestedBy", "test", "forcedSecret", "forcedTmpSecret1"));
        assertEquals("forcedTmpSecret1", forced.get("key").getAsString());
        assertEquals(200, pubAs("forcedTmpSecret1", "GET", "/admin/users").statusCode());
    }

    @Test
    @Order(7)
    public void usersMappingsSync() throws Exception {
        // the command line edits users.json without telling the mappings: the sync endpoints catch up
        check(env.dku("add-user", "-password", "secret12", "dave"));
        assertEquals(null, userArtifactId("dave"));
        ok(env.post("/dip/api/admin/users-mappings/sync"));
        String daveArtifact = userArtifactId("dave");
        assertNotNull(daveArtifact, "no artifact mirrors dave after the UI sync");
        JsonObject a = artifact(daveArtifact);
        assertEquals("bp.system.user", a.getAsJsonObject("artifact").getAsJsonObject("blueprintVersionId").get("blueprintId").getAsString());
        assertEquals("dave", a.getAsJsonObject("uiArtifactDetails").getAsJsonObject("user").get("login").getAsString());
        assertFalse(a.getAsJsonObject("artifact").getAsJsonObject("status").get("archived").getAsBoolean());

        check(env.dku("remove-user", "dave"));
        ok(pub("POST", "/admin/users-mappings/sync", null));
        assertEquals(null, userArtifactId("dave"));
        assertTrue(artifact(daveArtifact).getAsJsonObject("artifact").getAsJsonObject("status").get("archived").getAsBoolean(),
                "a removed user's artifact is archived");

        // global API keys and groups are mirrored too; the intercom sync is the one `dku add-admin-api-key` calls
        int keys = column("SELECT global_api_key_mapping_api_key_id FROM global_api_key_mappings").size();
        check(env.dku("add-user", "-password", "secret12", "erwin"));
        assertEquals(403, intercom("/api/pintercom/users-mappings/sync", "wrong").statusCode());
        ok(intercom("/api/pintercom/users-mappings/sync", secret()));
        assertNotNull(userArtifactId("erwin"));
        assertEquals(keys, column("SELECT global_api_key_mapping_api_key_id FROM global_api_key_mappings").size());
        assertTrue(column("SELECT group_mapping_group_name FROM group_mappings").contains("administrators"));
    }

    @Test
    @Order(8)
    public void licenceStatusAndRefusedRegistration() throws Exception {
        JsonObject st = okObject(pub("GET", "/admin/licensing/status", null));
        assertFalse(st.getAsJsonObject("base").get("hasLicense").getAsBoolean());
        assertFalse(st.getAsJsonObject("base").get("valid").getAsBoolean());
        assertFalse(st.getAsJsonObject("features").get("governAllowed").getAsBoolean());
        JsonObject intercomStatus = okObject(intercom("/api/intercom/get-licensing-status", secret()));
        assertFalse(intercomStatus.get("hasLicense").getAsBoolean());
        assertTrue(okObject(env.get("/dip/api/admin/get-limits-status")).has("licensedProfiles"));

        String licence = "{\"content\":{\"licenseId\":\"l1\",\"licenseKind\":\"ENTERPRISE\",\"expiresOn\":0,\"properties\":{}},\"signature\":\"AAAA\"}";
        assertNotEquals(200, pub("POST", "/admin/licensing/license", licence).statusCode());
        assertNotEquals(200, env.post("/dip/api/registration/set-offline-license", "license", licence).statusCode());
        assertNotEquals(200, env.post("/dip/api/registration/post-initial-register-licensed", "license", licence).statusCode());
        HttpResponse<String> community = env.post("/dip/api/registration/initial-register-community", "userFirstName", "a",
                "userLastName", "b", "userEmail", "a@example.com", "instanceId", "i", "license", licence);
        assertNotEquals(200, community.statusCode());
        assertTrue(community.body().contains("not allowed"), community.body());
        assertFalse(Files.exists(env.home.resolve("config/license.json")), "a licence was stored");
        assertFalse(okObject(pub("GET", "/admin/licensing/status", null)).getAsJsonObject("base").get("hasLicense").getAsBoolean());
    }

    @Test
    @Order(9)
    public void securityAudit() throws Exception {
        JsonObject matrix = okObject(env.get("/dip/api/security/get-authorization-matrix"));
        assertTrue(matrix.getAsJsonObject("perUser").toString().contains("\"alice\""));
        assertTrue(matrix.getAsJsonObject("perGroup").getAsJsonArray("groups").toString().contains("administrators"));
        assertEquals(matrix.getAsJsonObject("perGroup"), okObject(pub("GET", "/admin/authorization-matrix", null)).getAsJsonObject("perGroup"));

        ok(pub("POST", "/admin/audit/custom/test-event", "{\"what\":\"hello audit\"}"));
        JsonArray buffer = ok(env.get("/dip/api/security/get-audit-buffer?includeAllCalls=false")).getAsJsonArray();
        boolean found = false;
        for (JsonElement e : buffer) {
            JsonObject o = e.getAsJsonObject();
            if ("custom".equals(o.get("msgType").getAsString()) && "test-event".equals(o.get("customMsgType").getAsString())) {
                assertEquals("hello audit", o.getAsJsonObject("customMsgParams").get("what").getAsString());
                found = true;
            }
        }
        assertTrue(found, "custom event not in the audit buffer");
    }

    @Test
    @Order(10)
    public void nodesDirectory() throws Exception {
        assertEquals("GOVERN", pub("GET", "/admin/get-node-type", null).body().trim());
        String nodeId = pub("GET", "/admin/get-node-id", null).body().trim();
        assertEquals(okObject(env.get("/dip/api/get-configuration")).get("dipInstanceId").getAsString(), nodeId);

        ok(pub("PUT", "/admin/nodes-directory", "{\"enabled\":true,\"eventServerNodeId\":\"ev1\",\"nodes\":[{\"id\":\"ev1\",\"nodeType\":\"EVENT_SERVER\","
                + "\"label\":\"Events\",\"url\":\"http://127.0.0.1:1\",\"apiKey\":\"topsecret\"}]}"));
        String stored = Files.readString(env.home.resolve("config/nodes-directory.json"));
        assertTrue(stored.contains("\"ev1\""));
        assertFalse(stored.contains("topsecret"), "node API key stored in clear");
        // a directory that manages the event server makes the audit trail send to it
        String targets = "";
        for (int i = 0; i < 40 && !targets.contains("EVENT_SERVER"); i++) {
            Thread.sleep(250);
            targets = okObject(pub("GET", "/admin/general-settings", null)).getAsJsonObject("auditTrailSettings").toString();
        }
        assertTrue(targets.contains("\"autoconfigureFromNodesDirectory\":true"), targets);
    }

    // ---------------------------------------------------------------- rules

    @Test
    @Order(20)
    public void rules_userCreationIsValidated() throws Exception {
        String[][] bad = {
            {newUserJson("bad login!", "pw12345", "B"), "ERR_SECURITY_CRUD_INVALID_SETTINGS"},
            {newUserJson("zed", "pw12345", ""), "ERR_SECURITY_CRUD_INVALID_SETTINGS"},
            {newUserJson("zed", "pw1", "Zed"), "ERR_SECURITY_INVALID_NEW_PASSWORD"},
            {newUserJson("alice", "pw12345", "Other alice"), "ERR_SECURITY_USER_EXISTS"},
        };
        for (String[] c : bad) {
            HttpResponse<String> r = env.post("/dip/api/admin/users/create", "user", c[0]);
            assertNotEquals(200, r.statusCode(), c[0]);
            assertEquals(c[1], JsonParser.parseString(r.body()).getAsJsonObject().get("code").getAsString(), r.body());
        }
        JsonElement users = ok(env.get("/dip/api/admin/users/list"));
        assertFalse(hasLogin(users, "zed"));
        assertFalse(hasLogin(users, "bad login!"));
        assertEquals("alice", user(users, "alice").get("displayName").getAsString());

        // without the licence's user security, a new user outside any admin group gets its own admin group
        ok(env.post("/dip/api/admin/users/create", "user", newUserJson("fred", "pw12345", "Fred")));
        String fredGroup = user(ok(env.get("/dip/api/admin/users/list")), "fred").getAsJsonArray("groups").get(0).getAsString();
        assertTrue(fredGroup.matches("fred-admin-.{6}"), fredGroup);
        assertTrue(okObject(pub("GET", "/admin/groups/" + fredGroup, null)).get("admin").getAsBoolean());
    }

    @Test
    @Order(21)
    public void rules_lastAdminDryRunsAndDisabledUsers() throws Exception {
        JsonArray adminLogins = new JsonArray();
        for (JsonElement u : ok(env.get("/dip/api/admin/users/list")).getAsJsonArray()) adminLogins.add(u.getAsJsonObject().get("login"));
        List<String> form = new ArrayList<>();
        for (JsonElement l : adminLogins) { form.add("logins"); form.add(l.getAsString()); }
        String[] kv = form.toArray(new String[0]);
        for (String dryRun : new String[] {"/dip/api/admin/users/prepare-delete", "/dip/api/admin/users/prepare-disable"}) {
            String msgs = ok(env.post(dryRun, kv)).toString();
            assertTrue(msgs.contains("WARN_USER_REMOVING_LAST_ADMIN"), dryRun + ": " + msgs);
        }
        // dry runs change nothing
        JsonElement after = ok(env.get("/dip/api/admin/users/list"));
        assertEquals(adminLogins.size(), after.getAsJsonArray().size());
        assertTrue(user(after, "alice").get("enabled").getAsBoolean());
        assertFalse(artifact(userArtifactId("alice")).getAsJsonObject("artifact").getAsJsonObject("status").get("archived").getAsBoolean());

        // disabling a user ends its sessions and refuses its logins, enabling lets it back
        ok(env.post("/dip/api/admin/users/create", "user", newUserJson("erin", "pw12345", "Erin")));
        HttpClient erin = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
        HttpRequest login = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + env.port + "/dip/api/login"))
                .header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString("login=erin&password=pw12345")).build();
        HttpRequest conf = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + env.port + "/dip/api/get-configuration")).GET().build();
        assertEquals(200, erin.send(login, HttpResponse.BodyHandlers.ofString()).statusCode());
        assertTrue(JsonParser.parseString(erin.send(conf, HttpResponse.BodyHandlers.ofString()).body()).getAsJsonObject().get("loggedIn").getAsBoolean());
        ok(env.post("/dip/api/admin/users/enable-or-disable", "logins", "erin", "enable", "false"));
        assertFalse(JsonParser.parseString(erin.send(conf, HttpResponse.BodyHandlers.ofString()).body()).getAsJsonObject().get("loggedIn").getAsBoolean());
        assertEquals(401, erin.send(login, HttpResponse.BodyHandlers.ofString()).statusCode());
        ok(env.post("/dip/api/admin/users/enable-or-disable", "logins", "erin", "enable", "true"));
        assertEquals(200, erin.send(login, HttpResponse.BodyHandlers.ofString()).statusCode());
    }

    @Test
    @Order(22)
    public void rules_apiKeySecretsAndPermissions() throws Exception {
        JsonObject k = okObject(pub("POST", "/admin/global-api-keys", "{\"label\":\"grouped\",\"groups\":[\"administrators\"]}"));
        String id = k.get("id").getAsString();
        String secret = k.get("key").getAsString();
        String file = Files.readString(env.home.resolve("config/public-apikeys.json"));
        assertFalse(file.contains(secret), "secret stored in clear although keys are hashed");
        assertTrue(file.contains("sha256:"));
        assertFalse(ok(pub("GET", "/admin/global-api-keys", null)).toString().contains(secret));
        assertEquals("GLOBAL_API_KEY_WITH_GROUPS", okObject(pubAs(secret, "GET", "/auth/info")).get("authSource").getAsString());
        assertEquals(200, pubAs(secret, "GET", "/admin/users").statusCode());

        // an edit cannot turn a key with groups into one without, nor change its secret or another key
        HttpResponse<String> legacy = pub("PUT", "/admin/global-api-keys/" + id, "{\"id\":\"" + id + "\",\"label\":\"x\",\"globalPermissions\":{\"admin\":true}}");
        assertEquals(400, legacy.statusCode());
        assertTrue(legacy.body().contains("not allowed"), legacy.body());
        ok(pub("PUT", "/admin/global-api-keys/" + id, "{\"id\":\"" + id + "\",\"label\":\"grouped 2\",\"groups\":[\"administrators\"],\"key\":\"chosen-secret-123\"}"));
        assertEquals(401, pubAs("chosen-secret-123", "GET", "/auth/info").statusCode());
        assertEquals(200, pubAs(secret, "GET", "/auth/info").statusCode());
        assertEquals(400, pub("PUT", "/admin/global-api-keys/" + id, "{\"id\":\"other\",\"label\":\"x\",\"groups\":[]}").statusCode());

        // the grouped key's artifact refers to its groups' artifacts
        String keyArtifact = column("SELECT global_api_key_mapping_artifact_id FROM global_api_key_mappings WHERE global_api_key_mapping_api_key_id = ?", id).get(0);
        String adminsArtifact = column("SELECT group_mapping_artifact_id FROM group_mappings WHERE group_mapping_group_name = 'administrators'").get(0);
        JsonObject ka = artifact(keyArtifact).getAsJsonObject("artifact");
        assertEquals("grouped 2", ka.get("name").getAsString());
        assertTrue(ka.getAsJsonObject("fields").toString().contains("\"" + adminsArtifact + "\""), ka.toString());
        ok(pub("DELETE", "/admin/global-api-keys/" + id, null));
        assertTrue(artifact(keyArtifact).getAsJsonObject("artifact").getAsJsonObject("status").get("archived").getAsBoolean());
    }

    @Test
    @Order(23)
    public void rules_mappingSyncArchivesAndIsIdempotent() throws Exception {
        ok(env.post("/dip/api/security/create-group", "groupData", "{\"name\":\"temps\",\"sourceType\":\"LOCAL\"}"));
        ok(env.post("/dip/api/admin/users/create", "user",
                "{\"login\":\"gina\",\"password\":\"pw12345\",\"displayName\":\"Gina\",\"groups\":[\"temps\",\"administrators\"],\"sourceType\":\"LOCAL\"}"));
        String gina = userArtifactId("gina");
        String temps = column("SELECT group_mapping_artifact_id FROM group_mappings WHERE group_mapping_group_name = 'temps'").get(0);
        assertTrue(artifact(gina).getAsJsonObject("artifact").getAsJsonObject("fields").toString().contains("\"" + temps + "\""));

        String count = "SELECT count(*) FROM artifacts WHERE artifact_blueprint_id IN ('bp.system.user','bp.system.group','bp.system.global_api_key')";
        String before = column(count).get(0);
        ok(env.post("/dip/api/admin/users-mappings/sync"));
        ok(env.post("/dip/api/admin/users-mappings/sync"));
        assertEquals(before, column(count).get(0), "a sync with nothing changed made artifacts");

        // deleting the group archives its artifact and drops it from the user's groups
        ok(env.post("/dip/api/security/delete-group", "groupName", "temps"));
        ok(env.post("/dip/api/admin/users-mappings/sync"));
        assertTrue(artifact(temps).getAsJsonObject("artifact").getAsJsonObject("status").get("archived").getAsBoolean());
        assertFalse(artifact(gina).getAsJsonObject("artifact").getAsJsonObject("fields").toString().contains("\"" + temps + "\""));

        // a login deleted then made again gets a new artifact; the old one stays archived
        ok(env.post("/dip/api/admin/users/delete", "logins", "gina"));
        ok(env.post("/dip/api/admin/users/create", "user", newUserJson("gina", "pw12345", "Gina again")));
        String gina2 = userArtifactId("gina");
        assertNotEquals(gina, gina2);
        assertTrue(artifact(gina).getAsJsonObject("artifact").getAsJsonObject("status").get("archived").getAsBoolean());
        assertEquals("Gina again", artifact(gina2).getAsJsonObject("artifact").get("name").getAsString());
    }
}
