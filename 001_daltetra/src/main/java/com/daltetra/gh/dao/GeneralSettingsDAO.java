/*
 * Spring service that reads and writes the general settings JSON file through the transaction
 * layer, together with the model classes stored in it. The plain read, getUnsafe, getLastModified
 * and save use the transaction already bound to the current context, so callers must open one
 * first. getUnsafeAutoTXN opens or joins a read transaction itself.
 */
package com.daltetra.gh.dao;

import com.daltetra.dip.ProxySettings;
import com.daltetra.dip.integrations.IntegrationChannel;
import com.daltetra.dip.security.SSOSettings;
import com.daltetra.dip.security.audit.model.AuditTrailSettings;
import com.daltetra.dip.security.auth.AuthSyncSettings;
import com.daltetra.dip.security.auth.CustomAuthSettings;
import com.daltetra.dip.security.azure.AzureADSettings;
import com.daltetra.dip.security.ldap.LdapSettings;
import com.daltetra.dip.security.pam.PAMSettings;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.UsageDataReporting;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.ifaces.IsolationLevel;
import com.daltetra.dip.transactions.ifaces.RWTransactionRef;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.transactions.ifaces.TransactionRef;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.j2ts.annotations.UIModel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/*
 * Reads and writes the general settings file
 */
@Service
public class GeneralSettingsDAO {

	@Autowired
	private TransactionService transactionService;

	/**
	 * The single file, under the global folder, that every method here works on.
	 */
	private static RelFile f = RelFile.global("general-settings.json");

	/**
	 * Needs a read transaction in the current context. Handling of a missing file is left to
	 * readObjectDefault.
	 */
	public GeneralSettings read() throws IOException {
		TransactionRef t = TransactionContext.retrieveRead();
		return t.readObjectDefault(f, GeneralSettings.class);
	}

	/**
	 * Checks for the file first, so a missing file returns a new GeneralSettings holding its field
	 * defaults instead of being read.
	 */
	public GeneralSettings getUnsafe() throws IOException {
		TransactionRef t = TransactionContext.retrieveRead();
		if(t.isFile(f)) {
			return t.readObjectUnsafe(f, GeneralSettings.class);
		} else {
			return new GeneralSettings();
		}
	}

	/**
	 * Usable without a surrounding transaction: retrieveOrBeginRead reuses or opens one, getUnsafe
	 * runs inside it, and the try-with-resources then closes the handle. If injection has not
	 * filled transactionService yet, the bean is fetched from Spring and kept in the field for
	 * later calls.
	 */
	public GeneralSettings getUnsafeAutoTXN() throws IOException {
		if (transactionService == null) {
			logger.warn("dep injection mess : transactionService isn't ready");
			transactionService = SpringUtils.getBean(TransactionService.class);
		}
		try (Transaction t = transactionService.retrieveOrBeginRead(IsolationLevel.YOLO)) {
			return getUnsafe();
		}
	}

	/**
	 * Modification time of the settings file, as reported by the current read transaction.
	 */
	public long getLastModified() throws IOException {
		TransactionRef t = TransactionContext.retrieveRead();
		return t.getLastModified(f);
	}

	/**
	 * Needs a write transaction in the current context, and writes the whole object to the file.
	 */
	public void save(GeneralSettings gs) throws IOException {
		RWTransactionRef t = TransactionContext.retrieveWrite();
		t.writeObject(f, gs);
	}

