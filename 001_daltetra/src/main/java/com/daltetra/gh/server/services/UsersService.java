/*
 * Manages user and group accounts on top of the users DAO. It validates and creates users and
 * groups, edits them, changes group memberships and profiles, and builds UI and API views of users
 * that respect visibility restrictions. Every write goes through saveUser. When the license does
 * not allow user security, saveUser first makes sure the user belongs to an admin group. The
 * prepare*_NT methods run a real mutation inside a write transaction and a nested database
 * transaction that is always rolled back. They then return warnings from checkCurrentState, such
 * as about the last admin or the caller's own account. Login case sensitivity and visibility rules
 * come from the general settings, which are read on each call.
 */
package com.daltetra.gh.server.services;

import com.daltetra.dip.coremodel.InfoMessage.InfoMessages;
import com.daltetra.dip.dao.DkuGroup;
import com.daltetra.dip.dao.DkuUser;
import com.daltetra.gh.dao.SessionsDAO;
import com.daltetra.dip.dao.UserLastActivity;
import com.daltetra.dip.dao.UsersActivityDAO;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.DSSInternalErrorException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.security.SecurityCodes;
import com.daltetra.dip.security.auth.GroupDiff;
import com.daltetra.dip.security.auth.UserDiff;
import com.daltetra.dip.security.auth.UserSourceType;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.server.services.DkuUsersService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.gh.server.services.UserCodes;
import com.daltetra.dip.server.services.licensing.AbstractLicenseFeaturesStatusBuilder.LicenseFeaturesStatus;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.Pair;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.daltetra.gh.ApplicationConfigurator;
import com.daltetra.gh.dao.GeneralSettingsDAO;
import com.daltetra.gh.dao.GeneralSettingsDAO.GeneralSettings;
import com.daltetra.gh.dao.ImagesDAO;
import com.daltetra.gh.dao.UsersDAO;
import com.daltetra.gh.dao.UsersDAO.Group;
import com.daltetra.gh.dao.UsersDAO.GroupPermissions;
import com.daltetra.gh.dao.UsersDAO.User;
import com.daltetra.gh.security.IPermissionsService;
import com.daltetra.gh.security.model.PublicUser;
import com.daltetra.gh.server.services.licensing.LicenseEnforcementService;
import com.daltetra.j2ts.annotations.UIModel;
import com.daltetra.j2ts.annotations.UINullable;
import com.google.gson.JsonObject;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.DefaultTransactionDefinition;

@Service
public class UsersService implements DkuUsersService {
    
    /**
     * Shared login character class. loginPattern anchors it to the whole string for validation,
     * while mentionPattern prefixes it with '@' and leaves it unanchored so it can find logins
     * inside free text.
     */
    private final static String baseLoginPattern = "[a-zA-Z0-9@.+_-]+";
    /**
     * Whole-string match, so "john.doe" passes and "john doe" fails on the space.
     */
    private final static Pattern loginPattern = Pattern.compile("^" + baseLoginPattern + "$");
    private final static Pattern mentionPattern = Pattern.compile("@" + baseLoginPattern);
    /**
     * Allows the same characters as logins and also caps the length at 1 to 80, so addGroup
     * rejects an 81-character name both here and in its explicit length check.
     */
    private final static Pattern validGroupPattern = Pattern.compile("^[a-zA-Z0-9@.+_-]{1,80}$");
    
    @Autowired
    private GeneralSettingsDAO gsDAO;
    
    @Autowired
    private ImagesDAO imagesDAO;
    
    @Autowired
    private UsersDAO dao;
    
    @Autowired
    private LicenseEnforcementService limitsService;
    
    @Autowired
    private PubSubService pubSub;
    
    @Autowired
    private TransactionService transactionService;

    @Autowired
    private PasswordEncryptionService symmetricCryptoService;

    @Autowired
    private UsersActivityDAO usersActivityDAO;

    @Autowired
    private IPermissionsService permissionsService;

    @Autowired
    private SessionsDAO sessionDao;

    /**
     * Fields shared by the UI and API user views. enabled is a boxed Boolean, so a null value can
     * mean "not supplied" in the diff-based edit path.
     */
    @UIModel
    public static class UserDTOBase {
        public String login;
        public UserSourceType sourceType;
        public String displayName;
        public List<String> groups;
        public String email;
        public String userProfile;
        /** api user are not forced to set this */
        @UINullable
        public Long creationDate;
        /**
         * Boxed so editUserFromAPIDiff_NoCheck can skip it when null. Full edits and isEnabled
         * unbox it and need it to be non-null.
         */
        public Boolean enabled;
        /**
         * Filled from the images DAO by the make*_NoSensitive helpers. The User-based constructors
         * leave it at 0.
         */
        public long objectImgHash;
        
        /**
         * Set by computeTrialStatus.
         */
        public String resultingUserProfile;

        /**
         * Stores the profile derived from the settings and the user, starting from this DTO's own
         * userProfile rather than the stored one. APIUser(UIUser) later prefers this value when it
         * is non-null.
         */
        public void computeTrialStatus(GeneralSettings gs, User u) {
            resultingUserProfile = computeResultingUserProfile(gs, u, userProfile);
        }
    }
    
    /**
     * UI-facing user view. It carries the old and new password for self-service edits, plus
     * optional properties and last activity.
     */
    @UIModel
    public static class UIUser extends UserDTOBase {
        public String oldPassword;
        public String password;
        
        public JsonObject adminProperties;
        public JsonObject userProperties;
        
        @UINullable
        public UserLastActivity activity;
        
        public UIUser() {
        }

        /**
         * Copies the basic fields from the stored user. groups is assigned by reference, so the
         * membership helpers below change the same list the User holds. Properties and the image
         * hash are left unset.
         */
        public UIUser(User u) {
            this.login = u.login;
            this.sourceType = u.sourceType;
            this.displayName = u.displayName;
            this.groups = u.groups;
            this.email = u.email;
            this.enabled = u.enabled;
            this.creationDate = u.creationDate;
            this.userProfile = u.userProfile;
        }

        @Override
        public String toString() {
            // Omits passwords and the property objects, so logging this object does not print
            // them.
            return "UIUser{" +
                    "login='" + login + '\'' +
                    ", sourceType=" + sourceType +
                    ", displayName='" + displayName + '\'' +
                    ", groups=" + groups +
                    ", email='" + email + '\'' +
                    '}';
        }

        public String getLogin() {
            return login;
        }

        public String getDisplayName() {
            return displayName;
        }

        public void setDisplayName(String displayName) {
            this.displayName = displayName;
        }

        public String getEmail() {
            return email;
        }

        public void setEmail(String email) {
            this.email = email;
        }

        public String getUserProfile() {
            return userProfile;
        }

        public void setUserProfile(String userProfile) {
            this.userProfile = userProfile;
        }

        public UserSourceType getUserSourceType() {
            return sourceType;
        }

        public List<String> getGroups() {
            return groups;
        }

        /**
         * Mutates the list shared with the source User when this view was built by the User
         * constructor. A null groups list would throw here.
         */
        public void addGroupMembership(String group) {
            groups.add(group);
        }

        public void removeGroupMembership(String group) {
            groups.remove(group);
        }

        /**
         * Auto-unboxes enabled, so a view whose enabled is null throws NullPointerException.
         */
        public boolean isEnabled() {
            return enabled;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }
    }
    
    /**
     * The first element of the pair is always null. Only the second element, the resulting profile
     * name, carries data.
     */
    public static Pair<Void,String> computeTrialStatusAndResultingUserProfile(GeneralSettings gs, User u) {
        String resultingUserProfile = computeResultingUserProfile(gs, u, u.userProfile);
        return new Pair<>(null, resultingUserProfile);
    }

    /**
     * The result is the profile passed in, returned unchanged. Neither the settings nor the user
     * are read.
     */
    private static String computeResultingUserProfile(GeneralSettings gs, User user, String existingUserProfile) {
        String resultingUserProfile = existingUserProfile;
        return resultingUserProfile;
    }

    
    /**
     * API-facing user view. The sensitive admin and user properties are filled only when
     * requested, and a password field is read by the API edit paths.
     */
    public static class APIUser extends UserDTOBase {
        public JsonObject adminProperties;
        public JsonObject userProperties;
        
