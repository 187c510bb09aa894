// Stand-in for the platform's mail sender factory: registers the mail channel types and builds the sender of a channel.
package com.daltetra.dip.integrations.mail.factory;

import com.daltetra.dip.integrations.IntegrationChannel;
import com.daltetra.dip.integrations.IntegrationChannelsRegistry;
import com.daltetra.dip.integrations.mail.AWSMailSender;
import com.daltetra.dip.integrations.mail.AbstractMailSender;
import com.daltetra.dip.integrations.mail.SMTPSender;

import org.springframework.stereotype.Service;

@Service
public class MailSenderFactory {
    public MailSenderFactory() {
        IntegrationChannelsRegistry.register(SMTPSender.CHANNEL_META);
        IntegrationChannelsRegistry.register(AWSMailSender.CHANNEL_META);
    }

    public AbstractMailSender newSender(IntegrationChannel channel) {
        if (SMTPSender.CHANNEL_META.getType().equals(channel.type)) {
            return new SMTPSender(channel.getConfigurationAs(SMTPSender.SMTPIntegrationChannelConfiguration.class));
        } else if (AWSMailSender.CHANNEL_META.getType().equals(channel.type)) {
            return new AWSMailSender(channel.getConfigurationAs(AWSMailSender.AWSChannelConfiguration.class));
        }
        throw new IllegalArgumentException("Not a mail channel type: " + channel.type);
    }
}
