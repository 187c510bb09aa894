/*
 * Serves the public REST API for administering users and groups, plus a few self-service and
 * non-admin lookups, as Spring MVC handlers. The admin handlers resolve the caller's AuthCtx, run
 * permission checks inside a transaction, and then delegate the work to UsersService,
 * UserAuthenticationService or SecurityAuditService. Read-only calls open a read transaction;
 * mutations open a write transaction bound to the caller and commit explicitly. Bulk endpoints
 * report a per-entry UserStatus instead of failing the whole request. Sync, provisioning and
 * external-source lookups run as futures through NoRemoteFutureService and return a
 * FutureResponse. Audit events come either from the @AuditedCall annotation or from explicit
 * auditTrailService emits.
 */
package com.daltetra.gh.server.api.admin;

import com.daltetra.common.server.DKUControllerBase;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.dao.UserLastActivity;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.NoRemoteFutureService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.security.auth.ExternalUser;
import com.daltetra.dip.security.auth.GroupDiff;
import com.daltetra.dip.security.auth.ServerAuthenticationFailure;
import com.daltetra.dip.security.auth.UserAttributes;
import com.daltetra.dip.security.auth.UserAuthenticationService;
import com.daltetra.dip.security.auth.UserDiff;
import com.daltetra.dip.security.auth.UserQueryFilter;
import com.daltetra.dip.security.auth.UserSourceType;
import com.daltetra.dip.server.api.PublicAPIControllerBase;
import com.daltetra.dip.server.controllers.AuditInline;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.gh.core.context.GovernAction;
import com.daltetra.gh.core.futures.GovernActionSimpleFutureThread;
import com.daltetra.gh.core.models.history.ActionType;
import com.daltetra.gh.dao.UsersDAO;
import com.daltetra.gh.futures.SimpleFutureThread;
import com.daltetra.gh.security.IPermissionsService;
import com.daltetra.gh.security.SecurityAuditService;
import com.daltetra.gh.security.auth.MetaAuthService;
import com.daltetra.gh.server.services.UsersService;
import com.daltetra.j2ts.annotations.UIModel;
import com.google.gson.reflect.TypeToken;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class PublicAPIUsersController extends PublicAPIControllerBase {
    /**
     * Resolves the caller's AuthCtx from the request. getTicketOrKey is called inside read
     * transactions. getTicketOrKey_NT is called before write transactions are opened, because
     * beginWriteAsLoggedInUser needs the context up front.
     */
    @Autowired
    private MetaAuthService authService;
    @Autowired
    private IPermissionsService permissionsService;
    @Autowired
    private TransactionService transactionService;
    @Autowired
    private UsersService usersService;
    @Autowired
    private AuditTrailService auditTrailService;

	/**
	 * Used only by getAuthorizationMatrix.
	 */
	@Autowired
	private SecurityAuditService auditService;

    /**
     * Reaches external user sources: on-demand sync, fetching users and groups, provisioning, and
     * the list of suppliers used for provisioning at login time.
     */
    @Autowired
    private UserAuthenticationService userAuthenticationService;

    /**
     * Runs the long external-source operations as futures so the HTTP call returns a
     * FutureResponse instead of blocking on the work.
     */
    @Autowired
    private NoRemoteFutureService futureService;

    /** Admin call to enumerate all users of the instance. */
    @AuditedCall({"msgType", "security-admin-users-list"})
    @RequestMapping(value = "/publicapi/admin/users", method = RequestMethod.GET)
    @ResponseBody
    public List<UsersService.APIUser> listUsers(
            HttpServletRequest req,
            @RequestParam(defaultValue = "false") boolean connected,
            @RequestParam(defaultValue = "false") boolean includeSettings) throws Exception {
        // Filled inside the read transaction and filtered after it closes.
        List<UsersService.APIUser> allUsers;
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkAdmin(authCtx);
            // Loads the full user list, with settings only when includeSettings is set. The
            // permission check above must pass first, or the exception leaves before any data is
            // read.
            allUsers = usersService.listAPIUsers_RestrictionCheck_WithSensitive(authCtx, null, true, true, includeSettings);
        }
        List<UsersService.APIUser> users = new ArrayList<>();
        for (UsersService.APIUser user : allUsers) {
            // When connected is false every user is kept. When it is true, only users with at
            // least one active WebSocket session are kept: a user with 2 sessions stays and one
            // with 0 is dropped.
            if (!connected || user.activeWebSocketSesssions > 0) {
                users.add(user);
            }
        }
        return users;
    }

    @AuditedCall({"msgType", "security-admin-users-list-activity"})
    @RequestMapping(value = "/publicapi/admin/users-activity", method = RequestMethod.GET)
    public void listUsersActivity(HttpServletRequest req, HttpServletResponse resp,
                                  @RequestParam(defaultValue = "false") boolean enabledUsersOnly) throws Exception {
        List<UsersService.UIUser> uiUsers;
        // Only the user listing needs the transaction; the activity map is read after it closes.
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkAdmin(authCtx);
            // Picks between the listing of enabled users only and the listing that also includes
            // disabled accounts. Both are restriction-checked for the caller.
            if (enabledUsersOnly) {
                uiUsers = usersService.listUsersEnabledOnly_RestrictionCheck_NoLeak(authCtx);
            } else {
                uiUsers = usersService.listUsersWithDisabled_RestrictionCheck_NoLeak(authCtx);
            }
        }
        // Collects the logins the caller is allowed to see; they drive both padding and filtering
        // below.
        Set<String> logins = uiUsers.stream().map(uiUser -> uiUser.login).collect(Collectors.toSet());
        Map<String, UserLastActivity> usersActivity = usersService.getAllUsersActivity(false);
        // Puts a fresh UserLastActivity into the map returned by getAllUsersActivity for each
        // visible login that has no recorded activity, so every listed user appears in the output.
        // This mutates that returned map in place.
        logins.forEach(login -> {
            if (!usersActivity.containsKey(login)) {
                usersActivity.put(login, new UserLastActivity(login));
            }
        });
        // Drops activity entries for logins not in the visible set. For example, with logins {a,
        // b} and recorded activity {a, c}: padding gives {a, c, b}, and filtering returns the
        // entries for a and b only.
        List<Object> filteredActivity = usersActivity.entrySet()
            .stream()
            .filter(entry -> logins.contains(entry.getKey()))
            .map(Map.Entry::getValue)
            .collect(Collectors.toList());
        writeJSON(resp, filteredActivity);
    }

    @AuditInline()
    @RequestMapping(value = "/publicapi/admin/users", method = {RequestMethod.POST})
    @GovernAction(ActionType.USER_CREATE)
    public void addUser(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        // The body is parsed before authentication, so a malformed body fails before any
        // permission check.
        UsersService.UIUser user = getRequestBodyAs(req, UsersService.UIUser.class);

        AuthCtx authCtx = authService.getTicketOrKey_NT(req);

        // The read transaction exists only to run the two permission checks. Creation itself
        // happens after it closes, through the _NT service method.
        try (Transaction t = transactionService.beginRead()) {
            permissionsService.checkAdmin(authCtx);
            permissionsService.checkAdditionalCloudDataikerAdminPermission(authCtx);
        }

        usersService.addUserAdmin_NT(user, authCtx);

        // The create event is emitted only after addUserAdmin_NT returns. If creation throws, no
        // event, no 201 and no message are produced.
        auditTrailService.generic("security-admin-user-create")
                .with("login", user.login)
                .emit();

        resp.setStatus(201);
        PublicAPIControllerBase.ResponseMessage ret = new PublicAPIControllerBase.ResponseMessage("Created user " + user.login);
        writeJSON(resp, ret);
    }

    /**
     * One result entry per login in the bulk add, edit and delete responses. The success
     * constructor sets error to an empty string rather than null, so clients always see the field.
     */
    private static class UserStatus {
        public String login;
        public Status status;
        public String error;

        public enum Status {
            SUCCESS, FAILURE
        }

        public UserStatus(String login) {
            this.login = login;
            this.status = Status.SUCCESS;
            this.error = "";
        }

        public UserStatus(String login, String errorMessage) {
            this.login = login;
            this.status = Status.FAILURE;
            this.error = errorMessage;
        }
    }

    @AuditInline
    @RequestMapping(value = "/publicapi/admin/users/actions/bulk", method = {RequestMethod.POST})
    @GovernAction(ActionType.USERS_CREATE)
    public void addUsers(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        // The body is a JSON array of users. Each element is created independently in the loop
        // below.
        UsersService.UIUser[] users = getRequestBodyAs(req, UsersService.UIUser[].class);

        AuthCtx authCtx = authService.getTicketOrKey_NT(req);

        try (Transaction t = transactionService.beginRead()) {
            permissionsService.checkAdmin(authCtx);
            permissionsService.checkAdditionalCloudDataikerAdminPermission(authCtx);
        }

        List<UserStatus> userCreationStatuses = new ArrayList<>();
        // Each creation is attempted separately. An exception becomes a FAILURE entry carrying its
        // message, and users created earlier in the array stay created. The response is still 201
        // even when every entry fails.
        for (UsersService.UIUser user : users) {
            try {
                usersService.addUserAdmin_NT(user, authCtx);

                auditTrailService.generic("security-admin-user-create")
                        .with("login", user.login)
                        .emit();
                userCreationStatuses.add(new UserStatus(user.login));
            } catch (Exception e) {
                userCreationStatuses.add(new UserStatus(user.login, e.getMessage()));
            }
        }
        resp.setStatus(201);
        writeJSON(resp, userCreationStatuses);
    }

    /**
     * The {login:.+} pattern makes Spring keep everything after the last dot in the path variable,
     * so logins containing dots arrive intact.
     */
    @AuditedCall({"msgType", "security-admin-user-get", "login", "${login}"})
    @RequestMapping(value = "/publicapi/admin/users/{login:.+}", method = RequestMethod.GET)
    public void getUser(HttpServletRequest req, HttpServletResponse resp, @PathVariable String login) throws Exception {
        UsersService.APIUser user;
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkAdmin(authCtx);
            // Returns the user with sensitive fields included. This relies on the admin check
            // above rather than a per-user restriction check.
            user = usersService.getUserForAPI_NoCheck_WithSensitive(authCtx, login, true);
        }
        writeJSON(resp, user);
    }

    @AuditedCall({"msgType", "security-admin-user-exists", "login", "${login}"})
    @RequestMapping(value = "/publicapi/admin/user-exists/{login:.+}", method = RequestMethod.GET)
    public void userExists(HttpServletRequest req, HttpServletResponse resp, @PathVariable String login) throws Exception {
        UsersDAO.User user;

        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkAdmin(authCtx);
            // Returns null for an unknown login, which the code below maps to exists=false instead
            // of an error.
            user = usersService.getInternalUserOrNullUnsafe(login);
        }

        // enabled is set only for a user that exists and is enabled. Unknown logins report
        // exists=false and leave enabled at its default.
        UserAuthenticationService.UserAuthInfo userAuthInfo = new UserAuthenticationService.UserAuthInfo();
        if(user != null) {
            userAuthInfo.exists = true;
            if(user.enabled) {
                userAuthInfo.enabled = true;
            }
        }
        // Reports provisioningAtLogin as true when at least one supplier can create users at login
        // time, for example so a caller knows an unknown login may still sign in. It is computed
        // after the transaction has closed.
        userAuthInfo.provisioningAtLogin = !userAuthenticationService.getSuppliersForProvisioningAtLoginTime().isEmpty();
        writeJSON(resp, userAuthInfo);
    }


    @AuditedCall({"msgType", "security-admin-user-edit", "login", "${login}"})
    @RequestMapping(value = "/publicapi/admin/users/{login:.+}", method = RequestMethod.PUT)
    @GovernAction(ActionType.USER_SAVE)
    public void adminEditUser(HttpServletRequest req, HttpServletResponse resp, @PathVariable String login) throws Exception {
        UsersService.APIUser user = getRequestBodyAs(req, UsersService.APIUser.class);
        // StringUtils.equals is null-safe, so a body with no login and any URL login counts as a
        // mismatch and is rejected before authentication.
        if (!StringUtils.equals(login, user.login)) {
            throw new DKUControllerBase.MalformedRequestException("User login does not match requested URL");
        }

        AuthCtx authCtx = authService.getTicketOrKey_NT(req);

        // Binds the write transaction to the caller; the permission checks run inside it before
        // any change.
        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            permissionsService.checkAdmin(authCtx);
            permissionsService.checkAdditionalCloudDataikerAdminPermission(authCtx);
            // The returned user is discarded. The lookup runs against the URL login before the
            // edit is applied.
            usersService.getUser_NoLeak(login);

            // The returned diff lists the changed fields and is attached wholesale to the audit
            // event.
            UserDiff userDiff = usersService.editUserFromAPI_NoCheck(user, authCtx);
            auditTrailService.generic("security-admin-user-edit").with("login", user.login)
                .withAll(userDiff.getDiff()).emit();

            // Without this commit the edit is not persisted, so the success message below only
            // follows a completed commit.
            t.commit("Edited user " + user.login);
        }
        PublicAPIControllerBase.ResponseMessage ret = new PublicAPIControllerBase.ResponseMessage("Edited user " + login);
        writeJSON(resp, ret);
    }

    @AuditedCall({"msgType", "security-admin-user-edit-bulk"})
    @RequestMapping(value = "/publicapi/admin/users/actions/bulk", method = RequestMethod.PUT)
    @GovernAction(ActionType.USERS_SAVE)
    public void adminEditUsers(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        // Each element carries only the fields to change plus the login that identifies the user.
        UsersService.APIUser[] userModifications = getRequestBodyAs(req, UsersService.APIUser[].class);

        List<UserStatus> userEditionStatuses = new ArrayList<>();
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);
        // A single write transaction wraps the whole batch, so all successful edits are committed
        // together at the end.
        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            permissionsService.checkAdmin(authCtx);
            permissionsService.checkAdditionalCloudDataikerAdminPermission(authCtx);

            for (UsersService.APIUser userModification : userModifications) {
                try {
                    // Entries without a login are recorded as failures with this message, under a
                    // null login, and processing continues.
                    if (userModification.login == null) {
                        throw new DKUControllerBase.MalformedRequestException("Cannot update user not identified by login");
                    }

                    // Uses the diff-applying variant, unlike the single-user edit, so only the
                    // fields present in the modification are applied. No separate existence lookup
                    // is made per entry.
                    UserDiff userDiff = usersService.editUserFromAPIDiff_NoCheck(userModification, authCtx);
                    auditTrailService.generic("security-admin-user-edit")
                            .with("login", userModification.login)
                            .withAll(userDiff.getDiff())
                            .emit();
                    userEditionStatuses.add(new UserStatus(userModification.login));
                } catch (Exception e) {
                    userEditionStatuses.add(new UserStatus(userModification.login, e.getMessage()));
                }
            }

            // Commits once after the loop, keeping every successful edit even when other entries
            // failed.
            t.commit("Bulk edited users");
        }
        writeJSON(resp, userEditionStatuses);
    }

    @AuditedCall({"msgType", "security-admin-user-delete", "login", "${login}"})
    @RequestMapping(value = "/publicapi/admin/users/{login:.+}", method = RequestMethod.DELETE)
    @GovernAction(ActionType.USER_DELETE)
    public void adminDeleteUser(HttpServletRequest req, HttpServletResponse resp, @PathVariable String login,
                                @RequestParam(name = "allowSelfDeletion", required = false, defaultValue = "false") boolean allowSelfDeletion) throws Exception {
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);
        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            permissionsService.checkAdmin(authCtx);
            permissionsService.checkAdditionalCloudDataikerAdminPermission(authCtx);
            // May be null when the authentication has no associated user. In that case the
            // self-deletion guard below never triggers.
            String currentUserLogin = authCtx.getAssociatedDSSUser();
            if (currentUserLogin != null && currentUserLogin.equals(login) && !allowSelfDeletion) {
                // Answers 403 and returns before any deletion, so the transaction closes without a
                // commit.
                sendErrorExplicit(403, "Forbidden", "You cannot delete your own account. Please log in with a different user to delete this account or set allowSelfDeletion to true.", resp);
                return;
            }
            // Looks up the user before deleting; the result itself is unused.
            usersService.getUser_NoLeak(login);
            usersService.deleteUserAdmin(login);
            t.commit("Deleted user " + login);
        }
        PublicAPIControllerBase.ResponseMessage ret = new PublicAPIControllerBase.ResponseMessage("Deleted user " + login);
        writeJSON(resp, ret);
    }

    @AuditedCall({"msgType", "security-admin-user-delete-bulk"})
    @RequestMapping(value = "/publicapi/admin/users/actions/bulk", method = RequestMethod.DELETE)
    @GovernAction(ActionType.USERS_DELETE)
    public void adminDeleteUsers(HttpServletRequest req, HttpServletResponse resp,
                                 @RequestParam(name = "allowSelfDeletion", required = false, defaultValue = "false") boolean allowSelfDeletion) throws Exception {
        // The body is a plain JSON array of login strings.
        String[] logins = getRequestBodyAs(req,  String[].class);

        AuthCtx authCtx = authService.getTicketOrKey_NT(req);
        List<UserStatus> userDeletionStatuses = new ArrayList<>();
        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            permissionsService.checkAdmin(authCtx);
            permissionsService.checkAdditionalCloudDataikerAdminPermission(authCtx);

            // Read once; it is compared against each login in the loop.
            String currentUserLogin = authCtx.getAssociatedDSSUser();
            for (String login : logins) {
                try {
                    if (currentUserLogin != null && currentUserLogin.equals(login) && !allowSelfDeletion) {
                        // In bulk mode a self-deletion attempt becomes a FAILURE entry for that
                        // login rather than a 403, and the other logins are still processed.
                        throw new IllegalArgumentException("By default, you cannot delete your own account using bulk delete. Set allowSelfDeletion to true if you are certain you want to.");
                    }
                    usersService.getUser_NoLeak(login);
                    usersService.deleteUserAdmin(login);
                    userDeletionStatuses.add(new UserStatus(login));
                } catch (Exception e) {
                    userDeletionStatuses.add(new UserStatus(login, e.getMessage()));
                }
            }
            // One commit covers all deletions that succeeded in the loop.
            t.commit("Bulk deleted users");
        }
        writeJSON(resp, userDeletionStatuses);
    }

    @AuditedCall({"msgType", "security-admin-user-activity", "login", "${login}"})
    @RequestMapping(value = "/publicapi/admin/users/{login}/activity", method = RequestMethod.GET)
    public void getUserActivity(HttpServletRequest req, HttpServletResponse resp, @PathVariable String login) throws Exception {
        // The transaction only covers the admin check. The activity lookup below runs after it
        // closes.
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkAdmin(authCtx);
        }
        writeJSON(resp, usersService.getUserLastActivity(login));
    }


    @AuditInline
    @RequestMapping(value = "/publicapi/admin/users/{login:.+}/actions/resync", method = RequestMethod.POST)
    @ResponseBody
    @GovernAction(ActionType.USERS_SYNC)
    public FutureResponse<InfoMessage.InfoMessages> resyncUser(HttpServletRequest req, @PathVariable String login) throws Exception {
        // Captured outside the try block so the future thread can run with the caller's context.
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            permissionsService.checkAdmin(authCtx);
            permissionsService.checkAdditionalCloudDataikerAdminPermission(authCtx);
        }
        // Hands the sync to the future service. compute() runs later on the future thread, so the
        // request returns a FutureResponse right away. The anonymous TypeToken keeps the generic
        // response type for serialization.
        return futureService.runFuture(new GovernActionSimpleFutureThread<InfoMessage.InfoMessages>(authCtx,ActionType.USERS_SYNC) {
            @Override
            protected InfoMessage.InfoMessages compute() throws Exception {
                // Wraps the single path login in a one-element list so it goes through the same
                // sync entry point as the multi-user variant.
                return userAuthenticationService.explicitOnDemandSync(Collections.singletonList(login));
            }

            // Label describing this future to whatever tracks running futures.
            public FuturePayload getPayload() {
                return FuturePayload.newSimple("syncUsers", "Sync users from external sources");
            }
        }, 0, new TypeToken<FutureResponse<InfoMessage.InfoMessages>>() {
        });
    }

    @AuditInline
    @RequestMapping(value = "/publicapi/admin/users/actions/resync-multi", method = RequestMethod.POST)
    @ResponseBody
    @GovernAction(ActionType.USERS_SYNC)
    public FutureResponse<InfoMessage.InfoMessages> resyncUsers(HttpServletRequest req) throws Exception {
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            permissionsService.checkAdmin(authCtx);
            permissionsService.checkAdditionalCloudDataikerAdminPermission(authCtx);
        }
        // The body is read only after the permission checks pass. Whatever getRequestBodyAsOrNull
        // returns, including null, is captured and passed unchanged to explicitOnDemandSync.
        List<String> logins = getRequestBodyAsOrNull(req, new TypeToken<List<String>>() {
        });
        return futureService.runFuture(new GovernActionSimpleFutureThread<InfoMessage.InfoMessages>(authCtx,ActionType.USERS_SYNC) {
            @Override
            protected InfoMessage.InfoMessages compute() throws Exception {
                return userAuthenticationService.explicitOnDemandSync(logins);
            }

            public FuturePayload getPayload() {
                return FuturePayload.newSimple("syncUsers", "Sync users from external sources");
            }
        }, 0, new TypeToken<FutureResponse<InfoMessage.InfoMessages>>() {
        });
    }

    @AuditedCall({"msgType", "security-admin-external-users-get", "userSourceType", "${userSourceType}"})
    @RequestMapping(method = RequestMethod.GET, value = "/publicapi/admin/external-users")
    @ResponseBody
    public FutureResponse<Set<ExternalUser>> fetchUsers(HttpServletRequest req,
                                                        @RequestParam UserSourceType userSourceType,
                                                        @RequestParam(required = false) String login,
                                                        @RequestParam(required = false) String email,
                                                        @RequestParam(required = false) String groupName) throws Exception {
        // These read-only lookups run only checkAdmin, not the additional permission check that
        // the mutating calls also run.
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            permissionsService.checkAdmin(authCtx);
        }
        return futureService.runFuture(new SimpleFutureThread<Set<ExternalUser>>(authCtx) {
            @Override
            protected Set<ExternalUser> compute() throws ServerAuthenticationFailure {
                // Optional query parameters that were not sent are passed as null into the filter,
                // in the order groupName, login, email. Only the users set of the result is
                // returned.
                return userAuthenticationService.fetchUsers(userSourceType, new UserQueryFilter(groupName, login, email)).users;
            }

            public FuturePayload getPayload() {
                return FuturePayload.newSimple("fetchUsers", "Fetch users from external sources");
            }
        }, 0, new TypeToken<FutureResponse<Set<ExternalUser>>>() {
        });
    }

    @AuditedCall({"msgType", "security-admin-external-groups-get", "userSourceType", "${userSourceType}"})
    @RequestMapping(method = RequestMethod.GET, value = "/publicapi/admin/external-groups")
    @ResponseBody
    public FutureResponse<List<String>> fetchGroups(HttpServletRequest req,
                                                       @RequestParam UserSourceType userSourceType) throws Exception {
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            permissionsService.checkAdmin(authCtx);
        }
        return futureService.runFuture(new SimpleFutureThread<List<String>>(authCtx) {
            @Override
            protected List<String> compute() throws ServerAuthenticationFailure {
                // Returns only the group names exposed by the chosen source type.
                return userAuthenticationService.fetchGroups(userSourceType);
            }

            public FuturePayload getPayload() {
                return FuturePayload.newSimple("fetchGroups", "Fetch groups from external sources");
            }
        }, 0, new TypeToken<FutureResponse<List<String>>>() {
        });
    }

    @AuditInline
    @RequestMapping(value = "/publicapi/admin/users/actions/provision", method = RequestMethod.POST)
    @ResponseBody
    @GovernAction(ActionType.USERS_PROVISION)
    public FutureResponse<InfoMessage.InfoMessages> provisionUsers(HttpServletRequest req) throws Exception {
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            permissionsService.checkAdmin(authCtx);
            permissionsService.checkAdditionalCloudDataikerAdminPermission(authCtx);
        }
        // Parsed after the permission checks, unlike addUser, so an unauthorized caller fails
        // before the body is read.
        ProvisionUsersRequest request = getRequestBodyAs(req, ProvisionUsersRequest.class);
        return futureService.runFuture(new GovernActionSimpleFutureThread<InfoMessage.InfoMessages>(authCtx,ActionType.USERS_PROVISION) {
            @Override
            protected InfoMessage.InfoMessages compute() throws InterruptedException {
                // The request's fields are read on the future thread, after the HTTP handler has
                // returned.
                return userAuthenticationService.provisionUsers(request.userSourceType, request.users);
            }

            public FuturePayload getPayload() {
                return FuturePayload.newSimple("provisionUsers", "Provision users");
            }
        }, 0, new TypeToken<FutureResponse<InfoMessage.InfoMessages>>() {
        });
    }

    /**
     * Body shape for provisioning: the source type to provision from and the attribute sets of the
     * users to create. The fields are filled by deserialization, not by a constructor.
     */
    @UIModel
    private static class ProvisionUsersRequest {
        UserSourceType userSourceType;
        Set<UserAttributes> users;
    }


    /** Admin call to enumerate all groups of the instance. */
    @AuditedCall({"msgType", "security-admin-groups-list"})
    @RequestMapping(value = "/publicapi/admin/groups", method = RequestMethod.GET)
    public void listGroups(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkAdmin(authCtx);
            // The JSON is written while the read transaction is still open, so the groups are
            // serialized inside it.
            List<UsersDAO.Group> ret = usersService.listGroupsFull();
            writeJSON(resp, ret);
        }
    }

    @AuditedCall({"msgType", "security-admin-group-get", "groupName", "${groupName}"})
    @RequestMapping(value = "/publicapi/admin/groups/{groupName:.+}", method = RequestMethod.GET)
    public void getGroup(HttpServletRequest req, HttpServletResponse resp, @PathVariable String groupName) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkAdmin(authCtx);
            // The Mandatory variant is used here, unlike the nullable getGroup in addGroup.
            UsersDAO.Group ret = usersService.getGroupMandatory(groupName);
            writeJSON(resp, ret);
        }
    }

    @AuditInline()
    @RequestMapping(value = "/publicapi/admin/groups", method = RequestMethod.POST)
    @GovernAction(ActionType.GROUP_CREATE)
    public void addGroup(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        UsersDAO.Group group = getRequestBodyAs(req, UsersDAO.Group.class);

        AuthCtx authCtx = authService.getTicketOrKey_NT(req);

        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            permissionsService.checkAdmin(authCtx);
            permissionsService.checkAdditionalCloudDataikerAdminPermission(authCtx);

            // Rejects duplicates by name and points callers to the PUT endpoint for edits.
            if (usersService.getGroup(group.name) != null) {
                throw new DKUControllerBase.MalformedRequestException("Group " + group.name + " already exists. To edit a group, use PUT /groups/{groupName}");
            }
            usersService.addGroup(group);
            // Committed before the audit event, so an event is emitted only for a group that was
            // stored.
            t.commit("Created group " + group.name);

            // isAdmin is sent as a string by concatenating it with "".
            auditTrailService.generic("group-created")
                    .with("groupName", group.name)
                    .with("isAdmin", "" + group.isAdmin())
                    .emit();
        }

        resp.setStatus(201);
        PublicAPIControllerBase.ResponseMessage ret = new PublicAPIControllerBase.ResponseMessage("Created group " + group.name);
        writeJSON(resp, ret);
    }

    @AuditedCall({"msgType", "security-admin-group-edit", "groupName", "${groupName}"})
    @RequestMapping(value = "/publicapi/admin/groups/{groupName:.+}", method = RequestMethod.PUT)
    @GovernAction(ActionType.GROUP_SAVE)
    public void editGroup(HttpServletRequest req, HttpServletResponse resp, @PathVariable String groupName) throws Exception {
        UsersDAO.Group group = getRequestBodyAs(req, UsersDAO.Group.class);
        // A mismatch between the path name and the body name is rejected before authentication.
        if (!StringUtils.equals(groupName, group.name)) {
            throw new DKUControllerBase.MalformedRequestException("Group name does not match requested URL");
        }

        AuthCtx authCtx = authService.getTicketOrKey_NT(req);

        GroupDiff groupDiff;
        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            permissionsService.checkAdmin(authCtx);
            permissionsService.checkAdditionalCloudDataikerAdminPermission(authCtx);
            // Result unused; the group is looked up before updateGroup runs.
            usersService.getGroupMandatory(group.name);
            // The diff is kept outside the try block because the audit event is emitted after the
            // transaction closes.
            groupDiff = usersService.updateGroup(group);
            t.commit("Modified group " + group.name);
        }

		// Emitted only after a successful commit, since any exception in the block above skips
		// this line.
		auditTrailService.generic("security-admin-group-edit")
				.with("group", group.name)
				.withAll(groupDiff.getDiff())
				.emit();

        PublicAPIControllerBase.ResponseMessage ret = new PublicAPIControllerBase.ResponseMessage("Modified group " + group.name);
        writeJSON(resp, ret);
    }

    @AuditedCall({"msgType", "security-admin-group-delete", "groupName", "${groupName}"})
    @RequestMapping(value = "/publicapi/admin/groups/{groupName:.+}", method = RequestMethod.DELETE)
    @GovernAction(ActionType.GROUP_DELETE)
    public void deleteGroup(HttpServletRequest req, HttpServletResponse resp, @PathVariable String groupName)  throws Exception {
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);
        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            permissionsService.checkAdmin(authCtx);
            permissionsService.checkAdditionalCloudDataikerAdminPermission(authCtx);
            usersService.getGroupMandatory(groupName);
            // Passes null as the first argument; deletion is keyed by the group name alone.
            usersService.deleteGroup(null, groupName);
            t.commit("Deleted group " + groupName);
        }

        PublicAPIControllerBase.ResponseMessage ret = new PublicAPIControllerBase.ResponseMessage("Deleted group " + groupName);
        writeJSON(resp, ret);
    }

    @AuditedCall({"msgType", "security-own-user-get"})
    @RequestMapping(value = "/publicapi/current-user", method = RequestMethod.GET)
    public void getOwnUser(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        UsersService.APIUser user;
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            // There is no admin check here: any authenticated caller can read their own profile,
            // but the authentication must map to a user, which excludes a key with no associated
            // user.
            if (authCtx.getAssociatedDSSUser() == null) {
                throw new UnauthorizedException("This authentication does not have an associated user", "no-associated-user");
            }
            // The Mand variant is safe to call after the null check above.
            user = usersService.getUserForAPI_NoCheck_WithUserSensitive(authCtx.getAssociatedDSSUserMand());
        }
        writeJSON(resp, user);
    }

    @AuditedCall({"msgType", "security-own-user-edit"})
    @RequestMapping(value = "/publicapi/current-user", method = RequestMethod.PUT)
    @GovernAction(ActionType.USER_SAVE)
    public void saveOwnUser(HttpServletRequest req, HttpServletResponse res) throws Exception {
        UsersService.APIUser user = getRequestBodyAs(req, UsersService.APIUser.class);

        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            if (authCtx.getAssociatedDSSUser() == null) {
                throw new UnauthorizedException("This authentication does not have an associated user", "no-associated-user");
            }
        }

        // The login in the body must equal the caller's own login, so this endpoint can only
        // modify the caller's own record.
        if (!authCtx.getAssociatedDSSUserMand().equals(user.login)) {
            throw new UnauthorizedException("Illegal user modification, cannot modify own login", "access-denied");
        }

        // No admin or extra permission check is made. The editUserFromAPI_AllowedFieldsOnly call
        // restricts which fields a self-edit may change.
        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            usersService.getUser_NoLeak(user.login);

            UserDiff userDiff = usersService.editUserFromAPI_AllowedFieldsOnly(user, authCtx);
            // Records the diff under this event name with the caller's login. Unlike the admin
            // edit, no JSON body is written on success.
            auditTrailService.generic("security-admin-user-start-trial").with("login", user.login)
                    .withAll(userDiff.getDiff()).emit();

            t.commit("Edited user " + user.login + " (self-edit)");
        }
    }

	@AuditedCall({"msgType", "security-get-authorization-matrix"})
	@RequestMapping(value = "/publicapi/admin/authorization-matrix", method = RequestMethod.GET)
	public void getAuthorizationMatrix(HttpServletRequest req, HttpServletResponse resp) throws Exception {
		// The matrix is serialized while the read transaction is open.
		try (Transaction ignored = transactionService.beginRead()) {
			AuthCtx authCtx = authService.getTicketOrKey(req);
			permissionsService.checkAdmin(authCtx);
			writeJSON(resp, auditService.getAuthorizationMatrix());
		}
	}

    /**
     * The subset of user fields exposed to non-admin callers. The groups list is assigned by
     * reference from the APIUser, not copied.
     */
    public static class MinimalUserDTO {
        public String login;
        public String displayName;
        public List<String> groups;
        public String email;
        public Boolean enabled;

        public MinimalUserDTO(UsersService.APIUser apiUser) {
            this.login = apiUser.login;
            this.displayName = apiUser.displayName;
            this.groups = apiUser.groups;
            this.email = apiUser.email;
            this.enabled = apiUser.enabled;
        }
    }

    @AuditedCall({"msgType", "security-users-list"})
    @RequestMapping(value = "/publicapi/users", method = RequestMethod.GET)
    @ResponseBody
    public List<MinimalUserDTO> listUsersNonAdmin(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);

            // No admin check is made: visibility is left to the restriction-checked service call.
            // All three flags are false here, whereas the admin listing passes true, true and
            // includeSettings.
            List<UsersService.APIUser> apiUsers = usersService.listAPIUsers_RestrictionCheck_WithSensitive(authCtx, null, false, false, false);

            // Mapping runs before the transaction closes because the return is inside the try
            // block. Stream.toList yields an unmodifiable list.
            return apiUsers.stream().map(MinimalUserDTO::new).toList();
        }
    }

    @AuditedCall({"msgType", "security-user-get-info", "login", "${login}"})
    @RequestMapping(value = "/publicapi/users/{login:.+}", method = RequestMethod.GET)
    @ResponseBody
    public MinimalUserDTO getUserInfoNonAdmin(HttpServletRequest req, HttpServletResponse resp, @PathVariable String login) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);

            // Restriction-checked and without sensitive fields. The result is then further reduced
            // to MinimalUserDTO.
            UsersService.APIUser apiUser = usersService.getUserForAPI_RestrictionCheck_NoSensitive(authCtx, login);

            return new MinimalUserDTO(apiUser);
        }
    }

    /**
     * Exposes only a group's name to non-admin callers.
     */
    public static class MinimalGroupDTO {
        public String name;

        public MinimalGroupDTO(String groupName) {
            this.name = groupName;
        }
    }

    @AuditedCall({"msgType", "security-groups-list"})
    @RequestMapping(value = "/publicapi/groups", method = RequestMethod.GET)
    @ResponseBody
    public List<MinimalGroupDTO> listGroupsNonAdmin(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);

            // Passes the caller's context so the service can restrict which group names are
            // returned.
            List<String> groupNames = usersService.listGroupNames(authCtx, false);

            return groupNames.stream().map(MinimalGroupDTO::new).toList();
        }
    }

    @AuditedCall({"msgType", "security-admin-list-trial-expired-users"})
    @RequestMapping(value = "/publicapi/admin/list-trial-expired-users", method = RequestMethod.GET)
    public void listTrialExpiredUsers(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        List<UsersService.UIUser> expiredTrialUsers;
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkAdmin(authCtx);
            expiredTrialUsers = usersService.listExpiredTrialUsers(authCtx);
        }
        // Each expired-trial UIUser is converted to the APIUser shape after the transaction has
        // closed.
        List<UsersService.APIUser> users = new ArrayList<>();
        for (UsersService.UIUser user : expiredTrialUsers) {
            UsersService.APIUser eud = new UsersService.APIUser(user);
            users.add(eud);
        }
        writeJSON(resp, users);
    }
}