        public String password;
        public int activeWebSocketSesssions;
        private APIUser() {}
        
        /**
         * With withSensitive false, adminProperties and userProperties stay null. Callers such as
         * makeAPIUser_NoSensitive rely on this to keep them out of the output.
         */
        public APIUser(User u, boolean withSensitive) {
            this.login = u.login;
            this.sourceType = u.sourceType;
            this.displayName = u.displayName;
            this.groups = u.groups;
            this.email = u.email;
            this.userProfile = u.userProfile;
            this.enabled = u.enabled;
            this.creationDate = u.creationDate;
            if (withSensitive) {
                this.adminProperties = u.adminProperties;
                this.userProperties = u.userProperties;
            }
        }
        public APIUser(User user) {
            this(user, false);
        }
        
        /**
         * Converts a UI view into an API view. Passwords, properties and the image hash are not
         * carried over.
         */
        public APIUser(UIUser ui) {
            this.login = ui.login;
            this.sourceType = ui.sourceType;
            this.displayName = ui.displayName;
            this.groups = ui.groups;
            
            this.email = ui.email;
            
            /* Prefer the resulting profile when one was computed. */
            if (ui.resultingUserProfile != null) {
                this.userProfile = ui.resultingUserProfile;
            } else {
                this.userProfile = ui.userProfile;
            }
            this.enabled = ui.enabled;
            this.creationDate = ui.creationDate;
        }
    }

    
    public DkuUser getUserWithCaseSensitiveRule(String login) throws IOException {
        // caseSensitiveLogins picks an exact or case-insensitive lookup, so "Alice" can find
        // "alice" only when that setting is off.
        return areLoginsCaseSensitive() ? dao.getOrNull(login) : dao.getUserIgnoreCaseOrNull(login);
    }

    /**
     * Registers a user coming from an external source. The license check runs after the user has
     * been added.
     */
    public DkuUser createForeignUser(UserSourceType sourceType, String login, String displayName, String email,
                                   Set<String> groups, String userProfile) throws CodedException, IOException, LimitsStatusComputer.LicenseLimitException {
        User u = new User(login, sourceType);
        u.displayName = displayName;
        u.email = email;
        u.userProfile = userProfile;
        // Copies the set into a new mutable list, because later steps such as saveUser may append
        // an admin group to u.groups.
        u.groups = new ArrayList<>(groups);
        this.dao.addForeignUser(u);
        this.limitsService.checkPermissionChangeIsValid();
        return u;
    }

    public List<? extends DkuGroup> listGroups() throws IOException {
        return this.dao.listGroups();
    }

    public List<? extends DkuUser> listUsers() throws IOException {
        return this.dao.listUsers();
    }

    public List<? extends DkuUser> listUsersUnsafe() throws IOException {
        return this.dao.listUsersUnsafe();
    }

    /**
     * Overwrites the stored user's fields from the given DkuUser and saves with the
     * external-source context, then runs the license permission check after the save.
     */
    public UserDiff updateUser(DkuUser user) throws IOException, CodedException, LimitsStatusComputer.LicenseLimitException {
        User userToUpdate = getInternalUserOrNullUnsafe(user.getLogin());
        userToUpdate.displayName = user.getDisplayName();
        userToUpdate.sourceType = user.getUserSourceType();
        userToUpdate.groups = user.getGroups();
        userToUpdate.enabled = user.isEnabled();
        userToUpdate.email = user.getEmail();
        userToUpdate.userProfile = user.getUserProfile();
        UserSaveContext usc = UserSaveContext.buildExternalSourceUpdate();
        UserDiff userDiff = saveUser(userToUpdate, false, usc, null);
        this.limitsService.checkPermissionChangeIsValid();
        return userDiff;
    }

    /**
     * Marks the user disabled through updateUser, so the same save and license check apply.
     * Existing sessions for the login are removed only after that save.
     */
    public void disableDkuUser(String userLogin) throws IOException, CodedException, LimitsStatusComputer.LicenseLimitException {
        DkuUser syncedUser = this.getUserWithCaseSensitiveRule(userLogin);
        syncedUser.setEnabled(false);
        this.updateUser(syncedUser);
        this.sessionDao.removeExistingSessionsForUser(userLogin);
    }

    public boolean userHasACommonGroupWithAuthCtx(final AuthCtx authCtx, final String userLogin) throws IOException {
        User user = dao.getMandatoryUnsafe(userLogin);
        return userHasACommonGroupWithAuthCtx(authCtx, user);
    }

