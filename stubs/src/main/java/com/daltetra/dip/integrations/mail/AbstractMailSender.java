// Stand-in for the platform's mail sender base: a javax.mail session for a mail channel and a send.
package com.daltetra.dip.integrations.mail;

import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.integrations.IntegrationChannel;

import javax.mail.Message;
import javax.mail.Session;

public abstract class AbstractMailSender {
    public abstract Session newSession();

    public abstract void send(Session session, Message message, InfoMessage.InfoMessages messages) throws Exception;

    /** Settings common to mail channels. */
    public abstract static class MailChannelConfiguration extends IntegrationChannel.IntegrationChannelConfiguration {
        /** Sender address used when the caller does not ask for one. */
        public String defaultSender;

        /**
         * The sender of a mail: the requested one, else the channel's default, else the user's
         * address, else the fallback; null if all are blank.
         */
        public String computeFromField(String requestedFrom, String userEmail, String fallbackFrom) {
            for (String s : new String[] { requestedFrom, defaultSender, userEmail, fallbackFrom }) {
                if (s != null && !s.isBlank()) {
                    return s;
                }
            }
            return null;
        }
    }
}
