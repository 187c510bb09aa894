// Stand-in for the platform's user authentication: runs the credential authenticators, links identities to stored users, and syncs/provisions from external user sources (none of which is available here).
package com.daltetra.dip.security.auth;

import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.dao.DkuUser;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.security.SecurityCodes;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.server.services.DkuUsersService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.licensing.DkuLicenseEnforcementService;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.gh.dao.UsersDAO;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

public class UserAuthenticationService {
    private static final Logger logger = Logger.getLogger("dku.auth");

    /** Thrown when the credentials are right but the account is disabled. */
    public static class UserDisabledException extends Exception {
        private static final long serialVersionUID = 1L;

        public UserDisabledException(String message) {
            super(message);
        }
    }

    /** What the public API tells about a login. */
    public static class UserAuthInfo {
        public boolean exists;
        public boolean enabled;
        public boolean provisioningAtLogin;
    }

    protected final AuditTrailService auditTrailService;
    protected final DkuUsersService usersService;
    protected final TransactionService transactionService;
    protected final List<UserCredentialsAuthenticator> userAuthenticators;
    protected final List<UserSupplier> userSuppliers;
    protected final DkuLicenseEnforcementService licenseEnforcementService;
    protected final PasswordEncryptionService passwordEncryptionService;

    protected AuthSyncSettings authSyncSettings = new AuthSyncSettings();
    protected boolean isEmailSafe = true;
    /** When false, a login also matches a stored user that differs only in case. */
    protected volatile boolean caseSensitiveLogins = true;

    @Autowired(required = false)
    private UsersDAO usersDAO;

    public UserAuthenticationService(AuditTrailService auditTrailService, DkuUsersService usersService,
            TransactionService transactionService, List<UserCredentialsAuthenticator> userAuthenticators,
            List<UserSupplier> userSuppliers, DkuLicenseEnforcementService licenseEnforcementService,
            PasswordEncryptionService passwordEncryptionService) {
        this.auditTrailService = auditTrailService;
        this.usersService = usersService;
        this.transactionService = transactionService;
        this.userAuthenticators = userAuthenticators == null ? Collections.emptyList() : userAuthenticators;
        this.userSuppliers = userSuppliers == null ? Collections.emptyList() : userSuppliers;
        this.licenseEnforcementService = licenseEnforcementService;
        this.passwordEncryptionService = passwordEncryptionService;
    }

    public void setUsersDAO(UsersDAO usersDAO) {
        this.usersDAO = usersDAO;
    }

    /* ---------------- Login ---------------- */

    /** Tries each authenticator in turn; the first that accepts the credentials decides. */
    public DkuUser authenticateWithPassword(String login, String password)
            throws UserAuthenticationException, UserDisabledException, UnauthorizedException {
        try (Transaction t = readTransactionIfNone()) {
            return authenticateWithPasswordInTransaction(login, password);
        }
    }

    /** Users are read from the config store: a read transaction is opened unless the caller holds one. */
    private Transaction readTransactionIfNone() {
        return TransactionContext.hasAttachedTransaction() ? null : transactionService.beginRead();
    }

    private DkuUser authenticateWithPasswordInTransaction(String login, String password)
            throws UserAuthenticationException, UserDisabledException, UnauthorizedException {
        for (UserCredentialsAuthenticator a : userAuthenticators) {
            UserIdentity id;
            try {
                id = a.authenticate(login, password);
            } catch (ServerAuthenticationFailure e) {
                logger.warn("Authenticator " + a.getClass().getSimpleName() + " failed: " + e.getMessage());
                continue;
            }
            if (id == null) continue;
            try {
                return syncOrProvisionFromTrustedSourceAtLoginTime(id, getUserWithCaseSensitivenessRule(id.login));
            } catch (UserNotFoundException | ServerAuthenticationFailure e) {
                throw new UserAuthenticationException(e.getMessage(), e);
            } catch (LimitsStatusComputer.LicenseLimitException e) {
                throw new UnauthorizedException("Could not provision user due to quota limit", "license-limit-quota", e);
            }
        }
        throw new UserAuthenticationException("Authentication failed");
    }

    /** Logs in as the configured user when the "no login" mode is on. */
    public DkuUser authenticateWithNoLoginAuthMethod(boolean noLoginMode, String impersonate)
            throws UnauthorizedException, UserNotFoundException, UserDisabledException {
        if (!noLoginMode) {
            throw new UnauthorizedException("No-login mode is not enabled", "no-login-disabled");
        }
        DkuUser u = impersonate == null ? null : getUserWithCaseSensitivenessRule(impersonate);
        if (u == null) throw new UserNotFoundException("User to impersonate not found: " + impersonate);
        if (!u.isEnabled()) throw new UserDisabledException("User is disabled: " + u.getLogin());
        return u;
    }