    /**
     * Returns true as soon as one of the user's groups appears in the context's groups. A user
     * with no groups yields false.
     */
    public boolean userHasACommonGroupWithAuthCtx(final AuthCtx authCtx, final User user) {
        for (String candidateGroup : user.groups) {
            if (authCtx.getGroupsIfRelevant().contains(candidateGroup)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Lists only enabled users that the context may see, with no group filter.
     */
    public List<UIUser> listUsersEnabledOnly_RestrictionCheck_NoLeak(AuthCtx authCtx) throws IOException {
        return listUsersEnabledOnly_RestrictionCheck_NoLeak(authCtx, null);
    }
    
    public List<UIUser> listUsersWithDisabled_RestrictionCheck_NoLeak(AuthCtx authCtx) throws IOException {
        return listUsers_RestrictionCheck_NoLeak(authCtx, null, true, false);
    }
    
    public List<UIUser> listUsersEnabledOnly_RestrictionCheck_NoLeak(AuthCtx authCtx, String groupFilter) throws IOException {
        return listUsers_RestrictionCheck_NoLeak(authCtx, groupFilter, false, false);
    }

    /**
     * Requires an instance admin and computes the trial status of each listed user.
     */
    public List<UIUser> listExpiredTrialUsers(AuthCtx authCtx) throws IOException, UnauthorizedException {
        List<UIUser> ret = new ArrayList<>();
        // Non-admins are rejected before any settings or users are read.
        if (!authCtx.isAdmin()) {
            throw new UnauthorizedException("Only instance administrators are allowed to list expired trial users", "denied");
        }
        GeneralSettings gs = gsDAO.getUnsafeAutoTXN();
        for (User u : dao.listUsers()) {
            UIUser uiu = new UIUser(u);
            uiu.computeTrialStatus(gs, u);
        }
        return ret;
    }
    
    
    /**
     * Decides whether a user appears in a listing. It starts from the enabled flag, then applies
     * the visibility restriction, then the group filter, and each step can only turn inclusion
     * off. For example, with restriction on and a non-admin viewer in [sales], a disabled user in
     * [ops] gives false, false and false. An enabled user in [sales] with groupFilter "hr" becomes
     * true, stays true, then becomes false.
     */
    private boolean includedInUserList(AuthCtx authCtx, GeneralSettings settings, User user, String groupFilter, boolean includeDisabled) throws IOException {
        
        boolean addIt = includeDisabled || user.enabled;

        if (settings.security.restrictUsersAndGroupsVisibility) {
            // The visibility check needs the caller's groups, so a missing context makes the
            // listing fail instead of showing users it cannot vet.
            if (authCtx == null) {
                throw new IOException("Cannot verify users and groups visibility. Using this in a free edition ?");
            } 
            // Admins see everyone. Non-admins see only users that share at least one group with
            // them, and never users whose groups are null.
            if (! authCtx.isAdmin()) {
                if (user.groups != null) {
                    boolean matchesAGroup = false;
                    for (String candidateGroup : user.groups) {
                        if (authCtx.getGroupsIfRelevant().contains(candidateGroup)) {
                            matchesAGroup = true;
                            break;
                        }
                    }
                    if (! matchesAGroup) {
                        addIt = false;
                    }
                } else {
                    addIt = false;
                }
            }
        }
        // The group filter applies to admins as well, and a user with null groups never matches a
        // filter.
        if (groupFilter != null) {
            if (user.groups == null || !user.groups.contains(groupFilter)) {
                addIt = false;
            }
        }
        return addIt;
    }
    

    /**
     * Reads the settings once and applies includedInUserList to every user in DAO order. Views
     * carry no admin or user properties because the UIUser constructor does not copy them.
     */
    public List<UIUser> listUsers_RestrictionCheck_NoLeak(AuthCtx authCtx, String groupFilter, boolean includeDisabled, boolean includeProfileAndTrialComputation) throws IOException {
        GeneralSettings settings = gsDAO.getUnsafeAutoTXN();
        List<UIUser> users = new ArrayList<>();
        for (User user : dao.listUsers()) {
            if (includedInUserList(authCtx, settings, user, groupFilter, includeDisabled)) {
                UIUser uiUser = new UIUser(user);
                // The trial and profile computation runs only for users that passed the filter.
                if (includeProfileAndTrialComputation) {
                    uiUser.computeTrialStatus(settings, user);
                }
                users.add(uiUser);
            }
        }
        return users;
    }
    
    /**
     * Same filtering as the UI listing. includeSettings decides whether admin and user properties
     * are copied into each API view.
     */
    public List<APIUser> listAPIUsers_RestrictionCheck_WithSensitive(AuthCtx authCtx, String groupFilter, boolean includeDisabled, boolean includeProfileAndTrialComputation, boolean includeSettings) throws IOException {
        GeneralSettings settings = gsDAO.getUnsafeAutoTXN();
        List<APIUser> users = new ArrayList<>();
        for (User user : dao.listUsers()) {
            if (includedInUserList(authCtx, settings, user, groupFilter, includeDisabled)) {
                APIUser apiUser;
                if (includeSettings) {
                    apiUser = new APIUser(user, true);
                } else {
                    apiUser = new APIUser(user);   
                }
                if (includeProfileAndTrialComputation) {
                    apiUser.computeTrialStatus(settings, user);
                }
                users.add(apiUser);
            }
        }
        return users;
    }

    /**
     * Convenience overload that never includes the property objects.
     */
    public List<APIUser> listAPIUsers_RestrictionCheck_WithSensitive(AuthCtx authCtx, String groupFilter, boolean includeDisabled, boolean includeProfileAndTrialComputation) throws IOException {
        return listAPIUsers_RestrictionCheck_WithSensitive(authCtx, groupFilter, includeDisabled, includeProfileAndTrialComputation, false);
    }
    
    /**
     * Checks only enabled users that the given context is allowed to see. Under visibility
     * restriction, a non-admin caller can therefore get false even when admins exist outside their
     * groups.
     */
    public boolean hasAdminUsers(AuthCtx authCtx) throws IOException {
        for (UIUser user : listUsersEnabledOnly_RestrictionCheck_NoLeak(authCtx)) {
            if (isAdmin(user.login)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Group names for the UI, together with a flag telling whether an all-users group may be
     * shown.
     */
    @UIModel
    public static class GroupsSecurity {
        public List<String> groups;
        public boolean mayShowAllUsersGroup;
        public GroupsSecurity(List<String> groups, boolean mayShowAllUsersGroup) {
            this.groups = groups;
            this.mayShowAllUsersGroup = mayShowAllUsersGroup;
        }
        
    }
    
    public GroupsSecurity listGroupNamesWithSecurity(AuthCtx authCtx, boolean localOnly) throws IOException {
        GeneralSettings gs = gsDAO.getUnsafeAutoTXN();
        // mayShowAllUsersGroup is the inverse of restrictUsersAndGroupsVisibility, so it is false
        // whenever visibility is restricted.
        return new GroupsSecurity(listGroupNames(authCtx, localOnly), !gs.security.restrictUsersAndGroupsVisibility);
    }

    /**
     * Keeps a group only if the caller may see it and, with localOnly, only if it is LOCAL. For
     * example, with restriction on, a non-admin in [sales] gets just "sales", or nothing when
     * localOnly is set and "sales" comes from LDAP.
     */
    public List<String> listGroupNames(AuthCtx authCtx, boolean localOnly) throws IOException {
        GeneralSettings gs = gsDAO.getUnsafeAutoTXN();
        List<String> ret = new ArrayList<>();
        for (Group g : dao.listGroupsUnsafe()) {
            boolean addIt = true;

            if (gs.security.restrictUsersAndGroupsVisibility) {
                if (!authCtx.isAdmin() && !authCtx.getGroupsIfRelevant().contains(g.name)) {
                    addIt = false;
                }
            }

            if (localOnly && g.sourceType != UserSourceType.LOCAL) {
                addIt = false;
            }

            if (addIt) {
                ret.add(g.name);
            }
        }
        return ret;
    }
    
    public List<Group> listGroupsFull() throws IOException {
        return dao.listGroups();
    }
    

    /**
     * Admins may change anything. A non-admin may change email or display name only when
     * enableEmailAndDisplayNameModification is on. Objects.equals counts two nulls as equal, so
     * leaving a null email unchanged is allowed.
     */
    private void checkCanEditEmailAndDisplayName(AuthCtx authCtx, UserDTOBase existingUser, UserDTOBase newUser) throws IOException, DKUSecurityException {
        GeneralSettings gs = gsDAO.getUnsafeAutoTXN();
        if (authCtx.isAdmin() == false) {
            if (!Objects.equals(existingUser.email, newUser.email) || !Objects.equals(existingUser.displayName, newUser.displayName)) {
                if (!gs.security.enableEmailAndDisplayNameModification) {
                    throw new DKUSecurityException("You are not allowed to edit your email or display name.");
                }
            }
        }
    }
    
    
    /**
     * Self-service edit. It proceeds when both passwords are blank, or when an old password is
     * given and checks out. A new password without the old one, or a wrong old password, raises
     * ERR_SECURITY_WRONG_PASSWORD.
     */
    public UserDiff editUserFromUI_PasswordCheck_AllowedFieldsOnly(UIUser inputUser, AuthCtx authCtx) throws IOException, LimitsStatusComputer.LicenseLimitException, CodedException, DKUSecurityException {
        // recall : false = login not found or wrong login/pass
       if ((StringUtils.isBlank(inputUser.oldPassword) && StringUtils.isBlank(inputUser.password))
                || (!StringUtils.isBlank(inputUser.oldPassword) && checkPassword(inputUser.login, inputUser.oldPassword))) {

            // Starts from the stored user, so groups, enabled flag, source type and profile come
            // from the database and not from the input. The profile is the one resolved by
            // makeUIUser_NoSensitive.
            UIUser realUser = getUser_NoLeak(inputUser.login);
            
            // do a hard defensive deep copy, to prevent it from ever being returned because of unexpected behaviors.
            realUser = JSON.deepCopy(realUser);
            
            // ensure we are allowing to edit non-self-serve field
            checkCanEditEmailAndDisplayName(authCtx, realUser, inputUser);
            
            // Only email, display name, both passwords and optionally userProperties are taken
            // from the input. adminProperties stays null here, and editUserFromUI_NoCheck leaves
            // the stored admin properties untouched when that field is null.
            realUser.email = inputUser.email;
            realUser.displayName = inputUser.displayName;
            realUser.oldPassword = inputUser.oldPassword;
            realUser.password = inputUser.password;
            if (inputUser.userProperties != null) {
                realUser.userProperties = inputUser.userProperties;
            }

            // The new password is applied there only when the stored source type is LOCAL.
            return editUserFromUI_NoCheck(realUser, authCtx);
       } else {
           throw new CodedException(SecurityCodes.ERR_SECURITY_WRONG_PASSWORD, "Your old password is wrong");
       }
    }
    
    /**
     * Only email, display name and userProperties are taken from the input. The display name is
     * compared in checkCanEditEmailAndDisplayName and then copied over.
     */
    public UserDiff editUserFromAPI_AllowedFieldsOnly(APIUser inputUser, AuthCtx authCtx) throws IOException, LimitsStatusComputer.LicenseLimitException, CodedException, DKUSecurityException {
        // Loads the stored user with its properties. Its password field stays null, so this path
        // never changes the password.
        APIUser cleanUser = getUserForAPI_NoCheck_WithSensitive(authCtx, inputUser.login);
        // do a hard defensive deep copy, to prevent it from ever being returned because of unexpected behaviors.
        cleanUser = JSON.deepCopy(cleanUser);
        
                // ensure we are allowing to edit non-self-serve field
        checkCanEditEmailAndDisplayName(authCtx, cleanUser, inputUser);


        // Other fields, including groups, enabled flag and profile, keep the stored values,
        // because editUserFromAPI_NoCheck then writes the whole copy back.
        cleanUser.email = inputUser.email;
        cleanUser.displayName = inputUser.displayName;
        if (inputUser.userProperties != null) {
            cleanUser.userProperties = inputUser.userProperties;
        }

        return editUserFromAPI_NoCheck(cleanUser, authCtx);
    }

    /**
     * Returns false both for an unknown login and for a wrong password, so callers cannot tell the
     * two apart.
     */
    public boolean checkPassword(String login, String password) throws IOException, CodedException {
        return areLoginsCaseSensitive() ? 
                dao.checkLogin(login, password) :
                dao.checkLoginIgnoreCase(login, password); 
    }
    
    public boolean areLoginsCaseSensitive() {
        // Read on each call from the general settings, so changing the setting takes effect
        // without a restart.
        return ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN().security.caseSensitiveLogins;    
    }

    /**
     * Exact-case lookup, whatever the case-sensitivity setting says.
     */
    public UIUser getUserOrNull_NoLeak(String login) throws IOException {
        User user = dao.getOrNull(login);        
        return user != null ? makeUIUser_NoSensitive(user) : null;
    }
    
    public UIUser getUser_NoLeak(String login) throws IOException {
        return makeUIUser_NoSensitive(dao.getMandatory(login));        
    }
    
    /* for apis etc, no checks done */
    public UIUser getUserForUI_WithSensitive(String login) throws IOException {
        User user = dao.getMandatory(login);        
        UIUser uiUser = makeUIUser_NoSensitive(user);
        uiUser.adminProperties = user.adminProperties;
        uiUser.userProperties = user.userProperties;
        return uiUser;
    }
    
    /**
     * Returns a user's profile view after the visibility check. The viewer's own userProperties
     * are added, and the trial profile is computed on request.
     */
    public UIUser getUserForUI_RestrictionCheck_UserSensitive(AuthCtx authCtx, String login, boolean includeProfileAndTrialComputation) throws IOException, DKUSecurityException {
        
        User user = dao.getOrNull(login);
        GeneralSettings gs = gsDAO.getUnsafeAutoTXN();
        // Under restriction, a non-admin gets the same "profile-forbidden" error for a missing
        // user as for a hidden one, so the response does not reveal whether the login exists.
        if (user == null && gs.security.restrictUsersAndGroupsVisibility && !authCtx.isAdmin()) {
            throw new UnauthorizedException("You may not view this profile", "profile-forbidden");
        }
        if (user == null) {
            throw new NotFoundException("User does not exist");
        }

        // includeDisabled is true, so disabled users can be viewed once the group rules allow it.
        boolean allowed = includedInUserList(authCtx, gs, user, null, true);
        if (!allowed) {
            throw new UnauthorizedException("You may not view this profile", "profile-forbidden");
        }
        
        UIUser uiUser = makeUIUser_NoSensitive(user);
        // make sure to hide user properties for other users
        if (authCtx.getAssociatedDSSUserMand().equals(user.login)) {
            uiUser.userProperties = user.userProperties;
        }
        
        if (includeProfileAndTrialComputation) {
            uiUser.computeTrialStatus(gs, user);
        }
        
        return uiUser;
    }
    
    
    /**
     * Same existence and visibility rules as the UI variant, but it returns an API view without
     * any properties.
     */
    public APIUser getUserForAPI_RestrictionCheck_NoSensitive(AuthCtx authCtx, String login) throws IOException, UnauthorizedException {
        
        User user = dao.getOrNull(login);
        GeneralSettings gs = gsDAO.getUnsafeAutoTXN();
        if (user == null && gs.security.restrictUsersAndGroupsVisibility && !authCtx.isAdmin()) {
            throw new UnauthorizedException("You may not view this profile", "profile-forbidden");
        }
        if (user == null) {
            throw new NotFoundException("User does not exist");
        }

        boolean allowed = includedInUserList(authCtx, gs, user, null, true);
        if (!allowed) {
            throw new UnauthorizedException("You may not view this profile", "profile-forbidden");
        }
        
        return makeAPIUser_NoSensitive(user);
    }
    
    public APIUser getUserForAPI_NoCheck_WithSensitive(AuthCtx authCtx, String login) throws IOException {
        return getUserForAPI_NoCheck_WithSensitive(authCtx, login, false);
    }
    
    /* for apis, no checks done */
    public APIUser getUserForAPI_NoCheck_WithSensitive(AuthCtx authCtx, String login, boolean includeProfileAndTrialComputation) throws IOException {
        User user = dao.getMandatory(login);        
        APIUser uiUser = makeAPIUser_NoSensitive(user);
        if (includeProfileAndTrialComputation) {
            GeneralSettings gs = gsDAO.getUnsafeAutoTXN();
            uiUser.computeTrialStatus(gs, user);
        }
        
        uiUser.adminProperties = user.adminProperties;
        uiUser.userProperties = user.userProperties;
        return uiUser;
    }
    

    /**
     * Replaces userProfile with the resulting trial profile and exposes only userProperties.
     * adminProperties stays null.
     */
    public APIUser getUserForAPI_NoCheck_WithUserSensitive(String login) throws IOException {
        User user = dao.getMandatory(login);        
        APIUser uiUser = makeAPIUser_NoSensitive(user);
        uiUser.userProfile = getResultingUserProfileForTrials(user);
        uiUser.userProperties = user.userProperties;
        
        return uiUser;
    }
    

    /**
     * Builds the UI view and adds the image hash. It also replaces userProfile with the profile
     * name that the license service returns for the stored name or its fallback, so callers may
     * see a different name from the stored one.
     */
    private UIUser makeUIUser_NoSensitive(User u) throws IOException {
        assert u != null;
        UIUser ud = new UIUser(u);
        ud.objectImgHash = imagesDAO.getOriginalImageHash(null, "USER", u.login);
        
        ud.userProfile = limitsService.getUserProfileByNameOrFallback(u.userProfile).profile;
        return ud;
    }
    
    /**
     * Unlike the UI helper, it keeps the stored userProfile unchanged.
     */
    private APIUser makeAPIUser_NoSensitive(User u) throws IOException {
        assert u != null;
        APIUser ud = new APIUser(u);
        ud.objectImgHash = imagesDAO.getOriginalImageHash(null, "USER", u.login);
        
        return ud;
    }
    
    /**
     * If the settings cannot be read, it logs a warning and falls back to the stored profile.
     */
    private String getResultingUserProfileForTrials(User user) {
        try {
            GeneralSettings gs = gsDAO.getUnsafeAutoTXN();
            Pair<Void, String> trialStatusAndResultingProfile = computeTrialStatusAndResultingUserProfile(gs, user);
            return trialStatusAndResultingProfile.second;            
        } catch (IOException e) {
            logger.warn("Failed to retrieve trial status", e);
        }
        return user.userProfile;
    }
    
    /**
     * True when any of the user's groups exists and has the admin flag. Group names with no
     * matching group are skipped.
     */
    public boolean isAdmin(String login) throws IOException {
        User u = dao.getMandatoryUnsafe(login);
        for (String groupName : u.groups) {
            Group g = dao.getGroupUnsafe(groupName);
            if (g != null && g.isAdmin()) {
                return true;
            }
        }
        return false;
    }
    
    public boolean isDisabled(String login) throws IOException {
        User u = dao.getMandatoryUnsafe(login);
        return !u.enabled;
    }
    
    /**
     * Saves through the DAO directly and not through saveUser, so the admin-group enforcement in
     * saveUser is not applied here.
     */
    private void enableDisableUserAdmin(String login, boolean enable) throws IOException {
        User u = dao.getMandatory(login);
        u.enabled = enable;
        dao.saveUser(u);
    }
    
    /**
     * When disabling, the caller's own login is moved to the end of the list, which the caller's
     * list must allow, so the other users are processed before the caller.
     */
    public void enableDisableUsersAdmin(List<String> logins, AuthCtx u, boolean enable) throws IOException {
        if (! enable) {
            makeCurrentLoginLast(logins, u.getAssociatedDSSUser()); // you may make yourself non-admin AFTER making sure another admin exists.
        }
        for (String login : logins) {
            enableDisableUserAdmin(login, enable);
        }
    }
    
    /**
     * Removes the user record only. Group definitions are left as they are.
     */
    public void deleteUserAdmin(String login) throws Exception {
        dao.deleteUser(login);
    }
    
    public boolean isValidLogin(String login) {
        if (StringUtils.isBlank(login) || !loginPattern.matcher(login).find()) {
            return false;
        }
        return true;
    }

    
    /**
     * Has an empty body, so the calls from user creation and from profile changes send nothing.
     */
    public void sendWelcomeEmail(DkuUser user) {
    }
    
    /**
     * Compares the caller-supplied previous state with the state reloaded now. It calls
     * sendWelcomeEmail only when the profile moved away from "NONE".
     */
    @Override
    public void sendWelcomeEmailWhenProfileChange(DkuUser oldUser) {
        if (oldUser == null) {
            return; // no old user info, no sense to try to send user a welcoming email
        }
        
        DkuUser newUser;
        // Reads inside a read transaction that is reused or opened here. On an IOException it logs
        // and returns without sending.
        try (Transaction rt = transactionService.retrieveOrBeginRead()) {
            newUser = dao.getOrNull(oldUser.getLogin());
        } catch (IOException e) {
            logger.error(e.getMessage(), e);
            return;
        }        

        if (newUser == null) {
            return; // we could not retrieve the new user, not sending email
        }
        
        if (!Objects.equals(newUser.getUserProfile(), oldUser.getUserProfile()) && "NONE".equals(oldUser.getUserProfile())) {
            // We sent old user that got new profile welcome email
            sendWelcomeEmail(newUser);
        }
    }

    /**
     * Turns a failed validation into a CodedException with ERR_SECURITY_CRUD_INVALID_SETTINGS and
     * the given message.
     */
    private void check(boolean condition, String msg) throws CodedException {
        if (!condition) {
            throw new CodedException(SecurityCodes.ERR_SECURITY_CRUD_INVALID_SETTINGS, msg);
        }
    }

    /**
     * Creates a user in its own write transaction, so it must be called with no transaction
     * attached. Input validation runs before the transaction opens, while the admin check, the
     * save, the quota check and the commit run inside it.
     */
    public InfoMessages addUserAdmin_NT(UIUser inputUser, AuthCtx authCtx) throws Exception {
        
        InfoMessages ret = new InfoMessages();
        
        // Fails fast if a transaction is already attached, because this method opens and commits
        // its own.
        TransactionContext.assertNoAttachedTransaction();
        
        check(StringUtils.isNotBlank(inputUser.displayName), "Display name cannot be empty");
        check(StringUtils.isNotBlank(inputUser.login), "Login cannot be empty");
        check(inputUser.login.length() >= 1, "Login name is too short (min. 1 character)");
        // Uses the anchored login pattern, so a login with spaces or other characters outside
        // [a-zA-Z0-9@.+_-] is rejected before the database is touched.
        check(isValidLogin(inputUser.login), "Login is invalid or contains special characters");
                
        
        // add the user account info in the database
        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)){

            // The admin check runs inside the write transaction opened as the logged-in user.
            permissionsService.checkAdmin(authCtx);
            
            User usr;
            // Switching on a null sourceType throws NullPointerException, so the input must carry
            // a source type.
            switch (inputUser.sourceType) {
                case LOCAL:
                    // Local users are created through the DAO with the given password.
                    usr = dao.addUser(inputUser.login, inputUser.password);
                    usr.displayName = inputUser.displayName;
                    usr.groups = inputUser.groups;
                    usr.email = inputUser.email;
                    usr.userProfile = inputUser.userProfile;
                    updateUserTrialTokenIfDataikerCloudAdmin(usr, authCtx);
                    break;
                case PAM:
                case LDAP:
                case AZURE_AD:
                case CUSTOM:
                    // External-source users get no password and are registered as foreign users.
                    usr = new User(inputUser.login, inputUser.sourceType);
                    usr.displayName = inputUser.displayName;
                    usr.email = inputUser.email;
                    usr.groups = inputUser.groups;
                    usr.userProfile = inputUser.userProfile;
                    updateUserTrialTokenIfDataikerCloudAdmin(usr, authCtx);
                    dao.addForeignUser(usr);
                    break;
                case LOCAL_NO_AUTH:
                    // Created like a local user but with a null password, and the source type is
                    // then forced to LOCAL_NO_AUTH.
                    usr = dao.addUser(inputUser.login, null);
                    usr.displayName = inputUser.displayName;
                    usr.groups = inputUser.groups;
                    usr.email = inputUser.email;
                    usr.userProfile = inputUser.userProfile;
                    usr.sourceType = UserSourceType.LOCAL_NO_AUTH;
                    updateUserTrialTokenIfDataikerCloudAdmin(usr, authCtx);
                    break;
                default:
                    throw new DSSInternalErrorException("Invalid  auth source type: " + inputUser.sourceType);
            }
            if (inputUser.adminProperties != null) {
                usr.adminProperties = inputUser.adminProperties;
            }
            if (inputUser.userProperties != null) {
                usr.userProperties = inputUser.userProperties;
            }
            // A password is passed to the save context only for a LOCAL user with a non-blank
            // password. Every other case saves without a password.
            UserSaveContext usc = inputUser.sourceType == UserSourceType.LOCAL && StringUtils.isNotBlank(inputUser.password) ?
                    UserSaveContext.buildDefaultWithPassword(inputUser.password) :
                    UserSaveContext.buildDefaultWithoutPassword();
            saveUser(usr, true, usc, authCtx);
            
            // check the users quota, unless the user has the NONE profile
            boolean userWillUseALicense = !"NONE".equals(usr.userProfile);
            if (userWillUseALicense) {
                // The quota check runs after the save but before the commit line, so an over-quota
                // exception stops the commit from being reached.
                this.limitsService.checkUsersOverQuota("create a user");
            }
            
            t.commit("Created user " + usr.login);
            
            // Called only after the commit.
            this.sendWelcomeEmail(usr);
            
            return ret;
        }
    }
    
    /**
     * Mutates the given list. Every occurrence of the current login is removed and one is
     * appended, so [a, me, b, me] becomes [a, b, me]. A list without the login is left as it is.
     */
    private void makeCurrentLoginLast(List<String> logins, String currentLogin) {
        // puts the current login to the end of the list, so we remove/reduce its privileges at the very end
        if (logins.contains(currentLogin)) {
            logins.removeAll(Collections.singletonList(currentLogin));
            logins.add(currentLogin);
        }
    }
    
    /**
     * Loops over groups first and logins second, saving each changed user once per group.
     */
    private void removeUsersFromGroups(List<String> logins, List<String> groupNames, AuthCtx authCtx) throws IOException, CodedException {
        for (String groupName : groupNames) {
            for (String login : logins) {
                removeUserFromGroup(login, groupName, authCtx);
            }
        }
    }
    
    /**
     * Returns an empty diff without saving when the user is not in the group, so repeated removals
     * are harmless.
     */
    private UserDiff removeUserFromGroup(String login, String group, AuthCtx authCtx) throws IOException, CodedException {
        User usr = dao.getMandatory(login);
        if (!usr.groups.contains(group))
            return new UserDiff();
        usr.groups.remove(group);
        return saveUser(usr, false, UserSaveContext.buildDefaultWithoutPassword(), authCtx);
    }
    

    /**
     * Resolves each group with getGroupMandatory before touching its users, and adds the resolved
     * group's name.
     */
    private void addUsersToGroups(List<String> users, List<String> groupNames, AuthCtx authCtx) throws IOException, CodedException {
        for (String groupName : groupNames) {
            Group group = getGroupMandatory(groupName);
            for (String user : users) {
                addUserToGroup(user, group.name, authCtx);
            }
        }
    }
    
    /**
     * Skips the save when the user is already a member, so duplicate memberships are not added.
     */
    private void addUserToGroup(String login, String group, AuthCtx authCtx) throws IOException, CodedException {
        User usr = dao.getMandatory(login);
        if (usr.groups.contains(group)) {
            return;
        }
        usr.groups.add(group);
        saveUser(usr, false, UserSaveContext.buildDefaultWithoutPassword(), authCtx);
    }
    
    /**
     * Full edit with no permission or password check. Scalar fields and groups are replaced from
     * the input, the property objects only when non-null, and the password only for LOCAL input
     * with a non-blank password.
     */
    public UserDiff editUserFromUI_NoCheck(UIUser inputUser, AuthCtx authCtx) throws IOException, CodedException {
        check(StringUtils.isNotBlank(inputUser.displayName), "Display name cannot be empty");
        
        User usr = dao.getMandatory(inputUser.login);
        updateUserFromDTOBase(usr, inputUser);
        if (inputUser.adminProperties != null) {
            usr.adminProperties = inputUser.adminProperties;
        }
        if (inputUser.userProperties != null) {
            usr.userProperties = inputUser.userProperties;
        }
        
        updateSecretsIfNeeded(usr);
        // Uses the input's source type, which updateUserFromDTOBase has just copied onto the user.
        boolean setSecurePassword = !StringUtils.isBlank(inputUser.password) && inputUser.sourceType == UserSourceType.LOCAL;
        if (setSecurePassword) {
            // The password is set on the user before saving, and the plain password is also handed
            // to the save context.
            usr.setSecurePassword(inputUser.password);
        }
        UserSaveContext usc = setSecurePassword ?
                UserSaveContext.buildDefaultWithPassword(inputUser.password) :
                UserSaveContext.buildDefaultWithoutPassword();
        return saveUser(usr, false, usc, authCtx);
    }
    
    /**
     * Same rules as the UI edit, applied to an API view.
     */
    public UserDiff editUserFromAPI_NoCheck(APIUser inputUser, AuthCtx authCtx) throws IOException, CodedException {
        check(StringUtils.isNotBlank(inputUser.displayName), "Display name cannot be empty");
        
        User usr = dao.getMandatory(inputUser.login);
        updateUserFromDTOBase(usr, inputUser);
        if (inputUser.adminProperties != null) {
            usr.adminProperties = inputUser.adminProperties;
        }
        if (inputUser.userProperties != null) {
            usr.userProperties = inputUser.userProperties;
        }
        
        updateSecretsIfNeeded(usr);
        boolean setSecurePassword = !StringUtils.isBlank(inputUser.password) && inputUser.sourceType == UserSourceType.LOCAL;
        if (setSecurePassword) {
            usr.setSecurePassword(inputUser.password);
        }
        UserSaveContext usc = setSecurePassword ?
                UserSaveContext.buildDefaultWithPassword(inputUser.password) :
                UserSaveContext.buildDefaultWithoutPassword();
        updateUserTrialTokenIfDataikerCloudAdmin(usr, authCtx);

        return saveUser(usr, false, usc, authCtx);
    }
    
    /**
     * Partial edit. Only non-null fields of userModifications are applied, and an unknown login
     * raises IllegalArgumentException instead of a coded error.
     */
    public UserDiff editUserFromAPIDiff_NoCheck(APIUser userModifications, AuthCtx authCtx) throws IOException, CodedException, IllegalArgumentException {
        User user = dao.getOrNull(userModifications.login);
        if (user == null) {
            throw new IllegalArgumentException("User '" + userModifications.login + "' does not exist");
        }
        // The blank check applies only when a display name is supplied, so leaving it null keeps
        // the stored name.
        if (userModifications.displayName != null) {
            check(StringUtils.isNotBlank(userModifications.displayName), "Display name cannot be empty");
            user.displayName = userModifications.displayName;
        }
        updateUserFromDTOBaseDiff(user, userModifications);
        if (userModifications.adminProperties != null) {
            user.adminProperties = userModifications.adminProperties;
        }
        if (userModifications.userProperties != null) {
            user.userProperties = userModifications.userProperties;
        }
        
        updateSecretsIfNeeded(user);
        // A password is applied only when the modification itself says LOCAL. A password sent
        // without a source type is ignored.
        boolean setSecurePassword = userModifications.sourceType == UserSourceType.LOCAL && !StringUtils.isBlank(userModifications.password);
        if (setSecurePassword) {
            user.setSecurePassword(userModifications.password);
        }
        UserSaveContext userSaveContext = setSecurePassword ?
                UserSaveContext.buildDefaultWithPassword(userModifications.password) :
                UserSaveContext.buildDefaultWithoutPassword();
        updateUserTrialTokenIfDataikerCloudAdmin(user, authCtx);
        return saveUser(user, false, userSaveContext, authCtx);
    }

    /**
     * Null fields mean "leave unchanged". When groups are supplied, stored memberships in
     * non-local groups are kept and the supplied groups are added after them without duplicates.
     * For example, stored [ldapG, localA] with supplied [localB, ldapG] gives [ldapG, localB].
     */
    private void updateUserFromDTOBaseDiff(User user, UserDTOBase dto) throws IOException {
        if (dto.sourceType != null) {
            user.sourceType = dto.sourceType;
        }
        if (dto.email != null) {
            user.email = dto.email;
        }
        if (dto.displayName != null) {
            user.displayName = dto.displayName;
        }
        if (dto.enabled != null) {
            user.enabled = dto.enabled;
        }
        if (dto.groups != null) {
            List<String> newGrps = new ArrayList<>();
            // A membership whose group no longer exists gives null from getGroupUnsafe and is
            // dropped along with the local ones.
            if (user.groups != null) { // user.groups can be null if it comes from a provisioned user
                for (String groupName : user.groups) {
                    if (!newGrps.contains(groupName)) {
                        Group group = dao.getGroupUnsafe(groupName);
                        if (group != null && group.sourceType != UserSourceType.LOCAL) { // keep memberships of non-local groups
                            newGrps.add(groupName);
                        }
                    }
                }
            }
            for (String groupName : dto.groups) {
                if (!newGrps.contains(groupName)) {
                    newGrps.add(groupName);
                }
            }
            user.groups = newGrps;
        }
        if (dto.userProfile != null) {
            user.userProfile = dto.userProfile;
        }
    }

    /**
     * Replaces every field from the DTO. Groups follow the same rule as the diff variant:
     * non-local memberships are kept, local ones come only from dto.groups. A null dto.groups
     * therefore leaves only the non-local memberships, and dto.enabled must be non-null because it
     * is unboxed.
     */
    private void updateUserFromDTOBase(User user, UserDTOBase dto) throws IOException {
        user.sourceType = dto.sourceType;
        user.email = dto.email;
        user.displayName = dto.displayName;
        user.enabled = dto.enabled;
        List<String> newGrps = new ArrayList<>();
        if (user.groups != null) { // user.groups can be null if it comes from a provisioned user
            for (String groupName : user.groups) {
                if (!newGrps.contains(groupName)) {
                    Group group = dao.getGroupUnsafe(groupName);
                    if (group != null && group.sourceType != UserSourceType.LOCAL) { // keep memberships of non-local groups
                        newGrps.add(groupName);
                    }
                }
            }
        }
        if (dto.groups != null) {
            for (String groupName : dto.groups) {
                if (!newGrps.contains(groupName)) {
                    newGrps.add(groupName);
                }
            }
        }
        user.groups = newGrps;
        user.userProfile = dto.userProfile;
    }
    
    /**
     * No-op.
     */
    private void updateSecretsIfNeeded(User user) {
    }

    /**
     * No-op.
     */
    private void updateUserTrialTokenIfDataikerCloudAdmin(User user, AuthCtx authCtx) {
    }

    public Group getGroup(String groupName) throws IOException {
        return dao.getGroup(groupName);
    }
    
    public Group getGroupMandatory(String groupName) throws IOException {
        return dao.getGroupMandatory(groupName);
    }
    
    /**
     * Checks run in order and stop at the first failure. "data team" fails on the space, and an
     * 81-character name fails on length before reaching the pattern. SAAS and PAM groups cannot be
     * created here.
     */
    public void addGroup(Group group) throws IOException, CodedException {
        check(StringUtils.isNotBlank(group.name), "Empty group name");
        check(!group.name.contains(" "), "Group name must not contain spaces");
        check(group.name.length() <= 80, "Group name is too long (80 characters maximum)");
        check(validGroupPattern.matcher(group.name).find(), "Group name is invalid or contains special characters");
        check((group.sourceType != UserSourceType.SAAS && group.sourceType != UserSourceType.PAM), "Invalid group source type");

        dao.addGroup(group);
    }
    
    /**
     * Removes the group from every user that had it, saving each changed user through saveUser,
     * and only then deletes the group itself. The returned messages are always empty.
     */
    public InfoMessages deleteGroup(AuthCtx user, String groupName) throws Exception {
        InfoMessages ret = new InfoMessages();
        
        dao.getGroupMandatoryUnsafe(groupName);
        
        // Remove from users
        for (User u : dao.listUsers()) {
            // remove returns true only when the name was present, so users outside the group are
            // not re-saved.
            if (u.groups.remove(groupName)) {
                UserSaveContext usc = UserSaveContext.buildDefaultWithoutPassword();
                saveUser(u, false, usc, user);
            }
        }

        // Finally, delete
        dao.deleteGroup(groupName);

        return ret;
    }
    
    /**
     * Looks the group up before saving and returns the DAO's diff of the change.
     */
    public GroupDiff updateGroup(Group group) throws IOException {
        dao.getGroupMandatory(group.name);
        GroupDiff groupDiff = dao.saveGroup(group);
        return groupDiff;
    }    

    /**
     * Tells a save which kind of change is being made.
     */
    public enum UserSaveContextType {
        INSTANCE_INIT,
        EXTERNAL_SOURCE_UPDATE, // used when updating a user from an external source
        DEFAULT_WITHOUT_PASSWORD, // the general use case
        DEFAULT_WITH_PASSWORD // with password update
    }

    /**
     * Immutable pair of a save kind and an optional password. Only buildDefaultWithPassword
     * carries a non-null password.
     */
    public static class UserSaveContext {
        public final UserSaveContextType type;
        public final String password;

        private UserSaveContext(final UserSaveContextType type, final String password) {
            this.type = type;
            this.password = password;
        }

        public static UserSaveContext buildInstanceInit() {
            return new UserSaveContext(UserSaveContextType.INSTANCE_INIT, null);
        }

        public static UserSaveContext buildExternalSourceUpdate() {
            return new UserSaveContext(UserSaveContextType.EXTERNAL_SOURCE_UPDATE, null);
        }

        public static UserSaveContext buildDefaultWithoutPassword() {
            return new UserSaveContext(UserSaveContextType.DEFAULT_WITHOUT_PASSWORD, null);
        }

        public static UserSaveContext buildDefaultWithPassword(final String pwd) {
            return new UserSaveContext(UserSaveContextType.DEFAULT_WITH_PASSWORD, pwd);
        }
    }

    /**
     * Single write path for users. When the license does not allow user security, it makes sure
     * the user is in an admin group before the DAO save, and it returns the DAO's diff.
     */
    public UserDiff saveUser(User u, boolean isCreationActionType, UserSaveContext usc, AuthCtx authCtx) throws IOException, CodedException {
        LicenseFeaturesStatus fs = limitsService.getFeaturesStatus();
        if (!fs.userSecurityAllowed) {
            logger.infoV("Security not enabled, making the user an administrator: %s", u.login);
            
            boolean alreadyAnAdmin = false;
            // Iterates u.groups, so the user must have a non-null group list when this branch
            // runs.
            for (String existingGroup : u.groups) {
                Group g = dao.getGroupUnsafe(existingGroup);
                if (g != null && g.isAdmin()) {
                    alreadyAnAdmin = true;
                    break;
                }
            }
            if (!alreadyAnAdmin) {
                logger.info("Not currently in an admin group, creating a new one");
                // The name is the login, "-admin-", then 6 generated characters. The group is
                // saved before the user so the new membership points to an existing group.
                String newGroupName = String.format("%s-admin-%s", u.login, SecretKeyGenerator.generate(6));
                Group g = new Group();
                g.sourceType = UserSourceType.LOCAL;
                g.name = newGroupName;
                g.withAdmin(true);
                dao.saveGroup(g);
                u.groups.add(newGroupName);
            }
        }
        UserDiff userDiff = dao.saveUser(u);
        return userDiff;
    }
    
    /**
     * Starts from the base permissions for a union and merges in every existing group whose name
     * the user lists. Listed names with no matching group add nothing.
     */
    public GroupPermissions getUserEffectiveGroupPermissions(User user) throws IOException {
        GroupPermissions computed = GroupPermissions.baseGroupPermissionsForUnion();
        for (Group group : dao.listGroupsUnsafe()) {
            if (user.groups.contains(group.name)) {
                computed = computed.union(group);
            }
        }
        return computed;
    }
    
    
    ///////////// Dry-run wrappers, returning info messages that describe the consequences of the operation
    
    public InfoMessages prepareDeleteUsers_NT(List<String> logins, AuthCtx user) throws Exception {
        // we simulate the action within a transaction that gets rolled back.
        try (RWTransaction rwt = transactionService.beginNonCommittableWriteAsDSS(); Closeable ignored = beginAlwaysRollbackingDBTransaction()) {
            // if we try to remove ourselves, remove ourself last, so that other admins / themselves may still perform admin ops, then remove themselves last.
            makeCurrentLoginLast(logins, user.getAssociatedDSSUser());
            // Deletes inside the rolled-back transactions, so checkCurrentState sees the state as
            // it would be after the deletion.
            for (String login : logins) {
                deleteUserAdmin(login);
            }
            return checkCurrentState(user);
        }
    }
    
    /**
     * Dry run of disabling users. enableDisableUsersAdmin reorders the caller's list, so the
     * caller's own login ends up last.
     */
    public InfoMessages prepareDisableUsers_NT(List<String> logins, AuthCtx user) throws IOException, DKUSecurityException {
        try (RWTransaction ignored = transactionService.beginNonCommittableWriteAsDSS(); Closeable ignored2 = beginAlwaysRollbackingDBTransaction()) {
            // if we try to remove ourself, remove ourself last, so that other admins / themselves may still perform admin ops, then remove themselves last.
            enableDisableUsersAdmin(logins, user, false);
            return checkCurrentState(user);
        }
    }
    
    /**
     * Dry run of group deletion. Memberships are stripped and the group is deleted before the
     * warnings are computed, and then everything is rolled back.
     */
    public InfoMessages prepareDeleteGroup_NT(String groupName, AuthCtx user) throws Exception {
        try (RWTransaction rwt = transactionService.beginNonCommittableWriteAsDSS(); Closeable ignored = beginAlwaysRollbackingDBTransaction()) {
            deleteGroup(user, groupName);
            return checkCurrentState(user);
        }
    }
    
    /**
     * Dry run of a full UI edit without permission or password checks.
     */
    public InfoMessages prepareEditUser_NT(UIUser uiUser, AuthCtx user) throws LimitsStatusComputer.LicenseLimitException, IOException, DKUSecurityException, CodedException {
        try (RWTransaction rwt = transactionService.beginNonCommittableWriteAsDSS(); Closeable ignored = beginAlwaysRollbackingDBTransaction()) {
            editUserFromUI_NoCheck(uiUser, user);
            return checkCurrentState(user);
        }
    }
    
    /**
     * Removals run before additions, as in assignUsersToGroups, so the predicted state matches the
     * real operation.
     */
    public InfoMessages prepareAssignUsersToGroups_NT(List<String> logins, List<String> groupsToAdd, List<String> groupsToRemove, AuthCtx user) throws IOException, DKUSecurityException, CodedException {
        try (RWTransaction rwt = transactionService.beginNonCommittableWriteAsDSS(); Closeable ignored = beginAlwaysRollbackingDBTransaction()) {
            removeUsersFromGroups(logins, groupsToRemove, user);
            addUsersToGroups(logins, groupsToAdd, user);
            return checkCurrentState(user);
        }
    }
    
    /**
     * The caller's own login is deleted last, after every other login in the list.
     */
    public void deleteUsersAdmin(List<String> logins, AuthCtx user) throws Exception {
        // if we try to remove ourselves, remove ourself last, so that other admins / themselves may still perform admin ops, then remove themselves last.
        makeCurrentLoginLast(logins, user.getAssociatedDSSUser());
        for (String login : logins) {
            deleteUserAdmin(login);
        }
    }
        
    /**
     * Removals run before additions, so a group listed in both ends up added. For example,
     * removing and adding "ops" leaves the user in "ops".
     */
    public void assignUsersToGroups(List<String> logins, List<String> groupsToAdd, List<String> groupsToRemove, AuthCtx user) throws IOException, CodedException {
        makeCurrentLoginLast(logins, user.getAssociatedDSSUser());
        removeUsersFromGroups(logins, groupsToRemove, user);
        addUsersToGroups(logins, groupsToAdd, user);
    }
    
    /**
     * Each user is saved separately through saveUser, so saveUser's admin-group enforcement
     * applies to each one in turn.
     */
    public void assignUsersToProfile(List<String> logins, String newProfile, AuthCtx authCtx) throws IOException, CodedException {
        makeCurrentLoginLast(logins, authCtx.getAssociatedDSSUser());
        for (String login : logins) {
            User user = dao.getMandatory(login);
            user.userProfile = newProfile;
            saveUser(user, false, UserSaveContext.buildDefaultWithoutPassword(), authCtx);
        }
    }        
    
    /**
     * Dry run of a group update, checked for admin and self-access warnings.
     */
    public InfoMessages prepareUpdateGroup_NT(Group group, AuthCtx user) throws Exception {
        try (RWTransaction rwt = transactionService.beginNonCommittableWriteAsDSS(); Closeable ignored = beginAlwaysRollbackingDBTransaction()) {
            updateGroup(group);
            return checkCurrentState(user);
        }
    }
    
    /**
     * Builds warnings for the state seen inside the dry-run transaction. It checks whether any
     * visible enabled admin is left, whether the caller's own account still exists, and whether
     * the caller is still an admin or is now disabled. The last two are exclusive, and a non-admin
     * result takes priority.
     */
    private InfoMessages checkCurrentState(AuthCtx user) throws IOException, DKUSecurityException {
        InfoMessages messages = new InfoMessages();
        if (!hasAdminUsers(user)) {
            messages.withWarning(UserCodes.WARN_USER_REMOVING_LAST_ADMIN, null).summarize();
        }
        
        String dssUser = user.getAssociatedDSSUserMand();
        // Looks the caller up by exact case, so a missing record here means the caller's own
        // account is gone.
        if (getUserOrNull_NoLeak(dssUser) == null) {
            messages.withWarning(UserCodes.WARN_USER_DELETING_OWN_ACCOUNT, null).summarize();
        } else {
            if (!this.isAdmin(dssUser)) {
                messages.withWarning(UserCodes.WARN_USER_REVOKING_OWN_ADMIN, null).summarize();
            } else if (this.isDisabled(dssUser)) { 
                messages.withWarning(UserCodes.WARN_USER_DISABLING_OWN_ADMIN, null).summarize();
            }            
        }
        return messages;
    }

    /**
     * Returns the logins mentioned in the text that belong to existing users.
     */
    public Set<String> getMentions(String s) throws IOException {
        // Each distinct candidate is looked up once. A blank or null text returns an empty set.
        Set<String> ret = new HashSet<>();
        if (StringUtils.isBlank(s)) {
            return ret;
        }
        Matcher matcher = mentionPattern.matcher(s);
        while (matcher.find()) {
            String matched = matcher.group();
            String login = matched.substring(1);
            // check that the user exists for real
            if (!ret.contains(login)) {
                if (dao.getOrNull(login) != null) {
                    ret.add(login);
                }
            }
        }
        return ret;
    }

    public Set<String> getMentionsNoExistenceCheck(String s) {
        Set<String> ret = new HashSet<>();

        Matcher matcher = mentionPattern.matcher(s);
        while (matcher.find()) {
            String matched = matcher.group();
            String login = matched.substring(1);
            ret.add(login);
        }
        return ret;
    }
    
    public List<PublicUser> getPublicUsers(Collection<String> logins) throws IOException {
        return dao.getPublicUsers(logins);
    }
    
    public User getInternalUserOrNullUnsafe(String login) throws IOException {
        return dao.getOrNullUnsafe(login);
    }
    
    public User getInternalMandatoryUnsafe(String login) throws IOException {
        return dao.getMandatoryUnsafe(login);
    }
    
    /**
     * Reads the user list from the DAO without restriction checks and keeps enabled users in DAO
     * order.
     */
    public List<User> listUsersInternalUnsafeEnabledOnly() throws IOException {
        List<User> res = new ArrayList<>();
        for (User user : dao.listUsersUnsafe()) {
            if (user.enabled) {
                res.add(user);
            }
        }
        return res;
    }

    public List<User> listUsersInternalUnsafeEnabledOnlyForGroup(String groupName) throws IOException {
        List<User> res = new ArrayList<>();
        for (User user : dao.listUsersUnsafe()) {
            // Assumes every user has a non-null group list.
            if (user.enabled && user.groups.contains(groupName)) {
                res.add(user);
            }
        }
        return res;
    }

    /**
     * The logins are put in a set for constant-time lookups, and duplicates collapse. The result
     * follows DAO order, not input order, and leaves out unknown or disabled logins.
     */
    public List<User> getUsersInternalUnsafeEnabledOnlyByLogins(Collection<String> logins) throws IOException {
        Set<String> loginsSet = new HashSet<>(logins);
        List<User> res = new ArrayList<>();
        for (User user : dao.listUsersUnsafe()) {
            if (user.enabled && loginsSet.contains(user.login)) {
                res.add(user);
            }
        }
        return res;
    }
    
    /**
     * Uses the DAO's non-Unsafe listing and keeps only enabled users.
     */
    public List<User> listUsersInternalEnabledOnly() throws IOException {
        return this.dao.listUsers().stream()
                .filter(user -> user.enabled)
                .collect(Collectors.toList());
    }
    
    public PublicUser getPublicUser(String login) throws IOException {
        return dao.getPublicUser(login);
    }
    
    public UserLastActivity getUserLastActivity(String login) throws IOException {
        return usersActivityDAO.getUserLastActivity(login);
    }
    
    public Map<String, UserLastActivity> getAllUsersActivity(boolean recreateOnError) throws IOException {
        return usersActivityDAO.getAllUsersActivity(recreateOnError);
    }
    
    public static Multimap<String, String> buildLoginsByEmailMap(List<? extends DkuUser> users) {
        Multimap<String, String> loginsByEmails = HashMultimap.create();
        users.forEach(user -> {
            String login = user.getLogin();
            String email = user.getEmail();
            if (StringUtils.isNotBlank(email)) {
                // Adding user email to the map, ignoring case because email are (generally) not case-sensitive
                loginsByEmails.put(email.toLowerCase(Locale.ROOT), login);
            }

            // A position greater than 0 excludes logins that start with '@' and logins with no '@'
            // at all, whose index is -1.
            if (StringUtils.indexOf(login, '@') > 0) {
                // If the login looks like an email, adding it to the map, ignoring case because we assume email too
                loginsByEmails.put(login.toLowerCase(Locale.ROOT), login);
            }
        });

        return loginsByEmails;
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.users");
    /**
     * Used only to open the always-rolled-back database transactions for the dry runs.
     */
    @Autowired
    private PlatformTransactionManager platformTransactionManager;


    /// transactions used to dry-run some actions (update/delete user), and check their consequences, without actually committing the changes.
    private Closeable beginAlwaysRollbackingDBTransaction() {
        // Holds the status so that the returned Closeable can roll back once and then clear it,
        // which makes a second close do nothing.
        AtomicReference<TransactionStatus> dataSourceTransaction = new AtomicReference<>();
        DefaultTransactionDefinition transactionDefinition = new DefaultTransactionDefinition();
        // REQUIRES_NEW suspends any current database transaction and opens a separate one, so the
        // rollback discards only the dry-run changes.
        transactionDefinition.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRES_NEW);
        dataSourceTransaction.set(platformTransactionManager.getTransaction(transactionDefinition));
        // Declared after the RWTransaction in each try-with-resources, so it closes first and the
        // database rollback happens before that transaction closes.
        return () -> {
            if (dataSourceTransaction.get() != null) {
                platformTransactionManager.rollback(dataSourceTransaction.get());
                dataSourceTransaction.set(null);
            }
        };
    }
    
}