	@UIModel
	public static class GeneralSettings {
		public UsageDataReporting.UsageDataReportingMode udrMode = UsageDataReporting.UsageDataReportingMode.DEFAULT;
		public boolean  errorsReportingEnabled = true;
		public ProxySettings proxySettings = new ProxySettings();
		public LdapSettings ldapSettings = new LdapSettings();
		public AuthSyncSettings authSyncSettings = new AuthSyncSettings();
		public PAMSettings pamSettings = new PAMSettings();
		public SSOSettings ssoSettings = new SSOSettings();
		public AzureADSettings azureADSettings = new AzureADSettings();
		public CustomAuthSettings customAuthSettings = new CustomAuthSettings();
		public boolean noLoginMode;
		public String noLoginImpersonate;
		public SecuritySettings security = new SecuritySettings();
		public String studioExternalUrl;
		public String studioMailAddress;
		public String studioForgotPasswordUrl;
		public String studioAdminContact;
		public String graphiteServerUrl;
		public String graphiteMetricPrefix;
		public int graphiteReportingDelay;
		public String nodeName;
		public CorsSettings corsSettings = new CorsSettings();
		public AuditTrailSettings auditTrailSettings = new AuditTrailSettings();
		/**
		 * 50 * 1024 is computed as an int (51,200) and then multiplied by the long 1024L, giving
		 * 52,428,800 as a long.
		 */
		public long uploadedFilesMaxSize = 50* 1024 * 1024L;
		/**
		 * Starts empty, so a freshly built instance has empty lists here rather than null.
		 */
		public List<IntegrationChannel> integrationChannels = new ArrayList<>();
		public String emailChannelId;
		public List<FallbackNodeRef> fallbackNodeRefs = new ArrayList<>();
		public DatasourceConnectionSettings datasourceConnectionSettings = new DatasourceConnectionSettings();
	}

	/**
	 * Connection pool settings of the database; a null value keeps the pool's current setting.
	 * Times are in milliseconds.
	 */
	@UIModel
	public static class DatasourceConnectionSettings {
		public Integer maximumPoolSize;
		public Integer minimumIdle;
		public Long connectionTimeout;
		public Long idleTimeout;
		public Long maxLifetime;

		/**
		 * Value equality over all five fields; Objects.equals treats two nulls as equal. The
		 * classes must match exactly, so a subclass instance never equals a base instance.
		 */
		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;
			DatasourceConnectionSettings that = (DatasourceConnectionSettings) o;
			return Objects.equals(maximumPoolSize, that.maximumPoolSize) && Objects.equals(minimumIdle, that.minimumIdle)
					&& Objects.equals(connectionTimeout, that.connectionTimeout) && Objects.equals(idleTimeout, that.idleTimeout)
					&& Objects.equals(maxLifetime, that.maxLifetime);
		}

		/**
		 * Hashes the same five fields that equals compares, which keeps the equals/hashCode
		 * contract so instances work as map keys or set members.
		 */
		@Override
		public int hashCode() {
			return Objects.hash(maximumPoolSize, minimumIdle, connectionTimeout, idleTimeout, maxLifetime);
		}
	}

	/**
	 * CORS response settings. The collections start as empty sets, and accessControlMaxAge stays
	 * null when unset.
	 */
	public static class CorsSettings {
		public Set<String> accessControlAllowOriginRegExps = new HashSet<>();
		public Set<String> accessControlExposeHeaders = new HashSet<>();
		public Integer accessControlMaxAge;
		public Set<String> accessControlAllowMethods = new HashSet<>();
		public Set<String> accessControlAllowHeaders = new HashSet<>();
		public boolean accessControlAllowCredentials;
	}

	public static class SecuritySettings {
		public boolean hideVersionStringsWhenNotLogged;
		public boolean hideLogs;
		public boolean hideErrorStacks;
		public boolean hideLogTails;
		public boolean secureCookies;
		public boolean sameSiteNoneCookies;
		public int sessionsMaxTotalTimeMinutes;
		public int sessionsMaxIdleTimeMinutes;
		public boolean forceSingleSessionPerUser;
		/**
		 * A session is only accepted from the IP address it was granted to.
		 */
		public boolean ipBoundSessions;
		public boolean restrictUsersAndGroupsVisibility;
		/**
		 * Together with hashApiKeys, one of only two flags in this class that default to true.
		 */
		public boolean caseSensitiveLogins = true;
		public PostLogoutBehavior postLogoutBehavior = PostLogoutBehavior.LOGGED_OUT_PAGE;
		public String postLogoutCustomURL;

		public boolean enableEmailAndDisplayNameModification = false;

		public boolean hashApiKeys = true;

		public int apiKeysLifetimeDays = 0;
	}

	public enum PostLogoutBehavior {
		LOGGED_OUT_PAGE,
		CUSTOM_URL
	}

	/**
	 * Static, so getUnsafeAutoTXN can use it even though it is declared after the methods.
	 */
	private static final DKULogger logger = DKULogger.getLogger("dku.generalSettings.dao");

	/**
	 * Pairs a node id with a URL. GeneralSettings keeps a list of these, empty by default.
	 */
	public static class FallbackNodeRef {
		public String nodeId;
		public String url;
	}
}
