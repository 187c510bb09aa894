/*
 * Serves the HTTP endpoints for listing and administering users and groups, and for reading a
 * user's profile. Most handlers first resolve the caller and run their permission checks inside a
 * short read transaction. The rest do so inside a UI write transaction, where the change itself is
 * made and then committed with a descriptive message. Handlers that call service methods ending in
 * _NT close the read transaction before that call, so the preview or creation runs without an open
 * transaction. The sync, fetch and provision endpoints also check first and then hand their work
 * to the future service as a background task carrying the checked caller. Handlers marked for
 * inline auditing emit their own success entry, or a failure entry before rethrowing. Results are
 * written either through writeJSON or returned as a response body.
 */
package com.daltetra.gh.server.controllers;

import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.gh.dao.SessionsDAO;
import com.daltetra.dip.dao.UserLastActivity;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.NoRemoteFutureService;
import com.daltetra.dip.license.LicenseStatusService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.security.auth.ExternalUser;
import com.daltetra.dip.security.auth.FetchedUsersResponse;
import com.daltetra.dip.security.auth.GroupDiff;
import com.daltetra.dip.security.auth.ServerAuthenticationFailure;
import com.daltetra.dip.security.auth.UserAuthenticationService;
import com.daltetra.dip.security.auth.UserDiff;
import com.daltetra.dip.security.auth.UserQueryFilter;
import com.daltetra.dip.security.auth.UserSourceType;
import com.daltetra.dip.server.controllers.AuditInline;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.controllers.DIPInternalControllerBase;
import com.daltetra.dip.server.services.DkuUsersService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.gh.core.context.GovernAction;
import com.daltetra.gh.core.futures.GovernActionSimpleFutureThread;
import com.daltetra.gh.core.models.history.ActionType;
import com.daltetra.gh.dao.UsersDAO;
import com.daltetra.gh.futures.SimpleFutureThread;
import com.daltetra.gh.security.AuthCtxCreationService;
import com.daltetra.gh.security.IPermissionsService;
import com.daltetra.gh.security.auth.UIAuthService;
import com.daltetra.gh.server.services.GeneralSettingsService;
import com.daltetra.gh.server.services.UsersService;
import com.daltetra.gh.server.services.licensing.LicenseEnforcementService;
import com.google.common.annotations.VisibleForTesting;
import com.google.gson.reflect.TypeToken;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * writeJSON, used by the handlers that return void, is inherited from DIPInternalControllerBase,
 * since this class does not define it.
 */
@Controller
public class UsersController extends DIPInternalControllerBase {

    private static final String OAUTH_2_FRONTEND_ROUTE = "/oauth2-callback";
    private static final String USER_STATE_PARAMETER = "userState";

    private static final String SUCCESS_PARAMETER = "success";
    private static final String MESSAGE_PARAMETER = "message";

    @Autowired private UIAuthService authService;
    @Autowired private TransactionService transactionService;
    @Autowired private UsersDAO usersDAO;
    /**
     * The main service behind almost every endpoint here; not to be confused with usersService
     * below, which has a different type.
     */
    @Autowired private UsersService service;
    @Autowired private AuditTrailService auditTrailService;
    @Autowired private LicenseEnforcementService licenseEnforcementService;
    @Autowired private IPermissionsService permissionsService;
    @Autowired private AuthCtxCreationService authCtxCreationService;
    @Autowired private GeneralSettingsService generalSettingsService;
    @Autowired private SessionsDAO sessionsDAO;
    @Autowired private LicenseStatusService licenseService;
    @Autowired private UserAuthenticationService userAuthenticationService;
    /**
     * Runs each background task this controller starts: sync, fetch users, fetch groups and
     * provision.
     */
    @Autowired private NoRemoteFutureService futureService;
    /**
     * Used in this class only for the welcome-email step after an admin edit.
     */
    @Autowired private DkuUsersService usersService;

