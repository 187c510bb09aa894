/*
 * Sends notification emails without blocking the caller. Each public method checks that the email
 * channel is activated, then submits a Sender task to a cached thread pool. Inside one new
 * read-only transaction, the Sender first lets its subclass fill recipientsLogins, either with
 * explicit logins or with an artifact's subscribers minus a blacklist. It then enriches the shared
 * NotificationContext with breadcrumbs, the external URL, all enabled users and per-artifact
 * permissions. Finally it renders the FreeMarker template once per recipient. The FreeMarker
 * Configuration must be set up by init before any task runs.
 */
package com.daltetra.gh.core.services.notifications;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.dao.DkuGroup;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.Pair;
import com.daltetra.gh.core.models.enriched.EnrichedArtifact;
import com.daltetra.gh.core.models.notifications.NotificationContext;
import com.daltetra.gh.core.models.notifications.common.ArtifactTemplateContext;
import com.daltetra.gh.core.models.roles.permissions.EffectivePermissionsItem;
import com.daltetra.gh.core.services.artifacts.IArtifactsDataService;
import com.daltetra.gh.core.services.mail.IEmailService;
import com.daltetra.gh.core.services.roles_and_permissions.IRolesAndPermissionsService;
import com.daltetra.gh.core.services.subscriptions.ISubscriptionsService;
import com.daltetra.gh.core.services.utils.ITransactionHandler;
import com.daltetra.gh.dao.UsersDAO;
import com.daltetra.gh.server.services.GeneralSettingsService;
import com.daltetra.gh.server.services.UsersService;

import freemarker.template.Configuration;
import freemarker.template.Template;

