/*
 * Defines the contract for storing users and groups, together with the User and Group models it
 * exchanges. A User keeps profile fields, group names and a password hash; setSecurePassword
 * refuses non-local users and blank or short passwords before hashing. GroupPermissions holds
 * admin, dataikerAdmin and architect flags; being admin also grants architect when permissions are
 * read or merged, and union combines the permissions of several groups. A deprecated
 * mayManageGovern flag is read from JSON by registered Gson adapters and can be folded into
 * isGovernArchitect. Group adds a name, description, source type and one list of external group
 * names per directory type.
 */
package com.daltetra.gh.dao;

import com.daltetra.dip.dao.DkuGroup;
import com.daltetra.dip.dao.DkuUser;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.security.SecurityCodes;
import com.daltetra.dip.security.auth.GroupDiff;
import com.daltetra.dip.security.auth.UserDiff;
import com.daltetra.dip.security.auth.UserSourceType;
import com.daltetra.dip.util.PasswordUtils;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.JSON;
import com.daltetra.gh.security.model.PublicUser;
import com.daltetra.gh.server.services.UsersService;
import com.daltetra.j2ts.annotations.UIIgnore;
import com.daltetra.j2ts.annotations.UIModel;
import com.google.common.annotations.VisibleForTesting;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

public interface UsersDAO {
    
    /**
     * User model exposed as DkuUser; most fields are public and are read and written directly as
     * well as through the accessors.
     */
    class User implements DkuUser {
        /**
         * Length floor applied by checkPasswordSecurity: "abcd" (4 characters) is rejected,
         * "abcde" (5) passes.
         */
        static final int PASSWORD_MIN_LENGTH = 5;
        public String login;
        public String displayName;
        public String email;
        public Long creationDate;
        public List<String> groups = new ArrayList<>();
        public UserSourceType sourceType = UserSourceType.LOCAL;
        public String userProfile;
        /**
         * Users are enabled by default
         */
        public boolean enabled = true;
        
        /**
         * Password hash
         */
        private String password;
        
        /**
         * Free-form JSON kept with the user; the cloning constructor deep-copies both objects,
         * while the UIUser constructor leaves them empty and toString leaves them out.
         */
        public JsonObject adminProperties = new JsonObject();
        
        public JsonObject userProperties = new JsonObject();
        
        /**
         * A non-local source type is rejected with an IllegalArgumentException-style error before
         * the password is even checked; if any check fails, the stored hash is left unchanged.
         */
        public void setSecurePassword(String pwd) throws CodedException {
            if (sourceType != UserSourceType.LOCAL)
                throw ErrorContext.iae("User is not local: " + login);
            
            checkPasswordSecurity(pwd);
            this.password = PasswordUtils.encryptPassword(pwd);
        }

        /**
         * StringUtils.isBlank rejects null, empty and whitespace-only input first, so the length
         * check only sees non-blank strings; spaces inside a password still count toward its
         * length.
         */
        public void checkPasswordSecurity(String pwd) throws CodedException {
            if (StringUtils.isBlank(pwd)) {
                throw new CodedException(SecurityCodes.ERR_SECURITY_INVALID_NEW_PASSWORD, "Password is required");
            }

            if (pwd.length() < PASSWORD_MIN_LENGTH) {
                throw new CodedException(SecurityCodes.ERR_SECURITY_INVALID_NEW_PASSWORD, "Password is too short. It must be at least " + PASSWORD_MIN_LENGTH + " characters long");
            }
        }

        /**
         * Verification runs against the stored hash through PasswordUtils; the plain password is
         * not kept on the object.
         */
        public boolean checkPassword(String pwd) throws CodedException {
            return PasswordUtils.verifyPassword(pwd, password);
        }

        public boolean isWelcomeEmailSent() {
            // Every User of this class reports false.
            return false;
        }

        public User() {
            super();
        }
        
        /**
         * Only login and source type are set: displayName stays null and no password hash is
         * stored.
         */
        public User(String login, UserSourceType sourceType) {
            super();
            this.login = login;
            this.sourceType = sourceType;
        }
        
        /**
         * displayName starts equal to the login. A null password leaves no hash, while a non-null
         * one goes through setSecurePassword, so a 3-character password throws here; the default
         * LOCAL source type lets the local check pass.
         */
        public User(String login, String password) throws CodedException {
            super();
            this.login = login;
            this.displayName = login;
            if (password != null)
                setSecurePassword(password);
        }
        
