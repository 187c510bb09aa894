/*
 * Sends an HTML email through the mail integration channel that the general settings name, and
 * reports whether such a channel id is set. Settings are read inside a short read transaction.
 * send picks the channel by id, builds an AWS or SMTP sender from its configuration, and works out
 * the sender address. It then builds a MIME message with makeMessage and hands delivery to a
 * background thread pool. send returns once the task is queued, so its own exceptions come only
 * from the settings lookup and message building.
 */
package com.daltetra.gh.core.services.mail;

import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.integrations.IntegrationChannel;
import com.daltetra.dip.integrations.mail.AWSMailSender;
import com.daltetra.dip.integrations.mail.AbstractMailSender;
import com.daltetra.dip.integrations.mail.SMTPSender;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.gh.dao.GeneralSettingsDAO;

import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.apache.commons.lang.StringUtils;
import org.apache.directory.api.util.Strings;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class EmailService implements IEmailService {

  @Autowired private GeneralSettingsDAO generalSettingsDAO;
  @Autowired private TransactionService transactionService;

  /**
   * Cached pool shared by every send call: it creates threads on demand and reuses idle ones, so
   * each delivery runs off the caller's thread.
   */
  private final ExecutorService threadPool = Executors.newCachedThreadPool();

  @Override
  public boolean emailChannelActivated() throws IOException {
    // The read transaction is closed by try-with-resources before the result is returned.
    try (Transaction t = transactionService.beginRead()) {
      final GeneralSettingsDAO.GeneralSettings settings = generalSettingsDAO.read();
      // True only when an id is set; it does not check that a channel with that id exists.
      return StringUtils.isNotBlank(settings.emailChannelId);
    }
  }

  @Override
  public void send(String to, String subject, String body) throws Exception {
    // Both finals are assigned once in the AWS or SMTP branch, and the last branch throws, so they
    // are definitely assigned after the block.
    final AbstractMailSender sender;
    final String fromField;

    // start general settings scope
    {
      // The transaction covers only the settings read, so it is closed before the session is built
      // and the message is sent.
      try (Transaction t = transactionService.beginRead()) {
        final GeneralSettingsDAO.GeneralSettings settings = generalSettingsDAO.read();
        if (StringUtils.isBlank(settings.emailChannelId)) {
          throw new NotFoundException("The mail integration channel id is not set");
        }
        // The first configured channel whose id matches the settings id is used; if none matches,
        // a NotFoundException naming the id is thrown.
        final IntegrationChannel mailChannel = settings.integrationChannels.stream()
            .filter(channel -> Strings.equals(channel.getId(),settings.emailChannelId)).findFirst()
            .orElseThrow(
                () -> new NotFoundException("The mail integration channel does not exist: " + settings.emailChannelId));

        // The channel type string chooses the sender implementation; the configuration is read as
        // the class that matches that type.
        if (mailChannel.type.equals(AWSMailSender.CHANNEL_META.getType())) {
          final AWSMailSender.AWSChannelConfiguration conf = mailChannel.getConfigurationAs(AWSMailSender.AWSChannelConfiguration.class);
          sender = new AWSMailSender(conf);
          fromField = conf.computeFromField(null, null, settings.studioMailAddress);
        } else if (mailChannel.type.equals(SMTPSender.CHANNEL_META.getType())) {
          final SMTPSender.SMTPIntegrationChannelConfiguration conf = mailChannel.getConfigurationAs(SMTPSender.SMTPIntegrationChannelConfiguration.class);
          sender = new SMTPSender(conf);
          fromField = conf.computeFromField(null, null, settings.studioMailAddress);
        } else {
          throw new IllegalArgumentException("Unknown mail messaging channel type: " + mailChannel.type);
        }
      }
    }
    // end general settings scope

    final Session session = sender.newSession();
    final Message msg = makeMessage(session,fromField, to, subject, body);

    logger.info("Message ready to be sent");

    // The anonymous task captures the final sender, session and msg; its returned "sent" value and
    // a fresh InfoMessages collector are not read by send.
    threadPool.submit(new Callable<String>() {
      @Override
      public String call() throws Exception {
        sender.send(session,msg, new InfoMessage.InfoMessages());
        return "sent";
      }
    });
  }

  private Message makeMessage(Session session, String from, String to, String subject, String body) throws Exception{
    String senderAddress = null;
    if (StringUtils.isNotBlank(from)) {
      senderAddress = from;
    } else {
      senderAddress = to;
    }
    final InternetAddress sender = new InternetAddress(senderAddress);
    final Message mail = new MimeMessage(session);
    mail.setFrom(sender);
    // InternetAddress.parse accepts a comma-separated list, so to may name several recipients,
    // while the sender address above must be a single address.
    mail.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to));
    mail.setSubject(subject);
    Multipart multipart = new MimeMultipart();
    MimeBodyPart messageBodyPart = new MimeBodyPart();
    // The body is sent as one HTML part in UTF-8 inside a multipart container.
    messageBodyPart.setText(body, "utf-8", "html");
    multipart.addBodyPart(messageBodyPart);
    mail.setContent(multipart);
    return mail;
  }

  /**
   * All log output of this class goes to the "gh.emails" logger.
   */
  private static final Logger logger = Logger.getLogger("gh.emails");

}
