/*
 * Defines the user and group store contract along with the records it passes around. User holds an
 * account's profile, group memberships and encrypted password, and validates a new password before
 * encrypting it. GroupPermissions holds admin and govern-management flags where admin implies the
 * other, and Group adds a name, a description and per-provider external group names. The default
 * addUser and addForeignUser reject an existing login, stamp the creation time and hand the record
 * to saveUser.
 */
package com.daltetra.gh.dao;

import com.daltetra.dip.dao.DkuGroup;
import com.daltetra.dip.dao.DkuUser;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.security.SecurityCodes;
import com.daltetra.dip.security.auth.GroupDiff;
import com.daltetra.dip.security.auth.UserDiff;
import com.daltetra.dip.security.auth.UserSourceType;
import com.daltetra.dip.util.PasswordUtils;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.gh.security.model.PublicUser;
import com.daltetra.j2ts.annotations.UIModel;
import com.google.common.annotations.VisibleForTesting;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public interface UsersDAO {

    static class User implements DkuUser {
        /**
         * Counted in Java chars: a 4-char password fails and a 5-char one passes.
         */
        static final int PASSWORD_MIN_LENGTH = 5;

        public String login;
        public String displayName;
        public String email;
        public Long creationDate;

        public List<String> groups = new ArrayList<>();
        public UserSourceType sourceType = UserSourceType.LOCAL;
        public String userProfile;
        public boolean enabled = true;

        /**
         * Holds only the output of PasswordUtils.encryptPassword; within this type it is written
         * only by setSecurePassword and the copy constructor.
         */
        private String password;

        /**
         * Free-form properties.
         */
        public JsonObject adminProperties = new JsonObject();
        /**
         * Free-form properties.
         */
        public JsonObject userProperties = new JsonObject();

        public void setSecurePassword(String pwd) throws CodedException {
            // Only LOCAL users get a password here; users from other sources are rejected before
            // any check.
            if (sourceType != UserSourceType.LOCAL) {
                throw ErrorContext.iae("User is not local: " + login);
            }
            checkPasswordSecurity(pwd);
            password = PasswordUtils.encryptPassword(pwd);
        }

        public void checkPasswordSecurity(String pwd) throws CodedException {
            // Blank covers null, empty and whitespace-only, so "   " fails here before the length
            // check.
            if (StringUtils.isBlank(pwd)) {
                throw new CodedException(SecurityCodes.ERR_SECURITY_INVALID_NEW_PASSWORD, "Password is required");
            }
            if (pwd.length() < PASSWORD_MIN_LENGTH) {
                throw new CodedException(SecurityCodes.ERR_SECURITY_INVALID_NEW_PASSWORD,
                        "Password is too short. It must be at least " + PASSWORD_MIN_LENGTH + " characters long");
            }
        }

        /**
         * Verification goes through PasswordUtils against the stored encrypted value, set either
         * by setSecurePassword or carried over by the copy constructor.
         */
        public boolean checkPassword(String pwd) throws CodedException {
            return PasswordUtils.verifyPassword(pwd, password);
        }

        public User() {
        }

        /**
         * Leaves displayName and password unset.
         */
        public User(String login, UserSourceType sourceType) {
            this.login = login;
            this.sourceType = sourceType;
        }

        /**
         * Used by addUser: the source type stays LOCAL, so setSecurePassword accepts the password,
         * and a blank or too-short one throws from the constructor; null skips setting a password.
         */
        public User(String login, String password) throws CodedException {
            this.login = login;
            this.displayName = login;
            if (password != null) {
                setSecurePassword(password);
            }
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
         * Ignores a group already present, so repeated adds keep one entry.
         */
        public void addGroupMembership(String group) {
            if (!groups.contains(group)) {
                groups.add(group);
            }
        }

        /**
         * List.remove drops only the first match and does nothing if the group is absent.
         */
        public void removeGroupMembership(String group) {
            groups.remove(group);
        }

        public boolean isEnabled() {
            return enabled;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        /**
         * Copies the groups list and deep-copies both JSON objects so edits to the copy do not
         * reach the source; the strings and the encrypted password are shared as immutable values.
         */
        @VisibleForTesting
        public User(User toClone) {
            this.login = toClone.login;
            this.email = toClone.email;
            this.displayName = toClone.displayName;
            this.creationDate = toClone.creationDate;
            this.groups = new ArrayList<>(toClone.groups);
            this.sourceType = toClone.sourceType;
            this.userProfile = toClone.userProfile;
            this.enabled = toClone.enabled;
            this.password = toClone.password;
            this.adminProperties = toClone.adminProperties.deepCopy();
            this.userProperties = toClone.userProperties.deepCopy();
        }

        /**
         * Omits the password and both property objects.
         */
        public String toString() {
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

    /**
     * Flags are stored raw in the fields while the accessors treat admin as implying
     * mayManageGovern; getResolved turns that into plain fields.
     */
    public static class GroupPermissions {
        protected boolean admin;
        protected boolean mayManageGovern;

        public GroupPermissions() {
        }

        public GroupPermissions(GroupPermissions groupPermissions) {
            admin = groupPermissions.admin;
            mayManageGovern = groupPermissions.mayManageGovern;
        }

        /**
         * Copies the raw fields, not the resolved values.
         */
        public GroupPermissions deepCopy() {
            return new GroupPermissions(this);
        }

        /**
         * Mutates and returns this for chaining; it is not a copy.
         */
        public GroupPermissions withAdmin(boolean admin) {
            this.admin = admin;
            return this;
        }

        public GroupPermissions getResolved() {
            GroupPermissions resolved = new GroupPermissions();

            // Example: fields admin=true, mayManageGovern=false resolve to admin=true,
            // mayManageGovern=true.
            resolved.admin = isAdmin();
            resolved.mayManageGovern = mayManageGovern();

            return resolved;
        }

        public boolean isAdmin() {
            return admin;
        }

        public void setAdmin(boolean admin) {
            this.admin = admin;
        }

        /***
         * Take the union of two different groups permissions
         */
        public GroupPermissions union(GroupPermissions permissions) {
            GroupPermissions result = new GroupPermissions();

            // Example: {admin=false, govern=true} with {admin=true, govern=false} gives admin=true
            // and govern=true, the latter also implied by admin through mayManageGovern().
            result.admin = this.admin || permissions.admin;
            result.mayManageGovern = this.mayManageGovern() || permissions.mayManageGovern();
            return result;
        }

        /**
         * In order to make a union, we need some bases on which to create every other bases
         */
        public static GroupPermissions baseGroupPermissionsForUnion() {
            // All-false permissions are the neutral start for folding union over several groups:
            // union with them returns the other side's resolved flags.
            GroupPermissions gp = new GroupPermissions();
            gp.admin = false;
            gp.mayManageGovern = false;
            return gp;
        }

        /**
         * Reads true whenever admin is set, even if the govern field itself is false.
         */
        public boolean mayManageGovern() {
            return mayManageGovern || admin;
        }

        public void setMayManageGovern(boolean mayManageGovern) {
            this.mayManageGovern = mayManageGovern;
        }

        public GroupPermissions withMayManageGovern(boolean mayManageGovern) {
            this.mayManageGovern = mayManageGovern;
            return this;
        }
    }

    /**
     * A group's sourceType decides which of the four name lists getExternalGroupNames reads; the
     * other lists are kept but ignored for that group.
     */
    @UIModel
    public static class Group extends GroupPermissions implements DkuGroup {
        public String name;
        public String description = "";

        public List<String> ldapGroupNames = new ArrayList<>();
        public List<String> azureADGroupNames = new ArrayList<>();
        public List<String> ssoGroupNames = new ArrayList<>();
        public List<String> customGroupNames = new ArrayList<>();


        /**
         * user source type, originally LOCAL
         */
        public UserSourceType sourceType = UserSourceType.LOCAL;

        /**
         * Retrieves groups from the authentication provider that can be mapped to a Data Science Studio group.
         * Do not use if authentication provider does not allow group import.
         */
        public Set<String> getExternalGroupNames() {
            // Returns a fresh HashSet, so duplicates collapse and callers may change it without
            // touching the lists; LOCAL_NO_AUTH reads the SSO list, and LOCAL, SAAS, PAM and any
            // other type get the immutable empty set.
            switch (sourceType) {
                case LOCAL_NO_AUTH:
                    return new HashSet<>(ssoGroupNames);
                case LDAP:
                    return new HashSet<>(ldapGroupNames);
                case AZURE_AD:
                    return new HashSet<>(azureADGroupNames);
                case CUSTOM:
                    return new HashSet<>(customGroupNames);
                case SAAS:
                case LOCAL:
                case PAM:
                    // No authentication provider group model
                default:
                    return Collections.emptySet();
            }
        }

        public UserSourceType getUserSourceType() {
            return sourceType;
        }

        public String getName() {
            return name;
        }

        public String getDescription() {
            return description;
        }

        public Group() { }

        /**
         * super(group) copies the raw permission flags, so a copied group resolves the same way as
         * its source.
         */
        public Group(Group group) {
            super(group);
            this.name = group.name;
            this.description = group.description;
            this.sourceType = group.sourceType;
            // Like the User copy, these lists are copied, so changing one group's list does not
            // change the copy's.
            this.ldapGroupNames = new ArrayList<>(group.ldapGroupNames);
            this.azureADGroupNames = new ArrayList<>(group.azureADGroupNames);
            this.ssoGroupNames = new ArrayList<>(group.ssoGroupNames);
            this.customGroupNames = new ArrayList<>(group.customGroupNames);
        }

        /**
         * The covariant return makes deepCopy on a Group yield a full Group, names and lists
         * included, not just its permissions.
         */
        @Override
        public Group deepCopy() {
            return new Group(this);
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

    default User addUser(String login, String password) throws IOException, CodedException {
        // Existence is checked before the password is validated, so an existing login reports a
        // duplicate error even with a bad password.
        if (getOrNull(login) != null) {
            throw new CodedException(SecurityCodes.ERR_SECURITY_USER_EXISTS, "User '" + login + "' already exists");
        }

        // The constructor validates and encrypts the password and throws on a blank or short one,
        // so nothing is saved in that case.
        User user = new User(login, password);
        // Creation time is epoch milliseconds from the system clock.
        user.creationDate = System.currentTimeMillis();

        saveUser(user);
        return user;
    }

    /**
     * Unlike addUser, this saves a caller-built user as is, keeping its source type, groups and
     * password; only creationDate is overwritten.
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

    InputStream getUserPicture(String login, String pictureName) throws IOException;

    void setUserPicture(String login, InputStream picture, String pictureName) throws IOException;

    void clearUserPictures(String login) throws IOException;

}
