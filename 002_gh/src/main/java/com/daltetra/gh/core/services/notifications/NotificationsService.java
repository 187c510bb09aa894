/*
 * Sends notification emails from FreeMarker templates in the background. The public entry points
 * check that the email channel is active and then hand a Sender to a thread pool, so callers
 * return before any mail goes out. Each Sender runs in its own read transaction and first collects
 * recipients: explicit logins, or an artifact's subscribers minus a blacklist. It then enriches
 * the shared NotificationContext with breadcrumbs, the external URL, users and per-artifact
 * permissions, and renders the template once per recipient. Failures are logged, never rethrown.
 */
package com.daltetra.gh.core.services.notifications;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.dao.DkuGroup;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.Pair;
import com.daltetra.dss.shadelib.com.google.common.base.Stopwatch;
import com.daltetra.gh.core.models.enriched.EnrichedArtifact;
import com.daltetra.gh.core.models.notifications.NotificationContext;
import com.daltetra.gh.core.models.notifications.common.ArtifactTemplateContext;
import com.daltetra.gh.core.models.roles.permissions.EffectivePermissionsItem;
import com.daltetra.gh.core.services.artifacts.IArtifactsDataService;
import com.daltetra.gh.core.services.mail.IEmailService;
import com.daltetra.gh.core.services.roles_and_permissions.IRolesAndPermissionsService;
import com.daltetra.gh.core.services.subscriptions.ISubscriptionsService;
import com.daltetra.gh.core.services.utils.ITransactionHandler;
import com.daltetra.gh.core.services.utils.ITransactionScope;
import com.daltetra.gh.dao.UsersDAO.Group;
import com.daltetra.gh.dao.UsersDAO.GroupPermissions;
import com.daltetra.gh.dao.UsersDAO.User;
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
import java.util.Map.Entry;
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
	/**
	 * FreeMarker date pattern: an abbreviated month followed by a two-digit day and the year,
	 * rendered with the English locale set in init.
	 */
	public static final String DATE_FORMAT = "MMM dd, yyyy";
	public static final String DATE_TIME_FORMAT = "MMM dd, yyyy hh:mma (z)";

	/**
	 * One configuration is shared by every Sender; init must set its template directory before any
	 * template is loaded.
	 */
	private final Configuration cfg = new Configuration(Configuration.VERSION_2_3_30);
	/**
	 * A cached pool creates threads on demand and has no upper bound, so each submitted Sender may
	 * get its own thread.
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
	
	/**
	 * Spring runs this before the bean serves calls, so templates always resolve against the
	 * resource directory set here.
	 */
	@PostConstruct
	public void init() throws IOException {
		cfg.setDirectoryForTemplateLoading(DKUApp.getResourceFile("govern", "mails"));
		cfg.setLocale(Locale.ENGLISH);
		cfg.setDateFormat(DATE_FORMAT);
		cfg.setDateTimeFormat(DATE_TIME_FORMAT);
	}

	@Override
	public void sendEmailToUsers(final AuthCtx authCtx, final NotificationContext notificationContext, final Set<String> userLogins) throws IOException {

		// When the channel is inactive, nothing is queued and the call returns normally.
		if (emailService.emailChannelActivated()) {
			final Sender sender = new ExplicitSender(authCtx, notificationContext, userLogins);
			// The returned Future is dropped, so a failure shows up only in the log written by
			// Sender.run.
			threadPool.submit(sender);
		} else {
			logger.debug(() -> "Email channel disabled or not configured, no mail sent");
		}
	}

	@Override
	public void sendEmailToSubscribers(final AuthCtx authCtx, final NotificationContext notificationContext, final String artifactId,
			final Set<String> userBlacklist) throws IOException  {
		if (emailService.emailChannelActivated()) {
			final SubscriberSender sender = new SubscriberSender(authCtx, notificationContext, artifactId, userBlacklist);
			threadPool.submit(sender);
		} else {
			logger.debug(() -> "Email channel disabled or not configured, no mail sent");
		}
	}

	/**
	 * The rendered output's first line becomes the subject and the rest becomes the body. For
	 * example, "Hi\nline1\nline2" gives subject "Hi" and body "line1\nline2". A template must
	 * therefore end its first line with a newline, or reading email[1] throws.
	 */
	private void sendEmail(AuthCtx authCtx, Template template, NotificationContext context, String to) throws Exception {
		StringWriter w = new StringWriter();
		template.process(context.buildTemplateModel(), w);
		final String[] email = w.toString().split("\n", 2);
		final String subject = email[0];
		final String body = email[1];
		emailService.send(authCtx, to, subject, body);
		logger.debug(() -> "Email sent: " + to);
	}

	/**
	 * Maps each enabled user's login to the user plus an architect flag. The flag comes from the
	 * base permissions unioned with every group the user belongs to. For example, a user in groups
	 * A and B where only B grants architect gets true. Collectors.toMap throws on a duplicate
	 * login.
	 */
	private Map<String, Pair<User, Boolean>> loadUserLoginToUserMap() throws IOException {
		try (Transaction t = transactionService.beginRead()) {
			final List<? extends DkuGroup> groups = usersService.listGroups();
			return usersService.listUsersInternalUnsafeEnabledOnly().stream().map(u -> {
				var computed = GroupPermissions.baseGroupPermissionsForUnion();
				for (DkuGroup group : groups) {
					if (u.groups.contains(group.getName())) {
						// this group applies -> merge its permission into computed group
						computed = computed.union((Group)group);
					}
				}
				return new Pair<>(u, computed.isGovernArchitect());
			}).collect(Collectors.toMap(p -> p.first.login, Function.identity()));
		}
	}

	/**
	 * A blank or unset URL becomes null, so the caller keeps the context's existing value.
	 */
	private String loadGhExternalUrlOrNull() throws IOException {
		try (Transaction t = transactionService.beginRead()) {
			return StringUtils.defaultIfBlank(generalSettingsService.read().studioExternalUrl, null);
		}
	}

	/**
	 * Subclasses must set recipientsLogins, in the constructor or in prepareSending, before
	 * enrichAndSend reads it.
	 */
	private abstract class Sender implements Runnable {
		AuthCtx authCtx;
		NotificationContext notificationContext;
		Set<String> recipientsLogins;

		Sender(AuthCtx authCtx, NotificationContext notificationContext) {
			this.notificationContext = notificationContext;
			this.authCtx = authCtx;
		}

		@Override
		public void run() {
			// A single read transaction covers preparation and sending; commit is reached only if
			// both finish without throwing.
			try (ITransactionScope ts = transactionHandler.openNewReadTransaction()) {
				prepareSending();
				enrichAndSend();
				ts.commit();
			}
			catch (Throwable e) {
				logger.error("Failed to send the notification email to users", e);
			}
		}

		abstract void prepareSending() throws IOException;

		protected void enrichAndSend() throws IOException {
			Stopwatch stopwatch = Stopwatch.createStarted();
			logger.debug(() -> "Notification sending started");
			try {
				// If the template can't be loaded, this throws before any recipient is handled, so
				// no email goes out.
				final Template template = cfg.getTemplate(notificationContext.getEmailTemplatePath());

				final List<String> notificationArtifactIds = notificationContext.getArtifactContextsToEnrichWithBreadcrumb().stream().map(context -> context.getAssociatedEnrichedArtifact().artifact.id).toList();
				logger.debug(() -> "Enriching notification with information coming from artifacts: " + String.join(",", notificationArtifactIds));

				final List<ArtifactTemplateContext> artifactsToGetBreadcrumbsFor = notificationContext.getArtifactContextsToEnrichWithBreadcrumb();
				// Each artifact context gets its ancestry chain as a breadcrumb for the template.
				for (ArtifactTemplateContext artifactContext : artifactsToGetBreadcrumbsFor) {
					artifactContext.setBreadcrumb(artifactsDataService.getArtifactAndAncestry(artifactContext.getAssociatedEnrichedArtifact().artifact.id));
				}

				final String ghUrl = loadGhExternalUrlOrNull();
				if (ghUrl != null) {
					notificationContext.setGhUrl(ghUrl);
				}

				// send mail to recipients
				final Map<String, Pair<User, Boolean>> loginToUserMapping = loadUserLoginToUserMap();
				// Keeps only recipients who are enabled users with a non-blank email; unknown
				// logins are dropped silently. Each value keeps the architect flag used for the
				// permission computation below.
				final Map<String, Pair<User, Boolean>> recipientsMapping = recipientsLogins.stream()
						.filter(loginToUserMapping::containsKey)
						.map(loginToUserMapping::get)
						.filter(u -> StringUtils.isNotBlank(u.first.email))
						.collect(Collectors.toMap(u -> u.first.login, Function.identity()));

				// The context receives every enabled user, not only the recipients.
				notificationContext.enrichWithUsers(loginToUserMapping.entrySet().stream()
						.collect(Collectors.toMap(Entry::getKey, e -> e.getValue().first)));
				Map<String, Map<String, EffectivePermissionsItem>> permissionMapping = new HashMap<>();
				// Permissions are computed once per distinct artifact id, and only for recipients;
				// a repeated id is skipped by the containsKey check.
				for (EnrichedArtifact enrichedArtifact : notificationContext.retrieveAllEnrichedArtifactChildren()) {
					if (!permissionMapping.containsKey(enrichedArtifact.artifact.id)) {
						permissionMapping.put(
								enrichedArtifact.artifact.id,
								rolesAndPermissionsService.computeAllUsersEffectivePermissionsItemAtExistingArtifactLevel(
										enrichedArtifact,
										recipientsMapping.entrySet().stream()
												.collect(Collectors.toMap(Entry::getKey, e -> e.getValue().second)))
						);
					}
				}
				notificationContext.enrichWithPermissions(permissionMapping);

				logger.debug(() -> String.format("Sending notification to %s users", recipientsMapping.values().size()));
				// The loop must stay sequential: each pass overwrites the current login in the
				// shared context before checking permission and rendering.
				for (Pair<User, Boolean> userInfo : recipientsMapping.values()) {
					final User user = userInfo.first;
					try {
						final String userEmail = user.getEmail();
						if (StringUtils.isBlank(userEmail)) {
							logger.warnV("User '%s' does not have an email address set", user.getLogin());
							continue;
						}
						notificationContext.enrichWithCurrentUserLogin(user.getLogin());
						// check if user have read permission on associated artifact
						if (notificationContext.userShouldReceiveNotification()) {
							sendEmail(authCtx, template, notificationContext, userEmail);
						} else {
							logger.warnV("User '%s' does not have read permission on artifact", user.getLogin());
						}
					} catch (Exception e) {
						logger.errorV(e, "Unable to send an email to user '%s'", user.getLogin());
					}
				}
			} finally {
				// Runs in finally, so the duration is logged even when sending aborts.
				logger.debug(() -> String.format("Notification sending lasted %s ms", stopwatch.elapsed().toMillis()));
			}
		}
	}

	/**
	 * Recipients are the artifact's subscribers minus the blacklist. For example, subscribers {a,
	 * b, c} with blacklist {b} gives {a, c}.
	 */
	private class SubscriberSender extends Sender {
		String artifactId;
		Set<String> userBlacklist;
		Map<String, EnrichedArtifact> subscribersWithReason;

		SubscriberSender(AuthCtx authCtx, NotificationContext notificationContext, String artifactId, Set<String> userBlacklist) {
			super(authCtx, notificationContext);
			this.artifactId = artifactId;
			this.userBlacklist = userBlacklist;
		}

		@Override
		void prepareSending() throws IOException {
			Stopwatch stopwatch = Stopwatch.createStarted();
			logger.debug(() -> "Notification preparation started");
			// extract the background context data
			subscribersWithReason = subscriptionsService.getSubscribersAndReason(artifactId);
			recipientsLogins = subscribersWithReason.keySet().stream().filter(user -> !userBlacklist.contains(user)).collect(Collectors.toSet());
			notificationContext.enrichWithSubscriptionReasons(subscribersWithReason);
			// Loads the artifact the notification is about and stores it in the context for the
			// template.
			notificationContext.setNotificationArtifact(artifactsDataService.getArtifact(artifactId));
			logger.debug(() -> String.format("Notification preparation lasted %s ms", stopwatch.elapsed().toMillis()));
		}
	}

	/**
	 * Recipients come straight from the caller, so there is no preparation step.
	 */
	private class ExplicitSender extends Sender {
		ExplicitSender(AuthCtx authCtx, NotificationContext notificationContext, Set<String> recipientsLogins) {
			super(authCtx, notificationContext);
			this.recipientsLogins = recipientsLogins;
		}

		@Override
		void prepareSending() {
			// do nothing
		}
	}

	private static final DKULogger logger = DKULogger.getLogger("gh.services.notifications");
}