        /**
         * The groups list is assigned by reference, so later changes to it show on both objects;
         * the password and property objects keep their defaults.
         */
        public User(UsersService.UIUser u) {
            super();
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
        public String getLogin() {
            return login;
        }
        
        @Override
        public String getDisplayName() {
            return displayName;
        }
        
        public void setDisplayName(String displayName) {
            this.displayName = displayName;
        }

        @Override
        public String getEmail() {
            return email;
        }
        
        public void setEmail(String email) {
            this.email = email;
        }

        @Override
        public String getUserProfile() {
            return this.userProfile;
        }

        public void setUserProfile(String userProfile) {
            this.userProfile = userProfile;
        }
        
        @Override
        public UserSourceType getUserSourceType() {
            return sourceType;
        }
        
        @Override
        public List<String> getGroups() {
            return groups;
        }
        
        /**
         * Adds the group only if absent, so calling it twice with the same name leaves one entry.
         */
        public void addGroupMembership(String group){
        	if(!groups.contains(group)){
                groups.add(group);
            }        	
        }
        
        public void removeGroupMembership(String group){
        	// List.remove drops the first matching entry and does nothing when the group is
        	// absent.
        	groups.remove(group);        	
        }
        
        @Override
        public boolean isEnabled() {
            return enabled;
        }
        
        @Override
        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }
        
        /**
         * @return The secrets associated to this user.
         */
        public Map<String, String> getSecrets() {
            // Map.of() is an immutable empty map, so callers cannot add entries to the returned
            // value.
            return Map.of();
        }
        
        /**
         * Update secrets associated to this user in the provided map.
         */
        public void upsertSecrets(PasswordEncryptionService symmetricCryptoService, Map<String, String> secretsMap) {
            // no secret to add
        }
        
        /**
         * Make a deep copy of the user, including the password hash.
         */
        @VisibleForTesting
        public User(User toClone) {
            super();
            this.login = toClone.login;
            this.email = toClone.email;
            this.displayName = toClone.displayName;
            this.creationDate = toClone.creationDate;
            // A new list, so group changes on the clone do not affect the source.
            this.groups = new ArrayList<>(toClone.groups);
            this.sourceType = toClone.sourceType;
            this.userProfile = toClone.userProfile;
            this.enabled = toClone.enabled;
            this.password = toClone.password;
            // JsonObject.deepCopy gives the clone its own property trees.
            this.adminProperties = toClone.adminProperties.deepCopy();
            this.userProperties = toClone.userProperties.deepCopy();
        }
    
        @Override
        public String toString() {
            // The password hash, creationDate and both property objects are left out of the text.
            return "User{" +
                    "login='" + login + '\'' +
                    ", displayName='" + displayName + '\'' +
                    ", email='" + email + '\'' +
                    ", groups=" + groups +
                    ", sourceType=" + sourceType +
                    ", userProfile='" + userProfile + '\'' +
                    ", enabled=" + enabled +
                    '}';
        }
    }
    
    @UIModel
    class GroupPermissions {

        /**
         * Admin also counts as Govern architect through isGovernArchitect(), getResolved and
         * union.
         */
        protected boolean admin;
        /**
         * Boxed so null can mean "not set", a state union keeps when both sides are null.
         */
        public Boolean dataikerAdmin;
        protected boolean isGovernArchitect;

        /**
         * Excluded from file serialization; it is only filled by the JSON adapters in
         * applyJsonGroupPermission and read by fixupDeprecatedPermissionsChange.
         */
        @Deprecated(forRemoval = true)
        @JSON.FileTransient
        @UIIgnore
        protected Boolean mayManageGovern = null;

        /**
         * Copies mayManageGovern into isGovernArchitect when it is set and the caller did not
         * change the architect flag. Example: old null, new isGovernArchitect false,
         * mayManageGovern true gives isGovernArchitect true; old true, new true, mayManageGovern
         * false gives false; old false, new true keeps true, because an explicit change wins.
         */
        @Deprecated(forRemoval = true)
        public static void fixupDeprecatedPermissionsChange(GroupPermissions newGroupPermissions,
                                                            @Nullable Boolean oldIsGovernArchitect) {
            // Take the deprecated `mayManageGovern` value when `isGovernArchitect` was left unset or unchanged
            if (newGroupPermissions.mayManageGovern != null && // deprecated `mayManageGovern` defined
                    ((oldIsGovernArchitect == null && !newGroupPermissions.isGovernArchitect) ||
                            (oldIsGovernArchitect != null && Objects.equals(newGroupPermissions.isGovernArchitect, oldIsGovernArchitect)))
            ) {
                newGroupPermissions.isGovernArchitect = newGroupPermissions.mayManageGovern;
            }
        }

