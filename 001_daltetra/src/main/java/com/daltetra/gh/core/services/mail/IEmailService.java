/*
 * Contract for checking the mail channel setting and sending an email.
 */
package com.daltetra.gh.core.services.mail;

import java.io.IOException;

public interface IEmailService {

  boolean emailChannelActivated() throws IOException;

  void send(String to, String subject, String body) throws Exception;

}
