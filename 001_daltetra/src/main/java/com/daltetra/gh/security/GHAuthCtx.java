/*
 * Builds authentication contexts for interface users, personal API keys and global-scope API keys.
 * Each context stores the user's or key's groups and effective group permissions, and it answers
 * identity, impersonation and admin questions. The static factories read user and key records
 * through Spring beans and fill the inherited fields. refresh re-runs those factories against
 * current data and carries over the via chain and parent contexts. A static block registers a JSON
 * adapter that rebuilds contexts, choosing the API key class from the auth source. Most getters
 * switch on authSource, and project-scoped configurable keys raise Error("unreachable") in several
 * places.
 */
package com.daltetra.gh.security;

import com.daltetra.common.server.APIKeyBase;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.auth.NotLoggedInException;
import com.daltetra.dip.security.model.PublicAPIKey;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.JSON;
import com.daltetra.gh.dao.UsersDAO;
import com.daltetra.gh.dao.UsersDAO.GroupPermissions;
import com.daltetra.gh.dao.UsersDAO.User;
import com.daltetra.gh.security.model.AbstractGlobalScopePublicAPIKey;
import com.daltetra.gh.security.model.ConfigurablePublicAPIKey;
import com.daltetra.gh.security.model.GlobalScopePublicAPIKeyWithGroups;
import com.daltetra.gh.security.model.LegacyGlobalScopePublicAPIKey;
import com.daltetra.gh.security.model.PersonalPublicAPIKey;
import com.daltetra.gh.server.api.auth.PublicAPIKeysService;
import com.daltetra.gh.server.services.UsersService;
import com.google.common.collect.Sets;
import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class GHAuthCtx extends AuthCtx {

    /**
     * Format string whose %s receives the login; forUserFromUI, forUserLogin and the personal-key
     * branch of forAPIKey use it to reject disabled or unknown users.
     */
    public static final String PERMISSION_DENIED_USER_DISABLED_MESSAGE = "Permission denied: user '%s' is disabled";

    static {
        // Registered when the class loads. Personal and global-scope keys are different classes,
        // so deserialization must pick the key class from authSource rather than from the JSON
        // alone.
        JSON.registerAdapter(GHAuthCtx.class, new JSON.Adapter<GHAuthCtx>() {
            public GHAuthCtx deserialize(JsonElement jsonElement, Type scriptType,
                    JsonDeserializationContext jsonDeserializationContext) {
                JsonObject jsonObj = jsonElement.getAsJsonObject();
                // authSource is read first because the constructor takes it and the key-class
                // switch below depends on it.
                AuthSource authSrc = jsonDeserializationContext.deserialize(jsonObj.get("authSource"), AuthSource.class);
                GHAuthCtx base = new GHAuthCtx(authSrc);
                base.realUserLogin = jsonDeserializationContext.deserialize(jsonObj.get("realUserLogin"), String.class);
                base.realUserEmail = jsonDeserializationContext.deserialize(jsonObj.get("realUserEmail"), String.class);
                // The TypeToken keeps the generic Set<String> type, which would otherwise be lost
                // to erasure at runtime.
                base.userGroups = jsonDeserializationContext.deserialize(jsonObj.get("userGroups"), new TypeToken<Set<String>>() {}.getType());
                base.userGroupLevelPermissions = jsonDeserializationContext.deserialize(jsonObj.get("userGroupLevelPermissions"), GroupPermissions.class);
                base.userProfile = jsonDeserializationContext.deserialize(jsonObj.get("userProfile"), String.class);
                base.via = jsonDeserializationContext.deserialize(jsonObj.get("via"), JSON.StringList.class);
                base.parentUser = jsonDeserializationContext.deserialize(jsonObj.get("parentUser"), String.class);
                // userAccessToken and immediateParent are never read back here, so a deserialized
                // context lacks them. USER_FROM_UI and NONE fall to default and leave apiKey
                // unset.
                switch (base.authSource) {
                case CONFIGURABLE_API_KEY_PROJECT:
                    throw new Error("unreachable");
                case PERSONAL_API_KEY:
                    base.apiKey = jsonDeserializationContext.deserialize(jsonObj.get("apiKey"), PersonalPublicAPIKey.class);
                    break;
                case CONFIGURABLE_API_KEY_GLOBAL:
                case GLOBAL_API_KEY_WITH_GROUPS:
                    // Both global kinds deserialize through the abstract global-scope class, which
                    // leaves the choice of concrete subclass to its own deserialization.
                    base.apiKey = jsonDeserializationContext.deserialize(jsonObj.get("apiKey"), AbstractGlobalScopePublicAPIKey.class);
                    break;
                default:
                    // There are no other type of apiKey
                }
                return base;
            }
            public JsonElement serialize(GHAuthCtx authCtx, Type type, JsonSerializationContext ctx) {
                // Writes the fields reflectively with a fresh Gson that has no adapters
                // registered, so this adapter is not entered again.
                return new Gson().toJsonTree(authCtx);
            }
        });
    }

    /**
     * Used as both the id and the label of the in-memory key in internalCollectionAuth.
     * getIdentifier therefore reports "api:dku-internal-collection" for that context.
     */
    public static final String INTERNAL_COLLECTION_AUTH_NAME = "dku-internal-collection";
    /**
     * Returned by getIdentifier for NONE contexts.
     */
    public static final String NO_AUTH_IDENTIFIER = "no:auth";

    /**
     * Effective permissions, computed once when the context is built and recomputed only through
     * refresh. NONE contexts never set them.
     */
    private GroupPermissions userGroupLevelPermissions;

    /**
     * Carries a yes/no answer; reason is filled only by nok and stays null for ok.
     */
    public static class CanUseAndReason {
        public boolean ok;
        public String reason;
        public static CanUseAndReason ok() {
            CanUseAndReason ret = new CanUseAndReason();
            ret.ok = true;
            return ret;
        }

        public static CanUseAndReason nok(String reason) {
            CanUseAndReason ret = new CanUseAndReason();
            ret.ok = false;
            ret.reason = reason;
            return ret;
        }
    }

    /**
     * Private: contexts are created only through the static factories, the deserializer or the
     * copy constructor.
     */
    private GHAuthCtx(AuthSource authSource) {
        super(authSource);
    }

    public GHAuthCtx() {
    }

    /* ------------
     * Copy
     * ------------*/

    /**
     * Copy constructor
     */
    public GHAuthCtx(GHAuthCtx authCtx) {
        super(authCtx);
        // Permissions are deep-copied so that changing the copy cannot change the original's
        // permissions. Inherited fields are left to the parent copy constructor.
        userGroupLevelPermissions = authCtx.userGroupLevelPermissions != null ? authCtx.userGroupLevelPermissions.deepCopy() : null;
    }

    /**
     * Return a deep copy of this auth ctx
     */
    public GHAuthCtx deepCopy() {
        return new GHAuthCtx(this);
    }

    /* ------------
     * API Key
     * ------------*/

    public PublicAPIKey getAsPublicAPIKey() {
        // The assertion runs only when assertions are enabled. Without it, a UI context returns
        // whatever apiKey holds, possibly null.
        assert authSource == AuthSource.PERSONAL_API_KEY || isConfigurableAPIKey();
        return (PublicAPIKey) apiKey;
    }

    private void setAndSanitizeKey(PublicAPIKey apiKey) {
        // Copies the key before clearing its key field, so the context stores the key's metadata
        // without the secret value while the caller's object stays untouched.
        this.apiKey = JSON.deepCopy(apiKey);
        this.apiKey.key = null;
    }

    /**
     * Refresh a GHAuthCtx as in using the state in database of the current authCtx
     */
    @Override
    public GHAuthCtx refresh() throws IOException, DKUSecurityException {
        // Opens or joins a read transaction around every lookup below; try-with-resources closes
        // it even when a lookup throws.
        try (Transaction t = SpringUtils.getBean(TransactionService.class).retrieveOrBeginRead()) {
            GHAuthCtx newAuthCtx;
            switch (getAuthSource()) {
            case USER_FROM_UI:
                // Rebuilding from the current user record means a user disabled since login now
                // fails with NotLoggedInException, and changed groups or permissions take effect.
                // The old access token is passed on.
                newAuthCtx = GHAuthCtx.forUserFromUI(SpringUtils.getBean(UsersService.class), getAssociatedDSSUserMand(), userAccessToken);
                break;
            case CONFIGURABLE_API_KEY_PROJECT:
                throw new Error("unreachable");
            case PERSONAL_API_KEY:
            case CONFIGURABLE_API_KEY_GLOBAL:
            case GLOBAL_API_KEY_WITH_GROUPS:
                if (apiKey == null) {
                    throw new NotLoggedInException("Invalid API key");
                }

                PublicAPIKeysService apiKeysService = SpringUtils.getBean(PublicAPIKeysService.class);
                // Looks the key up again by id, so revoked keys fail and changed permissions or
                // groups are picked up through forAPIKey.
                PublicAPIKey refreshedApiKey = apiKeysService.getKeyById(apiKey.id);
                if (refreshedApiKey == null) {
                    // Key was deleted in the meantime
                    throw new NotLoggedInException("Invalid API key");
                }
                newAuthCtx =  GHAuthCtx.forAPIKey(refreshedApiKey);
                break;
            default:
                // NONE and any other source return the same instance unchanged, skipping the via
                // and parent handling below.
                return this;
            }
            // Copied into a new list so the old and new contexts never share one via list.
            newAuthCtx.via = new ArrayList<>(via);
            newAuthCtx.parentUser = parentUser;
            // Each level refreshes its own parent, so the whole impersonation chain is rebuilt
            // from current data.
            newAuthCtx.immediateParent = immediateParent != null ? immediateParent.refresh() : null;
            return newAuthCtx;
        }
    }

    public ConfigurablePublicAPIKey getAsConfigurableAPIKey() {
        assert isConfigurableAPIKey();
        return (ConfigurablePublicAPIKey) apiKey;
    }

    /**
     * GLOBAL_API_KEY_WITH_GROUPS counts as configurable, so getAsConfigurableAPIKey and
     * getDSSUserForImpersonation cast those keys too.
     */
    public boolean isConfigurableAPIKey() {
        return authSource == AuthSource.CONFIGURABLE_API_KEY_GLOBAL
                || authSource == AuthSource.CONFIGURABLE_API_KEY_PROJECT
                || authSource == AuthSource.GLOBAL_API_KEY_WITH_GROUPS;
    }

    /* ------------
     * DSS User
     * ------------*/

    @Override
    public String getAssociatedDSSUser() {
        // Only UI and personal-key contexts have a user. Key-based global contexts and NONE return
        // null, which the Mand variants turn into exceptions.
        switch (authSource) {
        case USER_FROM_UI:
            assert realUserLogin != null;
            return realUserLogin;
        case CONFIGURABLE_API_KEY_PROJECT:
        case CONFIGURABLE_API_KEY_GLOBAL:
        case GLOBAL_API_KEY_WITH_GROUPS:
        case NONE:
            return null;
        case PERSONAL_API_KEY:
            assert apiKey != null;
            assert apiKey instanceof PersonalPublicAPIKey;
            PersonalPublicAPIKey ppkey = ((PersonalPublicAPIKey)apiKey);
            assert ppkey.user != null;
            return ppkey.user;
        default:
            throw new Error("unreachable");
        }
    }

    @Override
    public String getAssociatedDSSUserMand() throws DKUSecurityException {
        String associatedUser = getAssociatedDSSUser();
        if (associatedUser == null) {
            throw new DKUSecurityException("No associated user in this authentication context (source=" + authSource + ")");
        }
        return associatedUser;
    }

    /**
     * Runs the same check as getAssociatedDSSUserMand but throws an unchecked Error, so callers
     * need no throws clause.
     */
    public String getAssociatedDSSUserMandNoExc() {
        String associatedUser = getAssociatedDSSUser();
        if (associatedUser == null) {
            throw new Error("No associated user in this authentication context (source=" + authSource + ")");
        }
        return associatedUser;
    }

    @Override
    public String getDSSUserForImpersonation() {
        // Unlike getAssociatedDSSUser, configurable keys do yield a user here: the one named in
        // the key's dssUserForImpersonation. NONE raises an Error instead of returning null.
        switch (authSource) {
        case USER_FROM_UI:
            assert realUserLogin != null;
            return realUserLogin;
        case CONFIGURABLE_API_KEY_PROJECT:
        case CONFIGURABLE_API_KEY_GLOBAL:
        case GLOBAL_API_KEY_WITH_GROUPS:
            return getAsConfigurableAPIKey().dssUserForImpersonation;
        case PERSONAL_API_KEY:
            PersonalPublicAPIKey ppkey = ((PersonalPublicAPIKey)apiKey);
            assert ppkey.user != null;
            return ppkey.user;
        case NONE:
            throw new Error("should not try to impersonate for NONE auth context");
        default:
            throw new Error("unreachable");
        }
    }

    /* ------------
     * Creation, static
     * ------------*/

    public static GHAuthCtx fakeForTests(String login) {
        return new GHAuthCtx(AuthSource.NONE);
    }

    public static GHAuthCtx newNone() {
        return new GHAuthCtx(AuthSource.NONE);
    }

    /**
     * Migrations run under a NONE context. That context has no permissions, and isAdmin throws for
     * it.
     */
    public static GHAuthCtx migrationProcess() {
        return newNone();
    }

    public static GHAuthCtx forUserFromUI(UsersService service, String login, String accessToken) throws IOException {

        // A missing user and a disabled user produce the same NotLoggedInException message.
        User user = service.getInternalUserOrNullUnsafe(login);
        if (user == null || !user.enabled) {
            throw new NotLoggedInException(String.format(GHAuthCtx.PERMISSION_DENIED_USER_DISABLED_MESSAGE, login));
        }
        GHAuthCtx authCtx = new GHAuthCtx(AuthSource.USER_FROM_UI);
        authCtx.realUserLogin = login;
        authCtx.realUserEmail = user.email;
        authCtx.userAccessToken = accessToken;
        // Groups are copied into a new HashSet, so later edits to the User object do not leak into
        // the context.
        authCtx.userGroups = Sets.newHashSet(user.groups);
        authCtx.userGroupLevelPermissions = service.getUserEffectiveGroupPermissions(user);
        authCtx.userProfile = user.userProfile;
        return authCtx;
    }

    /**
     * Same result as forUserFromUI but takes an already-loaded User, sets no access token, and
     * gets permissions from the UserBasicService bean.
     */
    public static GHAuthCtx forUserLogin(User user) throws IOException {
        if (!user.enabled) {
            throw new NotLoggedInException(String.format(GHAuthCtx.PERMISSION_DENIED_USER_DISABLED_MESSAGE, user.login));
        }
        GHAuthCtx authCtx = new GHAuthCtx(AuthSource.USER_FROM_UI);
        authCtx.realUserLogin = user.login;
        authCtx.realUserEmail = user.email;
        authCtx.userGroups = Sets.newHashSet(user.groups);
        authCtx.userGroupLevelPermissions = SpringUtils.getBean(UserBasicService.class).getUserEffectiveGroupPermissions(user);
        authCtx.userProfile = user.userProfile;
        return authCtx;
    }

    /**
     * Skips the enabled check and computes permissions from the raw group list instead of from the
     * user.
     */
    public static GHAuthCtx forUserLoginWithoutPermissionsForTests(User user) throws IOException {
        GHAuthCtx authCtx = new GHAuthCtx(AuthSource.USER_FROM_UI);
        authCtx.realUserLogin = user.login;
        authCtx.realUserEmail = user.email;
        authCtx.userGroupLevelPermissions = SpringUtils.getBean(UserBasicService.class).getEffectiveGroupPermissions(user.groups);
        authCtx.userGroups = Sets.newHashSet(user.groups);
        authCtx.userProfile = user.userProfile;
        return authCtx;
    }

    /**
     * Leaves email and profile null and gives empty groups and empty permissions, so isAdmin is
     * false and isInGroup is false for every group.
     */
    public static GHAuthCtx forTestsWithoutInfo(String login) {
        GHAuthCtx authCtx = new GHAuthCtx(AuthSource.USER_FROM_UI);
        authCtx.realUserLogin = login;
        authCtx.userGroupLevelPermissions = new GroupPermissions();
        authCtx.userGroups = new HashSet<>();
        return authCtx;
    }

    /**
     * Grants admin permissions but leaves userGroups unset, unlike forTestsWithoutInfo.
     */
    public static GHAuthCtx fakeAdminForTests(String login) {
        GHAuthCtx authCtx = new GHAuthCtx(AuthSource.USER_FROM_UI);
        authCtx.realUserLogin = login;
        authCtx.userGroupLevelPermissions = new GroupPermissions().withAdmin(true);
        return authCtx;
    }

    /**
     * Admin is granted both on the context and on the in-memory legacy key. The key is built here
     * and is not looked up, so refresh would look up its id through the keys service.
     */
    public static GHAuthCtx internalCollectionAuth() {
        GHAuthCtx authCtx = new GHAuthCtx(AuthSource.CONFIGURABLE_API_KEY_GLOBAL);
        authCtx.userGroupLevelPermissions = new GroupPermissions().withAdmin(true);


        LegacyGlobalScopePublicAPIKey apiKey = new LegacyGlobalScopePublicAPIKey();
        apiKey.setGlobalPermissions(new GroupPermissions().withAdmin(true));
        apiKey.id = INTERNAL_COLLECTION_AUTH_NAME;
        apiKey.label = INTERNAL_COLLECTION_AUTH_NAME;
        apiKey.description = "Internal use";
        apiKey.createdOn = System.currentTimeMillis();
        apiKey.createdBy = "Internal";
        authCtx.apiKey = apiKey;
        return authCtx;
    }

    public static GHAuthCtx internalAdminAuthWithInMemoryAPIKey() {
        // this will build a context with an in memory api key
        GHAuthCtx authCtx = new GHAuthCtx(AuthSource.CONFIGURABLE_API_KEY_GLOBAL);
        authCtx.userGroupLevelPermissions = new GroupPermissions().withAdmin(true);
        // The key comes from the keys service rather than being built by hand as in
        // internalCollectionAuth; the context-level permissions are still set to admin directly.
        authCtx.apiKey = SpringUtils.getBean(PublicAPIKeysService.class).getInMemoryAPIKey("Internal", INTERNAL_COLLECTION_AUTH_NAME, null, "");
        return authCtx;
    }

    /**
     * Dispatches on the concrete key class. Personal keys take the owning user's identity, groups
     * and effective permissions, and are rejected if that user is disabled. Legacy global keys
     * copy the key's own permissions. Keys with groups derive permissions from those groups. Any
     * other class raises Error.
     */
    public static GHAuthCtx forAPIKey(PublicAPIKey apiKey) throws IOException {
        if (apiKey instanceof PersonalPublicAPIKey) {
            GHAuthCtx authCtx = new GHAuthCtx(AuthSource.PERSONAL_API_KEY);
            PersonalPublicAPIKey ppkey = (PersonalPublicAPIKey)apiKey;
            // The key is stored in sanitized form before the user check, but a disabled user still
            // causes a throw, so the context is discarded.
            authCtx.setAndSanitizeKey(apiKey);

            assert ppkey.user != null;
            User user = SpringUtils.getBean(UsersDAO.class).getMandatoryUnsafe(ppkey.user);
            if (!user.enabled) {
                throw new NotLoggedInException(String.format(GHAuthCtx.PERMISSION_DENIED_USER_DISABLED_MESSAGE, user.login));
            }
            authCtx.realUserLogin = user.login;
            authCtx.realUserEmail = user.email;
            authCtx.userGroups = Sets.newHashSet(user.groups);
            authCtx.userGroupLevelPermissions = SpringUtils.getBean(UserBasicService.class).getUserEffectiveGroupPermissions(user);
            authCtx.userProfile = user.userProfile;
            return authCtx;
        } else if (apiKey instanceof LegacyGlobalScopePublicAPIKey) {
            LegacyGlobalScopePublicAPIKey globalApiKey = (LegacyGlobalScopePublicAPIKey)apiKey;
            GHAuthCtx authCtx = new GHAuthCtx(AuthSource.CONFIGURABLE_API_KEY_GLOBAL);
            authCtx.setAndSanitizeKey(apiKey);
            // Deep-copied so that later changes to the key object do not alter this context's
            // permissions.
            authCtx.userGroupLevelPermissions = globalApiKey.getGlobalPermissions().deepCopy();
            return authCtx;
        } else if (apiKey instanceof GlobalScopePublicAPIKeyWithGroups) {
            GlobalScopePublicAPIKeyWithGroups globalApiKey = (GlobalScopePublicAPIKeyWithGroups)apiKey;
            GHAuthCtx authCtx = new GHAuthCtx(AuthSource.GLOBAL_API_KEY_WITH_GROUPS);
            authCtx.setAndSanitizeKey(apiKey);
            authCtx.userGroupLevelPermissions = SpringUtils.getBean(UserBasicService.class).getEffectiveGroupPermissions(globalApiKey.getGroups());
            // Only this global kind fills userGroups; legacy global contexts leave it unset, which
            // is why isInGroup excludes CONFIGURABLE_API_KEY_GLOBAL.
            authCtx.userGroups = new HashSet<>(globalApiKey.getGroups());
            return authCtx;
        } else {
            throw new Error("unreachable");
        }
    }

    /* ------------
     * Other getters
     * ------------*/

    public String getIdentifier() {
        // Users are identified by login and keys by id with a prefix; for example, a global key
        // with id "k1" gives "api:k1", and NONE gives "no:auth".
        switch (authSource) {
        case USER_FROM_UI:
            return getAssociatedDSSUser();
        case CONFIGURABLE_API_KEY_PROJECT:
        case CONFIGURABLE_API_KEY_GLOBAL:
        case GLOBAL_API_KEY_WITH_GROUPS:
            return "api:" + apiKey.id;
        case PERSONAL_API_KEY:
            return getAssociatedDSSUser();
        case NONE:
            return NO_AUTH_IDENTIFIER;
        default:
            throw new Error("unreachable");
        }
    }

    @Override
    public String getAssociatedDSSUserOrIdentifier() {
        String associated = getAssociatedDSSUser();
        // A personal key resolves to its owner's login, a global key to "api:" plus its id, and
        // NONE to the no-auth identifier.
        return associated != null ? associated : getIdentifier();
    }

    /* ----------------------------
     * Groups and permissions
     * ----------------------------*/

    @Override
    public Set<String> getGroups() throws DKUSecurityException {
        // isGroupsAware is inherited; sources it rejects get a checked exception instead of a null
        // set.
        if (!isGroupsAware()) {
            throw new DKUSecurityException("User needs to be able to belong to some groups");
        }
        assert userGroups != null;
        return userGroups;
    }

    public GroupPermissions getPermissions() {
        // Both checks are assertions only; with assertions disabled, a NONE context simply returns
        // null.
        assert authSource != AuthSource.NONE;
        assert userGroupLevelPermissions != null;
        return userGroupLevelPermissions;
    }

    @Override
    public boolean isInGroup(String group) {
        // Lists the sources whose factories fill userGroups. A global-key context without groups
        // would fail the assertion, or throw NullPointerException when assertions are off.
        assert authSource == AuthSource.USER_FROM_UI
            || authSource == AuthSource.PERSONAL_API_KEY
            || authSource == AuthSource.GLOBAL_API_KEY_WITH_GROUPS;
        assert userGroups != null;
        return userGroups.contains(group);
    }

    @Override
    public boolean isAdmin() {
        // Most sources read the admin flag from the stored permissions; project-scoped keys ask
        // the key itself. NONE throws SecurityException rather than returning false.
        switch (authSource) {
        case USER_FROM_UI:
        case PERSONAL_API_KEY:
        case CONFIGURABLE_API_KEY_GLOBAL:
        case GLOBAL_API_KEY_WITH_GROUPS:
            return getPermissions().isAdmin();
        case CONFIGURABLE_API_KEY_PROJECT:
            return getAsConfigurableAPIKey().isGlobalAdmin();
        case NONE:
            throw new SecurityException("A NONE context cannot be admin");
        default:
            throw new Error("unreachable");
        }
    }

    /* ------------
     * Code only for DSS flavor, not supported here
     * ------------*/

    public boolean isUnsafeCodeAllowed() {
        // These code-permission checks are not supported in this context type; each of the four
        // throws Error when called.
        throw new Error("unreachable");
    }

    public boolean isSafeCodeAllowed() {
        throw new Error("unreachable");
    }

    public void failIfNoUnsafeCode(String reason) throws UnauthorizedException {
        throw new Error("unreachable");
    }

    public void failIfNoSafeCode(String reason) throws UnauthorizedException {
        throw new Error("unreachable");
    }

}