        @Deprecated(forRemoval = true)
        public static void registerAdapter() {
            // Gson uses this deserializer for GroupPermissions, so only the keys read in
            // applyJsonGroupPermission are taken from JSON and absent keys keep constructor
            // defaults.
            JSON.registerAdapter(GroupPermissions.class, new JsonDeserializer<GroupPermissions>() {
                @Override
                public GroupPermissions deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext context) throws JsonParseException {
                    JsonObject gpJson = jsonElement.getAsJsonObject();
                    GroupPermissions groupPermissions = new GroupPermissions();
                    applyJsonGroupPermission(groupPermissions, gpJson, context);
                    return groupPermissions;
                }
            });
        }

        /**
         * Each flag is set only when its key is present. When mayManageGovern stays null it
         * mirrors the raw isGovernArchitect field, not the admin-implied value: {"admin": true}
         * gives mayManageGovern false.
         */
        static void applyJsonGroupPermission(GroupPermissions groupPermissions, JsonObject gpJson, JsonDeserializationContext context) {
            if (gpJson.has("admin")) {
                groupPermissions.admin = context.deserialize(gpJson.get("admin"), Boolean.class);
            }
            if (gpJson.has("dataikerAdmin")) {
                groupPermissions.dataikerAdmin = context.deserialize(gpJson.get("dataikerAdmin"), Boolean.class);
            }
            if (gpJson.has("isGovernArchitect")) {
                groupPermissions.isGovernArchitect = context.deserialize(gpJson.get("isGovernArchitect"), Boolean.class);
            }
            if (gpJson.has("mayManageGovern")) {
                groupPermissions.mayManageGovern = context.deserialize(gpJson.get("mayManageGovern"), Boolean.class);
            }
            if (groupPermissions.mayManageGovern == null) {
                groupPermissions.mayManageGovern = groupPermissions.isGovernArchitect;
            }
        }


        public GroupPermissions() {
        }

        /**
         * mayManageGovern is not copied, so a copy starts with it null.
         */
        public GroupPermissions(GroupPermissions groupPermissions) {
            this.admin = groupPermissions.admin;
            this.dataikerAdmin = groupPermissions.dataikerAdmin;
            this.isGovernArchitect = groupPermissions.isGovernArchitect;
        }

        public GroupPermissions deepCopy() {
            return new GroupPermissions(this);
        }
        
        /**
         * Changes this object and returns it for chaining; no copy is made.
         */
        public GroupPermissions withAdmin(boolean admin) {
            this.admin = admin;
            return this;
        }

        /**
         * @return the effective permissions of this object
         */
        public GroupPermissions getResolved() {
            // Builds a new object with admin folded into the architect flag: admin true with
            // isGovernArchitect false resolves to both true.
            final GroupPermissions resolved = new GroupPermissions();
            resolved.admin = isAdmin();
            resolved.dataikerAdmin = this.dataikerAdmin;
            resolved.isGovernArchitect = isGovernArchitect();
            return resolved;
        }

        public boolean isAdmin() {
            return this.admin;
        }

        public void setAdmin(boolean admin) {
            this.admin = admin;
        }
        
        /**
         * Booleans are OR-ed. dataikerAdmin stays null only if both sides are null; otherwise a
         * null side counts as false, so null with false gives false and null with true gives true.
         * The architect flag uses isGovernArchitect(), so an admin on either side makes the result
         * an architect.
         */
        public GroupPermissions union(final GroupPermissions permissions) {
            final GroupPermissions result = new GroupPermissions();
            result.admin = this.admin || permissions.admin;
            if (this.dataikerAdmin == null && permissions.dataikerAdmin == null) {
                result.dataikerAdmin = null;
            } else {
                result.dataikerAdmin = ((this.dataikerAdmin != null && this.dataikerAdmin) || (permissions.dataikerAdmin != null && permissions.dataikerAdmin));
            }
            result.isGovernArchitect = this.isGovernArchitect() || permissions.isGovernArchitect();
            return result;
        }