import java.io.IOException;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class NotificationsService implements INotificationsService {

    public static final String DATE_FORMAT = "MMM dd, yyyy";

    /**
     * The hh:mma part gives a 12-hour clock followed by the AM/PM marker, and the zone is shown in
     * parentheses.
     */
    public static final String DATE_TIME_FORMAT = "MMM dd, yyyy hh:mma (z)";

    /**
     * A single Configuration is shared by all Sender tasks, which load templates from it by the
     * path that the context supplies.
     */
    private final Configuration cfg = new Configuration(Configuration.VERSION_2_3_30);

    /**
     * A cached pool creates threads on demand and reuses idle ones, so the number of notifications
     * sent at the same time has no fixed bound.
     */
    private final ExecutorService threadPool = Executors.newCachedThreadPool();

    @Autowired
    private ITransactionHandler transactionHandler;

    @Autowired
    private IEmailService emailService;

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private UsersService usersService;

    @Autowired
    private ISubscriptionsService subscriptionsService;

    @Autowired
    private IRolesAndPermissionsService rolesAndPermissionsService;

    @Autowired
    private GeneralSettingsService generalSettingsService;

    @Autowired
    private IArtifactsDataService artifactsDataService;

    @PostConstruct
    public void init() throws IOException {
        cfg.setDirectoryForTemplateLoading(DKUApp.getResourceFile("govern", "mails"));
        cfg.setLocale(Locale.ENGLISH);
        cfg.setDateFormat(DATE_FORMAT);
        cfg.setDateTimeFormat(DATE_TIME_FORMAT);
    }

    @Override
    public void sendEmailToUsers(NotificationContext notificationContext, Set<String> userLogins) throws IOException {
        // When the channel is off, the notification is dropped with only a debug log; when it is
        // on, the Future from submit is discarded, so send failures never reach the caller.
        if (emailService.emailChannelActivated()) {
            Sender sender = new ExplicitSender(notificationContext, userLogins);
            threadPool.submit(sender);
        } else {
            logger.debug("Email channel disabled or not configured, no mail sent");
        }
    }

    @Override
    public void sendEmailToSubscribers(NotificationContext notificationContext, String artifactId, Set<String> userBlacklist) throws IOException {
        if (emailService.emailChannelActivated()) {
            SubscriberSender sender = new SubscriberSender(notificationContext, artifactId, userBlacklist);
            threadPool.submit(sender);
        } else {
            logger.debug("Email channel disabled or not configured, no mail sent");
        }
    }

    /**
     * Renders the template for the current context state and splits the output on the first
     * newline only. For example, "Hi\nL1\nL2" gives the subject "Hi" and the body "L1\nL2". Output
     * with no newline makes email[1] throw, which the per-user catch in enrichAndSend logs.
     */
    private void sendEmail(Template template, NotificationContext context, String to) throws Exception {
        StringWriter w = new StringWriter();
        template.process(context.buildTemplateModel(), w);

        // First line is the email subject, the rest is the email body
        String[] email = w.toString().split("\n", 2);
        String subject = email[0];
        String body = email[1];
        emailService.send(to, subject, body);
    }

    /**
     * Builds a map from login to the pair (user, governArchitect flag) for enabled users only,
     * inside its own read transaction. Collectors.toMap would throw IllegalStateException if two
     * users shared a login.
     */
    private Map<String, Pair<UsersDAO.User, Boolean>> loadUserLoginToUserMap() throws IOException {
        try (Transaction t = transactionService.beginRead()) {
            // Groups are listed once, outside the per-user lambda, so every user is matched
            // against the same list.
            List<? extends DkuGroup> groups = usersService.listGroups();

            return usersService.listUsersInternalUnsafeEnabledOnly().stream()
                    .map(u -> {
                        UsersDAO.GroupPermissions computed = UsersDAO.GroupPermissions.baseGroupPermissionsForUnion();
                        for (DkuGroup group : groups) {
                            // Membership is matched by group name, and permissions are folded by
                            // union starting from the base value. Names the user lists that match
                            // no existing group are ignored.
                            if (u.groups.contains(group.getName())) {
                                computed = computed.union((UsersDAO.Group) group);
                            }
                        }

                        return new Pair<>(u, computed.isGovernArchitect());
                    })
                    .collect(Collectors.toMap(p -> p.first.login, Function.identity()));
        }
    }

    private String loadGhExternalUrlOrNull() throws IOException {
        try (Transaction t = transactionService.beginRead()) {
            // A null or blank studioExternalUrl becomes null, so the caller sets the URL only when
            // it is configured.
            return StringUtils.defaultIfBlank(generalSettingsService.read().studioExternalUrl, null);
        }
    }


    /**
     * Base class for the pool task. prepareSending must leave recipientsLogins filled before
     * enrichAndSend reads it; ExplicitSender fills it in its constructor instead.
     */
    private abstract class Sender implements Runnable {

        NotificationContext notificationContext;
        Set<String> recipientsLogins;

        Sender(NotificationContext notificationContext) {
            this.notificationContext = notificationContext;
        }

        @Override
        public void run() {
            try {
                // Both steps share one new read-only transaction, so subscribers, artifacts, users
                // and permissions are all read inside it.
                transactionHandler.runInNewReadOnlyTransaction(() -> {
                    prepareSending();
                    enrichAndSend();
                });
            } catch (Throwable e) {
                logger.error("Failed to send the notification email to users", e);
            }
        }

        abstract void prepareSending() throws IOException;

        /**
         * Enrichment happens once per task, before the recipient loop, and only the current-user
         * login changes between emails.
         */
        protected void enrichAndSend() throws IOException {
            // Load email template
            Template template = cfg.getTemplate(notificationContext.getEmailTemplatePath());

            List<ArtifactTemplateContext> artifactsToGetBreadcrumbsFor = notificationContext.getArtifactContextsToEnrichWithBreadcrumb();

            for (ArtifactTemplateContext artifactContext : artifactsToGetBreadcrumbsFor) {
                // Each listed artifact context gets its breadcrumb, built from the artifact's own
                // id and its ancestry.
                artifactContext.setBreadcrumb(artifactsDataService.getArtifactAndAncestry(artifactContext.getAssociatedEnrichedArtifact().artifact.id));
            }

            // Load GH URL
            String ghUrl = loadGhExternalUrlOrNull();
            if (ghUrl != null) {
                notificationContext.setGhUrl(ghUrl);
            }

            // Load list of every users once for all
            Map<String, Pair<UsersDAO.User, Boolean>> loginToUserMapping = loadUserLoginToUserMap();

            // Keeps only target recipients that have an email address
            Map<String, Pair<UsersDAO.User, Boolean>> recipientsMapping = recipientsLogins.stream().filter(loginToUserMapping::containsKey)
                    .map(loginToUserMapping::get)
                    .filter((u) -> StringUtils.isNotBlank(u.first.email))
                    .collect(Collectors.toMap(u -> u.first.login, Function.identity()));

            // Compute and set the relevant list of data for user enrichment
            notificationContext.enrichWithUsers(loginToUserMapping.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().first)));

            // Compute for each artifact the permissions items for recipients and set it on the context
            Map<String, Map<String, EffectivePermissionsItem>> permissionMapping = new HashMap<>();
            // Permissions are computed once per distinct artifact id, from a map of recipient
            // login to governArchitect flag. For example, with recipients u1 (architect) and u2,
            // the map is {u1: true, u2: false}. Recipients without an email were already dropped
            // when recipientsMapping was built.
            for (EnrichedArtifact enrichedArtifact : notificationContext.retrieveAllEnrichedArtifactChildren()) {
                if (!permissionMapping.containsKey(enrichedArtifact.artifact.id)) {
                    permissionMapping.put(enrichedArtifact.artifact.id, rolesAndPermissionsService.computeAllUsersEffectivePermissionsItemAtExistingArtifactLevel(enrichedArtifact, recipientsMapping.entrySet().stream()
                            .collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().second))));
                }
            }
            // The result maps artifact id to a map of login to permission item, covering only the
            // recipients.
            notificationContext.enrichWithPermissions(permissionMapping);

            // Send email for each user
            for (Pair<UsersDAO.User, Boolean> userInfo : recipientsMapping.values()) {
                // Each recipient has its own try block, so one failed render or send does not stop
                // the others.
                UsersDAO.User user = userInfo.first;
                try {
                    String userEmail = user.getEmail();
                    // recipientsMapping already excluded users whose email field is blank; this is
                    // a second check, done through getEmail().
                    if (StringUtils.isBlank(userEmail)) {
                        logger.warnV("User '%s' does not have an email address set", user.getLogin());
                    } else {
                        // The context is shared across loop iterations, so the current login must
                        // be set before userShouldReceiveNotification and before rendering;
                        // otherwise the previous recipient's view would be used.
                        notificationContext.enrichWithCurrentUserLogin(user.getLogin());
                        if (notificationContext.userShouldReceiveNotification()) {
                            // Send the email to current user
                            sendEmail(template, notificationContext, userEmail);
                        } else {
                            logger.warnV("User '%s' does not have read permission on artifact", user.getLogin());
                        }
                    }
                } catch (Exception e) {
                    logger.errorV(e, "Unable to send an email to user '%s'", user.getLogin());
                }
            }
        }
    }


    /**
     * Picks recipients from the artifact's subscribers and records why each one is subscribed.
     */
    private class SubscriberSender extends Sender {

        String artifactId;
        Set<String> userBlacklist;
        Map<String, EnrichedArtifact> subscribersWithReason;

        SubscriberSender(NotificationContext notificationContext, String artifactId, Set<String> userBlacklist) {
            super(notificationContext);
            this.artifactId = artifactId;
            this.userBlacklist = userBlacklist;
        }

        @Override
        void prepareSending() throws IOException {
            // Load the list of all subscribers
            subscribersWithReason = subscriptionsService.getSubscribersAndReason(artifactId);
            // Blacklisted logins are removed from the recipients only. For example, subscribers
            // {a, b, c} with blacklist {b} give recipients {a, c}. The full subscriber map,
            // including b, is still passed to the context on the next line.
            recipientsLogins = subscribersWithReason.keySet().stream().filter(user -> !userBlacklist.contains(user)).collect(Collectors.toSet());

            // Compute and set the relevant list of subscribers and the subscription reason
            notificationContext.enrichWithSubscriptionReasons(subscribersWithReason);
            notificationContext.setNotificationArtifact(artifactsDataService.getArtifact(artifactId));
        }
    }
    
    /**
     * Recipients are fixed when the task is built, so prepareSending has nothing to load.
     */
    private class ExplicitSender extends Sender {

        ExplicitSender(NotificationContext notificationContext, Set<String> recipientsLogins) {
            super(notificationContext);
            this.recipientsLogins = recipientsLogins;
        }

        @Override
        void prepareSending() {
            // explicit sender has nothing to prepare
        }
    }

    /**
     * The static logger is shared by the outer service and every inner Sender task.
     */
    private static final DKULogger logger = DKULogger.getLogger("gh.services.notifications");
}
