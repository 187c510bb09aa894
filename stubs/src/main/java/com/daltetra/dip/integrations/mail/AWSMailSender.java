// Stand-in for the platform's AWS mail sender: cloud mail is not available here, so it refuses to send.
package com.daltetra.dip.integrations.mail;

import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.integrations.IntegrationChannel;
import com.daltetra.dip.security.PasswordEncryptionService;

import java.io.IOException;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.Session;

import org.apache.log4j.Logger;

public class AWSMailSender extends AbstractMailSender {
    public static final IntegrationChannel.ChannelMeta CHANNEL_META = new IntegrationChannel.ChannelMeta("aws-ses-mail", AWSChannelConfiguration.class);

    public static class AWSChannelConfiguration extends MailChannelConfiguration {
        public String region;
        public String accessKey;
        public String secretKey;

        @Override
        public void encryptFields(PasswordEncryptionService encryptionService) {
            secretKey = encryptIfClear(encryptionService, secretKey);
        }
    }

    public AWSMailSender(AWSChannelConfiguration conf) {
    }

    @Override
    public Session newSession() {
        return Session.getInstance(new Properties());
    }

    @Override
    public void send(Session session, Message message, InfoMessage.InfoMessages messages) throws IOException {
        logger.error("Cannot send mail: AWS mail channels are not available");
        throw new IOException("AWS mail channels are not available");
    }

    private static final Logger logger = Logger.getLogger("dku.integrations.mail.aws");
}