        /**
         * @return a group permission with all permissions deactivated (to provide base for a union)
         */
        public static GroupPermissions baseGroupPermissionsForUnion() {
            // Neutral start for folding union over many groups: union(base, x) yields x's resolved
            // flags.
            final GroupPermissions gp = new GroupPermissions();
            gp.admin = false;
            gp.dataikerAdmin = null;
            gp.isGovernArchitect = false;
            return gp;
        }

        /**
         * Compares resolved values, so admin true with architect false matches admin true with
         * architect true.
         */
        public final boolean hasSameResolvedPermissionsAs(final GroupPermissions other) {
            final GroupPermissions resolvedThis = this.getResolved();
            final GroupPermissions resolvedOther = other.getResolved();
            return resolvedThis.admin == resolvedOther.admin &&
                    Objects.equals(resolvedThis.dataikerAdmin, resolvedOther.dataikerAdmin) &&
                    resolvedThis.isGovernArchitect == resolvedOther.isGovernArchitect;
        }

        public boolean isGovernArchitect() {
            // Reads as true for admins even when the stored flag is false; the setter and wither
            // change only the stored flag.
            return isGovernArchitect || admin;
        }

        public void setGovernArchitect(boolean isGovernArchitect) {
            this.isGovernArchitect = isGovernArchitect;
        }