    /** The stored user matching the login (exact, or ignoring case when logins are case-insensitive), or null. */
    public DkuUser getUserWithCaseSensitivenessRule(String login) {
        if (usersDAO == null || login == null) return null;
        try (Transaction t = readTransactionIfNone()) {
            DkuUser u = usersDAO.getOrNull(login);
            if (u == null && !caseSensitiveLogins) u = usersDAO.getUserIgnoreCaseOrNull(login);
            return u;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Links an identity that a trusted source vouched for to a stored user: an existing user must
     * be enabled; an unknown one is provisioned only if an enabled supplier of its source allows it.
     */
    public DkuUser syncOrProvisionFromTrustedSourceAtLoginTime(UserIdentity userIdentity, DkuUser existing)
            throws ServerAuthenticationFailure, UserNotFoundException, UserDisabledException, LimitsStatusComputer.LicenseLimitException {
        if (existing != null) {
            if (!existing.isEnabled()) throw new UserDisabledException("User is disabled: " + existing.getLogin());
            return existing;
        }
        if (userIdentity.sourceType == UserSourceType.LOCAL || userIdentity.sourceType == UserSourceType.LOCAL_NO_AUTH) {
            throw new UserNotFoundException("User not found: " + userIdentity.login);
        }
        for (UserSupplier s : getSuppliersForProvisioningAtLoginTime()) {
            if (s.getUserSourceType() != userIdentity.sourceType) continue;
            UserAttributes attrs = s.getUserAttributes(userIdentity);
            if (attrs == null) continue;
            return provisionOne(userIdentity.sourceType, attrs);
        }
        throw new UserNotFoundException("User '" + userIdentity.login + "' does not exist and cannot be provisioned");
    }

    private DkuUser provisionOne(UserSourceType sourceType, UserAttributes attrs)
            throws ServerAuthenticationFailure, LimitsStatusComputer.LicenseLimitException {
        if (usersDAO == null) throw new ServerAuthenticationFailure("No user store available");
        UsersDAO.User u = new UsersDAO.User(attrs.login, sourceType);
        u.displayName = attrs.displayName;
        u.email = attrs.email;
        u.userProfile = attrs.userProfile;
        u.groups = new ArrayList<>(toDkuGroups(attrs, sourceType));
        try {
            usersDAO.addForeignUser(u);
        } catch (Exception e) {
            throw new ServerAuthenticationFailure("Failed to provision user " + attrs.login + ": " + e.getMessage(), e);
        }
        if (licenseEnforcementService != null) licenseEnforcementService.checkPermissionChangeIsValid();
        return u;
    }

    /* ---------------- External sources ---------------- */

    public List<UserSupplier> getSuppliersForProvisioningAtLoginTime() {
        return userSuppliers.stream().filter(s -> s.isEnabled() && s.canProvisionUserAtLoginTime()).collect(Collectors.toList());
    }

    public Set<String> getOnDemandSyncableSourceTypes() {
        return userSuppliers.stream().filter(s -> s.isEnabled() && s.canSyncOnDemand())
                .map(s -> s.getUserSourceType().name()).collect(Collectors.toCollection(TreeSet::new));
    }

    public Set<String> getFetchableSourceTypes() {
        return userSuppliers.stream().filter(s -> s.isEnabled() && s.canFetchUsers())
                .map(s -> s.getUserSourceType().name()).collect(Collectors.toCollection(TreeSet::new));
    }

    private UserSupplier getSupplier(UserSourceType type) {
        return userSuppliers.stream().filter(s -> s.isEnabled() && s.getUserSourceType() == type).findFirst().orElse(null);
    }

    public Set<String> toDkuGroups(UserAttributes userAttributes, UserSourceType sourceType) {
        UserSupplier s = getSupplier(sourceType);
        if (s != null) return new HashSet<>(s.toDkuGroups(userAttributes));
        return userAttributes.sourceGroupNames == null ? new HashSet<>() : new HashSet<>(userAttributes.sourceGroupNames);
    }

    public FetchedUsersResponse fetchUsers(UserSourceType sourceType, UserQueryFilter filter) throws ServerAuthenticationFailure {
        UserSupplier s = getSupplier(sourceType);
        if (s == null || !s.canFetchUsers()) {
            throw new ServerAuthenticationFailure("User source " + sourceType + " is not available");
        }
        FetchedUsersResponse ret = new FetchedUsersResponse();
        for (UserAttributes a : s.fetchUsers(filter)) {
            a.dkuGroupNames = toDkuGroups(a, sourceType);
            DkuUser existing = getUserWithCaseSensitivenessRule(a.login);
            ExternalUser.Status st = existing == null ? ExternalUser.Status.NOT_PROVISIONED
                    : existing.getUserSourceType() == sourceType ? ExternalUser.Status.PROVISIONED
                    : ExternalUser.Status.PROVISIONED_FROM_OTHER_SOURCE;
            ret.users.add(new ExternalUser(a, st));
        }
        return ret;
    }

    public List<String> fetchGroups(UserSourceType sourceType) throws ServerAuthenticationFailure {
        UserSupplier s = getSupplier(sourceType);
        if (s == null) throw new ServerAuthenticationFailure("User source " + sourceType + " is not available");
        return s.fetchGroups();
    }

    public InfoMessage.InfoMessages provisionUsers(UserSourceType sourceType, Set<UserAttributes> users) throws InterruptedException {
        InfoMessage.InfoMessages ret = new InfoMessage.InfoMessages();
        if (users != null) {
            for (UserAttributes a : users) {
                if (Thread.interrupted()) throw new InterruptedException();
                try {
                    provisionOne(sourceType, a);
                    ret.withSuccess(SecurityCodes.INFO_SECURITY_USER_PROVISIONED, "Provisioned user " + a.login);
                } catch (Exception e) {
                    ret.withError(SecurityCodes.ERR_SECURITY_USER_PROVISIONING_FAILED, "Failed to provision user " + a.login + ": " + e.getMessage());
                }
            }
        }
        return ret.summarize();
    }

    /** Re-reads the given users from their external source; local users and unavailable sources are reported. */
    public InfoMessage.InfoMessages explicitOnDemandSync(List<String> logins) {
        InfoMessage.InfoMessages ret = new InfoMessage.InfoMessages();
        if (logins != null) {
            for (String login : logins) {
                DkuUser u = getUserWithCaseSensitivenessRule(login);
                if (u == null) {
                    ret.withWarning(SecurityCodes.WARN_SECURITY_USER_SOURCE_NOT_AVAILABLE, "User not found: " + login);
                    continue;
                }
                UserSupplier s = getSupplier(u.getUserSourceType());
                if (s == null || !s.canSyncOnDemand()) {
                    ret.withWarning(SecurityCodes.WARN_SECURITY_USER_SOURCE_NOT_AVAILABLE,
                            "User " + login + " (source " + u.getUserSourceType() + ") cannot be synchronized: source not available");
                    continue;
                }
                try {
                    UserAttributes a = s.getUserAttributes(new UserIdentity(u.getUserSourceType(), u.getLogin()));
                    if (a == null && authSyncSettings.notFoundInSourceDisable) u.setEnabled(false);
                    ret.withInfo(SecurityCodes.INFO_SECURITY_USER_SYNCED, "Checked user " + login + " in its source");
                } catch (ServerAuthenticationFailure e) {
                    ret.withWarning(SecurityCodes.WARN_SECURITY_USER_SOURCE_NOT_AVAILABLE, "Failed to sync " + login + ": " + e.getMessage());
                }
            }
        }
        return ret.summarize();
    }

    /* ---------------- Error messages ---------------- */

    /** A message safe to show (and put in a URL): no internal detail of the failure. */
    public static String getDesensitizedMessageForUserAuthenticationException(Exception e) {
        String msg;
        if (e instanceof UserDisabledException) {
            msg = "User is disabled";
        } else if (e instanceof UnauthorizedException && "license-limit-quota".equals(((UnauthorizedException) e).getReason())) {
            msg = "Could not provision user due to license quota";
        } else if (e instanceof UserNotFoundException) {
            msg = "User not found";
        } else {
            msg = "Authentication failed";
        }
        return URLEncoder.encode(msg, StandardCharsets.UTF_8).replace("+", "%20");
    }

    public static Exception getDesensitizedExceptionForUserAuthenticationException(Exception e) {
        if (e instanceof UserDisabledException) {
            return new UnauthorizedException("User is disabled", "user-disabled");
        }
        if (e instanceof UnauthorizedException) {
            return e;
        }
        return new UnauthorizedException("Authentication failed", "authentication-failed");
    }
}
