// Stand-in for the platform's SMTP mail sender: sends through javax.mail to the host and port of the channel.
package com.daltetra.dip.integrations.mail;

import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.integrations.IntegrationChannel;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.server.SpringUtils;

import java.util.Properties;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;

import org.apache.log4j.Logger;

public class SMTPSender extends AbstractMailSender {
    public static final IntegrationChannel.ChannelMeta CHANNEL_META = new IntegrationChannel.ChannelMeta("smtp", SMTPIntegrationChannelConfiguration.class);

    public static class SMTPIntegrationChannelConfiguration extends MailChannelConfiguration {
        public String host;
        public int port = 25;
        /** Upgrade the connection with STARTTLS. */
        public boolean useTLS;
        /** Connect over SSL/TLS from the start (SMTPS). */
        public boolean useSSL;
        public String login;
        /** May be encrypted with the instance key. */
        public String password;

        @Override
        public void encryptFields(PasswordEncryptionService encryptionService) {
            password = encryptIfClear(encryptionService, password);
        }
    }

    private final SMTPIntegrationChannelConfiguration conf;

    public SMTPSender(SMTPIntegrationChannelConfiguration conf) {
        this.conf = conf;
    }

    @Override
    public Session newSession() {
        if (conf.host == null || conf.host.isBlank()) {
            throw new IllegalArgumentException("The SMTP channel has no host");
        }
        String proto = conf.useSSL ? "smtps" : "smtp";
        Properties props = new Properties();
        props.put("mail.transport.protocol", proto);
        props.put("mail." + proto + ".host", conf.host);
        props.put("mail." + proto + ".port", String.valueOf(conf.port));
        props.put("mail." + proto + ".auth", String.valueOf(hasLogin()));
        props.put("mail." + proto + ".connectiontimeout", "30000");
        props.put("mail." + proto + ".timeout", "60000");
        if (conf.useTLS) {
            props.put("mail.smtp.starttls.enable", "true");
            props.put("mail.smtp.starttls.required", "true");
        }
        return Session.getInstance(props);
    }

    @Override
    public void send(Session session, Message message, InfoMessage.InfoMessages messages) throws Exception {
        String proto = conf.useSSL ? "smtps" : "smtp";
        try (Transport transport = session.getTransport(proto)) {
            if (hasLogin()) {
                transport.connect(conf.host, conf.port, conf.login, clearPassword());
            } else {
                transport.connect();
            }
            message.saveChanges();
            transport.sendMessage(message, message.getAllRecipients());
            logger.info("Mail sent through " + conf.host + ":" + conf.port);
        } catch (Exception e) {
            logger.error("Failed to send mail through " + conf.host + ":" + conf.port, e);
            throw e;
        }
    }

    private boolean hasLogin() {
        return conf.login != null && !conf.login.isBlank();
    }

    private String clearPassword() throws Exception {
        if (conf.password == null || conf.password.isEmpty()) {
            return conf.password;
        }
        return SpringUtils.getBean(PasswordEncryptionService.class).decryptIfEncrypted(conf.password);
    }

    private static final Logger logger = Logger.getLogger("dku.integrations.mail.smtp");
}
