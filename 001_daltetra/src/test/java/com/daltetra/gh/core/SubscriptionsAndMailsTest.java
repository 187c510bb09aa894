package com.daltetra.gh.core;

import static com.daltetra.gh.testsupport.GovernTestEnv.check;
import static com.daltetra.gh.testsupport.GovernTestEnv.okObject;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.daltetra.gh.testsupport.GovernTestEnv;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Subscriptions through the UI, and the notification mail that a sign-off request sends
 * through the SMTP channel named by the general settings, to an SMTP server on the loopback address.
 */
public class SubscriptionsAndMailsTest {
    private static GovernTestEnv env;
    private static GreenMail smtp;
    private static String apiKey;

    @BeforeAll
    static void start() throws Exception {
        // Port 0 with dynamicPort picks a free port on the loopback address. It starts before the
        // server so the settings can record that port.
        smtp = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP).dynamicPort());
        smtp.start();
        env = new GovernTestEnv();
        check(env.dku("init-db"));
        check(env.dku("add-user", "-password", "secret", "-admin", "alice"));
        // Only this user gets a mail address; the assertion on the recipient count relies on it.
        check(env.dku("add-user", "-password", "secret", "-email", "bob@example.com", "-displayName", "Bob Reviewer", "bob"));
        check(env.dku("add-user", "-password", "secret", "carol"));
        apiKey = env.addAdminApiKey();
        // the admin's mail settings: an SMTP channel, chosen as the mail channel
        Path settings = env.home.resolve("config/general-settings.json");
        // The settings file is edited before the server starts.
        JsonObject gs = JsonParser.parseString(Files.readString(settings)).getAsJsonObject();
        JsonObject conf = new JsonObject();
        conf.addProperty("host", "127.0.0.1");
        conf.addProperty("port", smtp.getSmtp().getPort());
        JsonObject channel = new JsonObject();
        channel.addProperty("id", "mail-out");
        channel.addProperty("type", "smtp");
        channel.add("configuration", conf);
        JsonArray channels = new JsonArray();
        channels.add(channel);
        gs.add("integrationChannels", channels);
        // Must equal the id of the channel above, or no SMTP channel is used for mail.
        gs.addProperty("emailChannelId", "mail-out");
        gs.addProperty("studioMailAddress", "govern@example.com");
        // The prefix of the artifact link checked in the mail body; with the trailing slash the
        // link reads base + "artifact/" + id.
        gs.addProperty("studioExternalUrl", "http://govern.example.com/");
        Files.writeString(settings, gs.toString());
        env.startServer();
    }

    @AfterAll
    static void stop() throws Exception {
        // finally stops the SMTP server even when closing the environment throws.
        try {
            env.close();
        } finally {
            smtp.stop();
        }
    }

    private static String newBundle(String name) throws Exception {
        return okObject(env.publicApi("POST", "/artifacts", apiKey, "{\"blueprintVersionId\": {\"blueprintId\": \"bp.system.govern_bundle\","
                + " \"versionId\": \"bv.system.default\"}, \"name\": \"" + name + "\", \"status\": {\"stepId\": \"review\"}}"))
                .get("artifactId").getAsString();
    }

    @Test
    public void signoffApprovalRequestMailsTheApprover() throws Exception {
        String id = newBundle("Churn bundle");
        // bob reviews this bundle; the provided sign-off of the review step asks the reviewers' approval
        okObject(env.publicApi("POST", "/artifact-role-assignments", apiKey, "{\"artifactId\": \"" + id + "\", \"roleAssignmentsRules\": {\"ro.reviewer\":"
                + " [{\"criteria\": [], \"userContainers\": [{\"type\": \"user\", \"login\": \"bob\"}], \"fieldIds\": []}]}}"));
        String signoff = "/artifact/" + id + "/workflow/step/review/signoff";
        // the artifact's step has its sign-off from the step's configuration
        assertEquals("NOT_STARTED", okObject(env.publicApi("GET", signoff, apiKey, null)).get("status").getAsString());
        JsonObject status = okObject(env.publicApi("POST", signoff + "/update-status", apiKey, "{\"targetStatus\": \"WAITING_FOR_APPROVAL\"}"));
        assertEquals("WAITING_FOR_APPROVAL", status.get("status").getAsString());

        // The mail is sent asynchronously, so the test waits up to 30 s for one message.
        assertTrue(smtp.waitForIncomingEmail(30_000, 1), "no mail reached the SMTP server");
        MimeMessage mail = smtp.getReceivedMessages()[0];
        assertEquals("bob@example.com", mail.getAllRecipients()[0].toString());
        assertEquals("govern@example.com", mail.getFrom()[0].toString());
        assertEquals("Approval requested on Churn bundle", mail.getSubject());
        String body = GreenMailUtil.getBody(mail);
        assertTrue(body.contains("http://govern.example.com/artifact/" + id), body);
        // The role rule names a single user, so exactly one message arrives.
        assertEquals(1, smtp.getReceivedMessages().length, "only bob is an approver with a mail address");
    }

    @Test
    public void usersSubscribeAndUnsubscribeThroughTheUi() throws Exception {
        String id = newBundle("Subscribed bundle");
        assertEquals(200, env.login("carol", "secret").statusCode());
        // The UI calls use the session opened by the login above.
        JsonObject sub = okObject(env.post("/dip/api/subscriptions/subscribe", "artifactId", id, "subscriptionLevel", "FULL"));
        assertEquals("FULL", sub.get("subscriptionLevel").getAsString());
        assertEquals("carol", sub.getAsJsonObject("subscriptionId").get("userLogin").getAsString());
        assertEquals(id, sub.getAsJsonObject("subscriptionId").get("artifactId").getAsString());

        // unsubscribing keeps an explicit opt-out
        JsonObject unsub = okObject(env.post("/dip/api/subscriptions/unsubscribe", "artifactId", id));
        // Unsubscribing stores the level ENO instead of removing the subscription.
        assertEquals("ENO", unsub.get("subscriptionLevel").getAsString());

        // only the levels YES and FULL can be asked for
        HttpResponse<String> r = env.post("/dip/api/subscriptions/subscribe", "artifactId", id, "subscriptionLevel", "ENO");
        assertTrue(r.statusCode() >= 400 && r.body().contains("Can only subscribe at levels YES and FULL"), r.body());
        assertEquals(200, env.post("/dip/api/logout").statusCode());
        // and only signed-in users subscribe
        assertEquals(401, env.post("/dip/api/subscriptions/subscribe", "artifactId", id, "subscriptionLevel", "YES").statusCode());
    }
}
