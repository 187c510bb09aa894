package com.daltetra.gh.core.services.notifications;

import com.daltetra.gh.core.models.notifications.NotificationContext;

import java.io.IOException;
import java.util.Set;

/**
 * Emails are sent asynchronously, so these methods return before any mail goes out, and delivery
 * failures are never reported to the caller.
 */
public interface INotificationsService {
    /**
     * Send an email to a list of users when the context is given
     *
     * @param notificationContext Context of the email to send
     * @param userLogins A set of user logins to send the email to
     */
    void sendEmailToUsers(NotificationContext notificationContext, Set<String> userLogins) throws IOException;

    /**
     * Send an email to all subscribers of a given artifact
     *
     * @param notificationContext Context of the email to send
     * @param artifactId Id of the artifact for which subscribers should receive the email
     * @param userBlacklist A set of user logins that must not receive the notification
     */
    void sendEmailToSubscribers(NotificationContext notificationContext, String artifactId, Set<String> userBlacklist) throws IOException;
}