        public GroupPermissions withIsGovernArchitect(boolean isGovernArchitect) {
            this.isGovernArchitect = isGovernArchitect;
            return this;
        }
    }

    /**
     * A named group carrying {@link GroupPermissions}.
     */
    @UIModel
    class Group extends GroupPermissions implements DkuGroup {
        public String name;
        public String description = "";
        /** The list of group names in the LDAP directory that maps on this group */
        public List<String> ldapGroupNames = new ArrayList<>();
        /** The list of group names in the AzureAD directory that maps on this group */
        public List<String> azureADGroupNames = new ArrayList<>();
        /** The list of group names in the SSO directory that maps on this group  */
        public List<String> ssoGroupNames = new ArrayList<>();
        /** The list of group names in the CUSTOM directory that maps on this group  */
        public List<String> customGroupNames = new ArrayList<>();
        
        /**
         * Chooses which external name list getExternalGroupNames returns.
         */
        public UserSourceType sourceType = UserSourceType.LOCAL;
        
        public Group() {
        }
        /**
         * LOCAL_NO_AUTH reads ssoGroupNames. LOCAL, SAAS and PAM return an immutable empty set,
         * and any other source type falls through the switch to the same empty set; the other
         * cases return new HashSets, so duplicate names collapse and edits do not touch the lists.
         */
        public Set<String> getExternalGroupNames() {
            switch (sourceType) {
                case LOCAL:
                case SAAS:
                case PAM:
                    return Collections.emptySet();
                case LOCAL_NO_AUTH:
                    return new HashSet<>(ssoGroupNames);
                case LDAP:
                    return new HashSet<>(ldapGroupNames);
                case AZURE_AD:
                    return new HashSet<>(azureADGroupNames);
                case CUSTOM:
                    return new HashSet<>(customGroupNames);
            }
            return Collections.emptySet();
        }

        public UserSourceType getUserSourceType() {
            return sourceType;
        }
        
        @Override
        public String getName() {
            return name;
        }
        
        public String getDescription() { 
            return this.description;
        }

        /**
         * The name lists are copied from the source group, so changing one list in place does not
         * change it on the copy.
         */
        public Group(Group group) {
            // The parent copy constructor copies admin, dataikerAdmin and isGovernArchitect, but
            // not mayManageGovern.
            super(group);
            this.name = group.name;
            this.description = group.description;
            this.sourceType = group.sourceType;
            this.ldapGroupNames = new ArrayList<>(group.ldapGroupNames);
            this.azureADGroupNames = new ArrayList<>(group.azureADGroupNames);
            this.ssoGroupNames = new ArrayList<>(group.ssoGroupNames);
            this.customGroupNames = new ArrayList<>(group.customGroupNames);
        }

        @Override
        public Group deepCopy() {
            return new Group(this);
        }
        
        @Deprecated(forRemoval = true)
        public static void registerAdapter() {
            // Permission fields, including the mayManageGovern default, are applied first, then
            // the group fields. Absent keys keep defaults such as an empty description and empty
            // name lists.
            JSON.registerAdapter(Group.class, new JsonDeserializer<Group>() {
                @Override
                public Group deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext context) throws JsonParseException {
                    JsonObject grpJson = jsonElement.getAsJsonObject();
                    Group group = new Group();
                    applyJsonGroupPermission(group, grpJson, context);
                    if (grpJson.has("name")) group.name = context.deserialize(grpJson.get("name"), String.class);
                    if (grpJson.has("description")) group.description = context.deserialize(grpJson.get("description"), String.class);
                    if (grpJson.has("sourceType")) group.sourceType = context.deserialize(grpJson.get("sourceType"), UserSourceType.class);
                    if (grpJson.has("ldapGroupNames")) group.ldapGroupNames = context.deserialize(grpJson.get("ldapGroupNames"), new TypeToken<List<String>>() {}.getType());
                    if (grpJson.has("azureADGroupNames")) group.azureADGroupNames = context.deserialize(grpJson.get("azureADGroupNames"), new TypeToken<List<String>>() {}.getType());
                    if (grpJson.has("ssoGroupNames")) group.ssoGroupNames = context.deserialize(grpJson.get("ssoGroupNames"), new TypeToken<List<String>>() {}.getType());
                    if (grpJson.has("customGroupNames")) group.customGroupNames = context.deserialize(grpJson.get("customGroupNames"), new TypeToken<List<String>>() {}.getType());
                    return group;
                }
            });
        }
    }

    List<User> listUsers() throws IOException;
    List<User> listUsersUnsafe() throws IOException;
    List<Group> listGroups() throws IOException;
    List<Group> listGroupsUnsafe() throws IOException;
    User getOrNull(String login) throws IOException;
    User getOrNullUnsafe(String login) throws IOException;
    User getMandatory(String login) throws IOException;
    User getMandatoryUnsafe(String login) throws IOException;
    User getUserIgnoreCaseOrNull(String login) throws IOException;
    Group getGroup(String name) throws IOException;
    Group getGroupUnsafe(String name) throws IOException;
    Group getGroupMandatory(String name) throws IOException;
    Group getGroupMandatoryUnsafe(String name) throws IOException;
    Group getDefaultAdminGroup(boolean create) throws IOException, CodedException;
    Group addGroup(String name, UserSourceType sourceType) throws IOException, CodedException;
    Group addGroup(Group group) throws IOException, CodedException;
    GroupDiff saveGroup(Group group) throws IOException;
    void deleteGroup(String name) throws IOException;
    boolean checkLogin(String login, String password) throws IOException, CodedException;
    boolean checkLoginIgnoreCase(String login, String password) throws IOException, CodedException;

    /**
     * Fails with ERR_SECURITY_USER_EXISTS when getOrNull finds the login. The User constructor
     * validates and hashes the password before anything is saved, so a short password throws
     * without storing a user; creationDate is the current time in epoch milliseconds.
     */
    default User addUser(String login, String password) throws IOException, CodedException {
        if (getOrNull(login) != null) {
            throw new CodedException(SecurityCodes.ERR_SECURITY_USER_EXISTS, "User '" + login + "' already exists");
        }
        
        User user = new User(login, password);
        user.creationDate = System.currentTimeMillis();
        saveUser(user);
        
        return user;
    }
    
    /**
     * Keeps every field the caller set except creationDate, which is overwritten with the current
     * time; no password check or hashing takes place here.
     */
    default void addForeignUser(User user) throws IOException, CodedException {
        if (getOrNull(user.login) != null) {
            throw new CodedException(SecurityCodes.ERR_SECURITY_USER_EXISTS, "User '" + user.login + "' already exists");
        }
        user.creationDate = System.currentTimeMillis();
        saveUser(user);
    }
    
    UserDiff saveUser(User user) throws IOException;

    void deleteUser(String login) throws IOException;

    void forceDeleteUser(String login) throws IOException;
    List<PublicUser> getPublicUsers(Collection<String> logins) throws IOException;
    
    PublicUser getPublicUser(String login) throws IOException;

    InputStream getUserPicture(String login, String size) throws IOException;

    void setUserPicture(String login, InputStream input, String size) throws IOException;

    void clearUserPictures(String login) throws IOException;
}