    /**
     * Passed as the wait-time argument of every runFuture call in this class, so one value governs
     * all four background endpoints; it is package-visible so tests can change it.
     */
    @VisibleForTesting
    int syncUsersFutureWaitTime = 0;

    /**
     * Returns the enabled users visible to the caller; there is no admin check here, and the
     * caller's context is handed to the service, which decides what to include.
     */
    @AuditedCall({"msgType", "security-users-list"})
    @RequestMapping(value = "/api/security/list-users")
    public void listUsers(HttpServletRequest req, HttpServletResponse resp, @RequestParam(required = false) String projectKey, @RequestParam(required = false) String workspaceKey) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            List<UsersService.UIUser> users = service.listUsersEnabledOnly_RestrictionCheck_NoLeak(authCtx);
            writeJSON(resp, users);
        }
    }

    /**
     * The localOnly flag is passed unchanged to the service, which does the filtering; any
     * authenticated caller may use this and the plain group listing below.
     */
    @AuditedCall({"msgType", "security-groups-list-and-options"})
    @RequestMapping(value = "/api/security/list-groups-with-security-options")
    public void listGroupsAndSecurityOptions(HttpServletRequest req, HttpServletResponse resp, @RequestParam boolean localOnly) throws IOException, DKUSecurityException {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            writeJSON(resp, service.listGroupNamesWithSecurity(authCtx, localOnly));
        }
    }

    @AuditedCall({"msgType", "security-groups-list"})
    @RequestMapping(value = "/api/security/list-groups")
    public void listGroups(HttpServletRequest req, HttpServletResponse resp, @RequestParam boolean localOnly) throws IOException, DKUSecurityException {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            writeJSON(resp, service.listGroupNames(authCtx, localOnly));
        }
    }

    /**
     * Unlike the two group listings above, this one requires admin rights, and the check runs
     * before the service call inside the same read transaction.
     */
    @AuditedCall({"msgType", "security-admin-groups-list"})
    @RequestMapping(value = "/api/security/list-groups-full")
    public void listGroupsFull(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            permissionsService.checkAdmin(authCtx);
            writeJSON(resp, service.listGroupsFull());
        }
    }

    @AuditedCall({"msgType", "security-admin-group-prepare-edit"})
    @RequestMapping(value = "/api/security/prepare-update-group")
    public void prepareUpdateGroup(HttpServletRequest req, HttpServletResponse resp, @RequestParam String groupData) throws Exception {
        // Declared outside the try so the resolved caller outlives the read transaction and can be
        // passed to the _NT call after it closes.
        AuthCtx u;
        try (Transaction t = transactionService.beginRead()) {
            u = authService.getMandatoryUser(req);
            permissionsService.checkAdmin(u);
            permissionsService.checkAdditionalCloudDataikerAdminPermission(u);
        }

        // Parsing happens only after the checks have passed, so malformed groupData from a
        // non-admin fails on permissions, not on JSON.
        UsersDAO.Group group = JSON.parse(groupData, UsersDAO.Group.class);
        writeJSON(resp, service.prepareUpdateGroup_NT(group, u));
    }

    /**
     * Checks, parsing, update and commit share one UI write transaction. Any exception from those
     * steps, or from closing the transaction, reaches the catch. The catch emits a failure audit
     * and rethrows, so the HTTP caller still sees the error.
     */
    @AuditInline
    @RequestMapping(value = "/api/security/update-group")
    @GovernAction(ActionType.GROUP_SAVE)
    public void updateGroup(HttpServletRequest req, HttpServletResponse resp, @RequestParam String groupData) throws Exception {
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            permissionsService.checkAdmin(t.getUser());
            permissionsService.checkAdditionalCloudDataikerAdminPermission(t.getUser());

            UsersDAO.Group group = JSON.parse(groupData, UsersDAO.Group.class);
            GroupDiff groupDiff = service.updateGroup(group);
            t.commit("Updated user group " + group.name);
            // Emitted only after commit succeeds, and it carries the group name plus every entry
            // of the diff the service returned. A failing commit is therefore recorded as a
            // failure rather than as an edit.
            auditTrailService.generic("security-admin-group-edit")
                .with("group", group.name).withAll(groupDiff.getDiff()).emit();
        } catch (Exception e) {
            auditTrailService.failure("security-admin-group-edit", e).emit();
            throw e;
        }
    }

    @AuditedCall({"msgType", "security-admin-group-get", "group", "${groupName}"})
    @RequestMapping(value = "/api/security/get-group")
    public void getGroup(HttpServletRequest req, HttpServletResponse resp, @RequestParam String groupName) throws Exception {
        // The admin check is made from the request itself. The group is then fetched by name
        // inside the same read transaction.
        try (Transaction t = transactionService.beginRead()) {
            authService.failIfNotAdmin(req);
            writeJSON(resp, service.getGroup(groupName));
        }
    }

    @AuditedCall({"msgType", "security-admin-group-prepare-delete", "group", "${groupName}"})
    @RequestMapping(value = "/api/security/prepare-delete-group")
    public void prepareDeleteGroup(HttpServletRequest req, HttpServletResponse resp, @RequestParam String groupName) throws Exception {
        // Same two-phase pattern as prepareUpdateGroup: checks inside a read transaction, then the
        // _NT preview computed after it closes.
        AuthCtx u;
        try (Transaction t = transactionService.beginRead()) {
            u = authService.getMandatoryUser(req);
            authService.failIfNotAdmin(u);
            permissionsService.checkAdditionalCloudDataikerAdminPermission(u);
        }
        writeJSON(resp, service.prepareDeleteGroup_NT(groupName, u));
    }

    @AuditedCall({"msgType", "security-admin-group-delete", "group", "${groupName}"})
    @RequestMapping(value = "/api/security/delete-group")
    @GovernAction(ActionType.GROUP_DELETE)
    public void deleteGroup(HttpServletRequest req, HttpServletResponse resp, @RequestParam String groupName) throws Exception {
        // The caller is resolved from the request inside the write transaction, and all three
        // checks must pass before deleteGroup runs. Commit is the last step, reached only when
        // every earlier call returned normally.
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            AuthCtx u = authService.getMandatoryUser(req);
            authService.failIfNotAdmin(u);
            permissionsService.checkAdditionalCloudDataikerAdminPermission(u);
            service.deleteGroup(u, groupName);
            t.commit("Deleted user group " + groupName);
        }
    }

    @AuditInline
    @RequestMapping(value = "/api/security/create-group")
    @GovernAction(ActionType.GROUP_CREATE)
    public void createGroup(HttpServletRequest req, HttpServletResponse resp, @RequestParam String groupData) throws Exception {
        // Follows the same audit pattern as updateGroup, but the success entry records only the
        // group name, since addGroup returns no diff.
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            authService.failIfNotAdmin(req);
            permissionsService.checkAdditionalCloudDataikerAdminPermission(t.getUser());

            UsersDAO.Group group = JSON.parse(groupData, UsersDAO.Group.class);
            service.addGroup(group);
            // Commit comes before the success audit, so only a committed creation is logged as
            // created.
            t.commit("Created group " + group.name);
            auditTrailService.generic("security-admin-group-create")
                .with("group", group.name).emit();
        } catch (Exception e) {
            auditTrailService.failure("security-admin-group-create", e).emit();
            throw e;
        }
    }

    @AuditInline
    @RequestMapping(value = "/api/admin/users/create")
    @ResponseBody
    @GovernAction(ActionType.USER_CREATE)
    public InfoMessage.InfoMessages adminCreate(HttpServletRequest req, HttpServletResponse resp, @RequestParam String user) throws Exception {
        // The outer try wraps both the read-transaction checks and the creation. Even a failed
        // permission check therefore produces a failure audit before rethrowing.
        try {
            // Initialised to null so the compiler accepts its use after the inner try block; the
            // inner block sets it before any check runs.
            AuthCtx authCtx = null;
            try (Transaction t = transactionService.beginRead()) {
                authCtx = authService.getMandatoryUser(req);
                authService.failIfNotAdmin(req);
                permissionsService.checkAdditionalCloudDataikerAdminPermission(authCtx);
            }
            UsersService.UIUser usr = JSON.parse(user, UsersService.UIUser.class);
            // Runs after the read transaction has closed; the service's InfoMessages are returned
            // unchanged as the response body.
            InfoMessage.InfoMessages ret = service.addUserAdmin_NT(usr, authCtx);
            auditTrailService.generic("security-admin-user-create")
                    .with("user", usr.login).emit();
            return ret;
        } catch (Exception e) {
            auditTrailService.failure("security-admin-user-create", e).emit();
            throw e;
        }
    }

    /**
     * Lists users for admins. When lastActivity is true, each user's last activity is also
     * attached.
     */
    @AuditedCall({"msgType", "security-admin-users-list"})
    @RequestMapping(value="/api/admin/users/list")
    public void adminList(HttpServletRequest req, HttpServletResponse resp, @RequestParam(defaultValue = "false") boolean lastActivity) throws Exception {
        List<UsersService.UIUser> users;
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            authService.failIfNotAdmin(req);
            users = service.listUsers_RestrictionCheck_NoLeak(authCtx, null, true, true);
        }

        // Activity is loaded outside the read transaction above
        if (lastActivity) {
            // The map is keyed by login. Each user gets its entry, or a fresh UserLastActivity
            // built from its login when absent, so activity is never null once requested. For
            // users alice and bob with only alice in the map, bob receives new
            // UserLastActivity("bob").
            Map<String, UserLastActivity> allActivity = service.getAllUsersActivity(true);
            for (UsersService.UIUser user : users) {
                user.activity = allActivity.getOrDefault(user.login, new UserLastActivity(user.login));
            }
        }
        writeJSON(resp, users);
    }

    @AuditedCall({"msgType", "security-admin-user-prepare-edit"})
    @RequestMapping(value="/api/admin/users/prepare-edit")
    public void prepareEdit(HttpServletRequest req, HttpServletResponse resp, @RequestParam String user) throws Exception {
        // Checks run in a read transaction that closes before the user JSON is parsed and the _NT
        // preview is built.
        AuthCtx u;
        try (Transaction t = transactionService.beginRead()) {
            u = authService.getMandatoryUser(req);
            authService.failIfNotAdmin(u);
            permissionsService.checkAdditionalCloudDataikerAdminPermission(u);
        }

        UsersService.UIUser usr = JSON.parse(user, UsersService.UIUser.class);
        writeJSON(resp,  service.prepareEditUser_NT(usr, u));
    }


    @AuditInline
    @RequestMapping(value="/api/admin/users/edit")
    @GovernAction(ActionType.USER_SAVE)
    public void adminEdit(HttpServletRequest req, HttpServletResponse resp, @RequestParam String user) throws Exception {
        // Declared outside the try so it is still in scope for the welcome-email call after the
        // transaction closes.
        UsersDAO.User oldUser;
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            authService.failIfNotAdmin(req);
            permissionsService.checkAdditionalCloudDataikerAdminPermission(authCtx);

            UsersService.UIUser usr = JSON.parse(user, UsersService.UIUser.class);
            // Read before the edit, so it holds the stored state prior to the change; it may be
            // null if getOrNull finds no user with that login.
            oldUser = usersDAO.getOrNull(usr.login);
            // The service's diff is reused for the success audit below. The commit message and
            // audit use the login taken from the submitted JSON.
            UserDiff userDiff = service.editUserFromUI_NoCheck(usr, authCtx);
            t.commit("Edited user " + usr.login);

            auditTrailService.generic("security-admin-user-edit")
            .with("user", usr.login).withAll(userDiff.getDiff()).emit();
        } catch (Exception e) {
            auditTrailService.failure("security-admin-user-edit", e).emit();
            throw e;
        }
        // Reached only when the edit block finished without exception, because the catch always
        // rethrows. It runs after the write transaction has closed and receives the pre-edit user.
        usersService.sendWelcomeEmailWhenProfileChange(oldUser);

    }

    @AuditedCall({"msgType", "security-admin-user-prepare-assign-groups"})
    @RequestMapping(value="/api/admin/users/prepare-assign-groups")
    public void prepareAssignUsersToGroup(HttpServletRequest req, HttpServletResponse resp, @RequestParam List<String> groupsToAdd,@RequestParam List<String> groupsToRemove, @RequestParam List<String> logins) throws Exception {
        AuthCtx u;
        try (Transaction t = transactionService.beginRead()) {
            u = authService.getMandatoryUser(req);
            authService.failIfNotAdmin(u);
            permissionsService.checkAdditionalCloudDataikerAdminPermission(u);
        }
        // All three lists are required request parameters; the preview is computed by the _NT call
        // after the read transaction has closed.
        writeJSON(resp,  service.prepareAssignUsersToGroups_NT(logins, groupsToAdd, groupsToRemove, u));
    }

    @AuditedCall({"msgType", "security-admin-user-assign-groups", "groupsToAdd", "${groupsToAdd}", "groupsToRemove",
            "${groupsToRemove}", "users", "${logins}"})
    @RequestMapping(value="/api/admin/users/assign-groups")
    @GovernAction(ActionType.USERS_ASSIGN_GROUPS)
    public void assignUsersToGroup(HttpServletRequest req, HttpServletResponse resp, @RequestParam List<String> groupsToAdd,@RequestParam List<String> groupsToRemove, @RequestParam List<String> logins) throws Exception {
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            authService.failIfNotAdmin(req);
            permissionsService.checkAdditionalCloudDataikerAdminPermission(authCtx);
            service.assignUsersToGroups(logins, groupsToAdd, groupsToRemove, authCtx);
            // Each list is joined with commas, so logins [alice, bob] are recorded as "alice,bob".
            // The entry is emitted inside the transaction, before commit.
            auditTrailService.generic("security-admin-assign-groups")
            .with("users", String.join(",", logins))
            .with("groups-to-remove", String.join(",", groupsToRemove))
            .with("groups-to-add", String.join(",", groupsToAdd))
            .emit();
            // The commit message uses the lists' toString form; for example groupsToAdd [g1, g2]
            // appears as "[g1, g2]".
            t.commit("Added users to groups " + groupsToAdd + " and removed from groups " + groupsToRemove);
        }
    }

    @AuditedCall({"msgType", "security-admin-assign-profile", "users", "${logins}", "new-profile", "${newProfile}"})
    @RequestMapping(value="/api/admin/users/assign-profile", method = RequestMethod.POST)
    @GovernAction(ActionType.USERS_ASSIGN_PROFILE)
    public void assignUsersToProfile(HttpServletRequest req, HttpServletResponse resp, @RequestParam List<String> logins, @RequestParam String newProfile) throws Exception {
        // Accepts only POST. All logins are moved to the new profile by one service call and
        // committed together.
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            authService.failIfNotAdmin(req);
            permissionsService.checkAdditionalCloudDataikerAdminPermission(authCtx);
            service.assignUsersToProfile(logins, newProfile, authCtx);
            t.commit("Assigned users to profile " + newProfile);
        }
    }

    @AuditedCall({"msgType", "security-admin-user-get", "user", "${login}"})
    @RequestMapping(value="/api/admin/users/get")
    public void adminGet(HttpServletRequest req, HttpServletResponse resp, @RequestParam String login) throws Exception {
        // Admin rights are checked from the request before the user is looked up by login.
        try (Transaction t = transactionService.beginRead()) {
            authService.failIfNotAdmin(req);
            writeJSON(resp, service.getUserForUI_WithSensitive(login));
        }
    }

    @AuditedCall({"msgType", "security-admin-user-prepare-delete", "users", "${logins}"})
    @RequestMapping(value="/api/admin/users/prepare-delete")
    public void prepareDelete(HttpServletRequest req, HttpServletResponse resp, @RequestParam List<String> logins) throws Exception {
        // Builds a deletion preview for a whole list of logins, after the read transaction used
        // for the checks has closed.
        AuthCtx u;
        try (Transaction t = transactionService.beginRead()) {
            u = authService.getMandatoryUser(req);
            authService.failIfNotAdmin(req);
            permissionsService.checkAdditionalCloudDataikerAdminPermission(u);
        }
        writeJSON(resp, service.prepareDeleteUsers_NT(logins, u));
    }

    @AuditedCall({"msgType", "security-admin-user-prepare-disable", "user", "${logins}"})
    @RequestMapping(value="/api/admin/users/prepare-disable")
    public void prepareDisable(HttpServletRequest req, HttpServletResponse resp, @RequestParam List<String> logins) throws Exception {
        // Same pattern as prepareDelete, but the preview covers disabling the listed logins.
        AuthCtx u;
        try (Transaction t = transactionService.beginRead()) {
            u = authService.getMandatoryUser(req);
            authService.failIfNotAdmin(req);
            permissionsService.checkAdditionalCloudDataikerAdminPermission(u);
        }
        writeJSON(resp, service.prepareDisableUsers_NT(logins, u));
    }

    @AuditedCall({"msgType", "security-admin-user-delete", "users", "${logins}"})
    @RequestMapping(value="/api/admin/users/delete")
    @GovernAction(ActionType.USER_DELETE)
    public void delete(HttpServletRequest req, HttpServletResponse resp, @RequestParam List<String> logins) throws Exception {
        // Every listed login is handled by a single service call within one write transaction,
        // which commits once with the whole list in its message.
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            AuthCtx u = authService.getMandatoryUser(req);
            authService.failIfNotAdmin(req);
            permissionsService.checkAdditionalCloudDataikerAdminPermission(u);
            service.deleteUsersAdmin(logins, u);
            t.commit("Deleted users " + logins);
        }
    }

    @AuditedCall({"msgType", "security-admin-user-enable-disable", "users", "${logins}", "enable", "${enable}"})
    @RequestMapping(value="/api/admin/users/enable-or-disable")
    @GovernAction(ActionType.USERS_ENABLE_DISABLE)
    public void enableOrDisable(HttpServletRequest req, HttpServletResponse resp, @RequestParam List<String> logins, @RequestParam boolean enable) throws Exception {
        // Here the admin check is made before the caller is resolved into an AuthCtx, which is
        // then used for the additional permission check and the service call.
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            authService.failIfNotAdmin(req);
            AuthCtx u = authService.getMandatoryUser(req);
            permissionsService.checkAdditionalCloudDataikerAdminPermission(u);
            service.enableDisableUsersAdmin(logins, u, enable);
            // If disable, invalidate all sessions of the user
            if (!enable) {
                // Runs inside the write transaction, after the service call and before commit;
                // enabling leaves existing sessions as they are.
                for(String login: logins) {
                    sessionsDAO.removeExistingSessionsForUser(login);
                }
            }
            // For example, enable=false with logins [alice] gives the message "Disabled users
            // [alice]".
            t.commit((enable ? "Enabled" : "Disabled") + " users " + logins);
        }
    }

    @AuditInline
    @RequestMapping(value = "/api/admin/users/sync")
    @ResponseBody
    @GovernAction(ActionType.USERS_SYNC)
    public FutureResponse<InfoMessage.InfoMessages> syncUsers(HttpServletRequest req, HttpServletResponse resp, @RequestParam(required = false) List<String> logins) throws Exception {
        // Checks run in a read transaction that closes before the sync starts. The task is created
        // with the checked admin context and the USERS_SYNC action type.
        AuthCtx admin;
        try (Transaction t = transactionService.beginRead()) {
            admin = authService.getMandatoryUser(req);
            authService.failIfNotAdmin(admin);
            permissionsService.checkAdditionalCloudDataikerAdminPermission(admin);
        }

        // logins is optional, so it may be null; it is passed unchanged to explicitOnDemandSync.
        // The TypeToken carries the generic response type that runFuture needs.
        return futureService.runFuture(new GovernActionSimpleFutureThread<InfoMessage.InfoMessages>(admin, ActionType.USERS_SYNC) {

            // Runs in the future's task rather than the request thread; it captures logins, which
            // must therefore stay effectively final.
            @Override
            protected InfoMessage.InfoMessages compute() throws Exception {
                return userAuthenticationService.explicitOnDemandSync(logins);
            }

            // Identifies the task by a short key and a readable description.
            @Override
            public FuturePayload getPayload() {
                return FuturePayload.newSimple("syncUsers", "Sync users from external sources");
            } },
            syncUsersFutureWaitTime, new TypeToken<FutureResponse<InfoMessage.InfoMessages>>() {}
        );
    }

    @AuditedCall({"msgType", "security-admin-user-get-syncable-source-types"})
    @RequestMapping(value = "/api/admin/users/get-syncable-source-types", method = RequestMethod.GET)
    @ResponseBody
    public Set<String> getSyncableSourceTypes(HttpServletRequest req) throws IOException, DKUSecurityException {
        // The read transaction covers only the admin check; the source types are fetched after it
        // closes and serialised as the response body.
        try (Transaction t = transactionService.beginRead()) {
            authService.failIfNotAdmin(req);
        }
        return userAuthenticationService.getOnDemandSyncableSourceTypes();
    }

    @AuditedCall({"msgType", "security-admin-user-get-fetchable-source-types"})
    @RequestMapping(value = "/api/admin/users/get-fetchable-source-types", method = RequestMethod.GET)
    @ResponseBody
    public Set<String> getFetchableSourceTypes(HttpServletRequest req) throws IOException, DKUSecurityException {
        // Same shape as getSyncableSourceTypes, returning the fetchable source types instead.
        try (Transaction t = transactionService.beginRead()) {
            authService.failIfNotAdmin(req);
        }
        return userAuthenticationService.getFetchableSourceTypes();
    }

    /**
     * Accepts only POST. Unlike sync and provision, it uses a plain SimpleFutureThread with no
     * action type and checks only admin rights.
     */
    @AuditedCall({"msgType", "security-admin-fetch-users"})
    @RequestMapping(method = RequestMethod.POST, value = "/api/admin/users/fetch")
    @ResponseBody
    public FutureResponse<FetchedUsersResponse> fetchUsers(HttpServletRequest req, @RequestParam UserSourceType userSourceType,
            @RequestParam UserQueryFilter userQueryFilter) throws Exception {
        // Resolved in the read transaction and passed to the task, so the fetch runs with the
        // admin's context after the request transaction has closed.
        AuthCtx admin;
        try (Transaction t = transactionService.beginRead()) {
            admin = authService.getMandatoryUser(req);
            authService.failIfNotAdmin(admin);
        }

        return futureService.runFuture(new SimpleFutureThread<FetchedUsersResponse>(admin) {

                        @Override
                        protected FetchedUsersResponse compute() throws ServerAuthenticationFailure {
                            return userAuthenticationService.fetchUsers(userSourceType, userQueryFilter);
                        }

                        @Override
                        public FuturePayload getPayload() {
                            return FuturePayload.newSimple("fetchUsers", "Fetch users from external sources");
                        }
                    },
                syncUsersFutureWaitTime,
                new TypeToken<FutureResponse<FetchedUsersResponse>>() {}
        );
    }

    /**
     * Accepts only GET and mirrors fetchUsers, but the task returns group names for the given
     * source type.
     */
    @AuditedCall({"msgType", "security-admin-fetch-groups"})
    @RequestMapping(method = RequestMethod.GET, value = "/api/admin/groups/fetch")
    @ResponseBody
    public FutureResponse<List<String>> fetchGroups(HttpServletRequest req, @RequestParam UserSourceType userSourceType) throws Exception {
        AuthCtx admin;
        try (Transaction t = transactionService.beginRead()) {
            admin = authService.getMandatoryUser(req);
            authService.failIfNotAdmin(admin);
        }

        return futureService.runFuture(new SimpleFutureThread<List<String>>(admin) {

                        @Override
                        protected List<String> compute() throws ServerAuthenticationFailure {
                            return userAuthenticationService.fetchGroups(userSourceType);
                        }

                        @Override
                        public FuturePayload getPayload() {
                            return FuturePayload.newSimple("fetchGroups", "Fetch groups from external sources");
                        }
                    },
                syncUsersFutureWaitTime,
                new TypeToken<FutureResponse<List<String>>>() {}
        );
    }

    @AuditInline
    @RequestMapping(value = "/api/admin/users/provision", method = RequestMethod.POST)
    @ResponseBody
    @GovernAction(ActionType.USERS_PROVISION)
    public FutureResponse<InfoMessage.InfoMessages> provisionUsers(HttpServletRequest req, @RequestParam UserSourceType userSourceType,
                                             @RequestParam Set<ExternalUser> users) throws Exception {
        // The checks match syncUsers, and the task is tagged with the USERS_PROVISION action type.
        AuthCtx admin;
        try (Transaction t = transactionService.beginRead()) {
            admin = authService.getMandatoryUser(req);
            authService.failIfNotAdmin(admin);
            permissionsService.checkAdditionalCloudDataikerAdminPermission(admin);
        }

        return futureService.runFuture(new GovernActionSimpleFutureThread<InfoMessage.InfoMessages>(admin, ActionType.USERS_PROVISION) {

                    @Override
                    protected InfoMessage.InfoMessages compute() throws InterruptedException {
                        // Only users whose status is NOT_PROVISIONED are kept, reduced to their
                        // userAttributes, and collected into a set. Of three submitted users where
                        // one is NOT_PROVISIONED, the service receives a set with one entry. Equal
                        // attribute objects collapse into one entry.
                        return userAuthenticationService.provisionUsers(userSourceType, users
                                .stream()
                                .filter(e -> e.status == ExternalUser.Status.NOT_PROVISIONED)
                                .map(u -> u.userAttributes).collect(Collectors.toSet()));
                    }

                    @Override
                    public FuturePayload getPayload() {
                        return FuturePayload.newSimple("provisionUsers", "Provision users from external sources");
                    }
                },
                syncUsersFutureWaitTime,
                new TypeToken<FutureResponse<InfoMessage.InfoMessages>>() {}
        );
    }

    @AuditedCall({"msgType", "user-profile-get", "user", "${login}"})
    @RequestMapping(value = "/api/profile/get")
    public void get(HttpServletRequest req, HttpServletResponse resp, @RequestParam(required = false) String login, @RequestParam(required = false) boolean includeProfileAndTrialComputation) throws Exception {
        // Any authenticated user may call this; whether the caller may see the requested login is
        // left to the service call.
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx usr = authService.getMandatoryUser(req);
            // StringUtils.isBlank treats null, empty and whitespace-only strings as blank, so an
            // omitted or blank login falls back to the caller's own associated user. For example,
            // login=" " resolves to the caller's login.
            login = StringUtils.isBlank(login) ? usr.getAssociatedDSSUserMand() : login;

            // includeProfileAndTrialComputation is a primitive boolean with required=false, so
            // Spring binds it to false when the parameter is absent.
            UsersService.UIUser user = service.getUserForUI_RestrictionCheck_UserSensitive(usr, login, includeProfileAndTrialComputation);
            writeJSON(resp, user);
        }
    }

    private static DKULogger logger = DKULogger.getLogger("dku.admin.security");
}
