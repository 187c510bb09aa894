package com.daltetra.dip.integrations.mail;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.integrations.IntegrationChannel;
import com.daltetra.dip.integrations.IntegrationChannelsRegistry;
import com.google.gson.Gson;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class SMTPSenderTest {
    private GreenMail greenMail;

    @BeforeEach
    void startServer() {
        greenMail = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP).dynamicPort());
        greenMail.start();
    }

    @AfterEach
    void stopServer() {
        greenMail.stop();
    }

    @Test
    void sendsThroughTheChannelHostAndPort() throws Exception {
        IntegrationChannelsRegistry.register(SMTPSender.CHANNEL_META);
        String json = "{\"id\": \"mail\", \"type\": \"smtp\", \"configuration\": {\"host\": \"127.0.0.1\", \"port\": "
                + greenMail.getSmtp().getPort() + ", \"defaultSender\": \"govern@example.com\"}}";
        IntegrationChannel channel = new Gson().fromJson(json, IntegrationChannel.class);
        SMTPSender.SMTPIntegrationChannelConfiguration conf = channel.getConfigurationAs(SMTPSender.SMTPIntegrationChannelConfiguration.class);

        SMTPSender sender = new SMTPSender(conf);
        Session session = sender.newSession();
        MimeMessage msg = new MimeMessage(session);
        msg.setFrom(new InternetAddress(conf.computeFromField(null, null, "fallback@example.com")));
        msg.setRecipients(Message.RecipientType.TO, InternetAddress.parse("bob@example.com"));
        msg.setSubject("Sign-off requested");
        msg.setText("Please review", "utf-8");
        sender.send(session, msg, new InfoMessage.InfoMessages());

        assertTrue(greenMail.waitForIncomingEmail(5000, 1));
        MimeMessage received = greenMail.getReceivedMessages()[0];
        assertEquals("Sign-off requested", received.getSubject());
        assertEquals("govern@example.com", received.getFrom()[0].toString());
        assertEquals("bob@example.com", received.getAllRecipients()[0].toString());
    }
}
