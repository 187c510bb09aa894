/*
 * Holds the result of an authorization computation in three parts: users, groups and pending user
 * emails. PerUser and PerGroup pair a list of names with the admin flags they inherit from
 * AuthorizationMatrixBase, which setPermissions fills one entry at a time, while
 * PerPendingUserEmail carries only an email list. The constructor creates all three parts empty,
 * so none of the fields starts out null.
 */
package com.daltetra.gh.security;

import com.daltetra.dip.security.AuthorizationMatrixBase;
import com.daltetra.gh.dao.UsersDAO;
import com.daltetra.gh.security.model.PublicUser;

import java.util.ArrayList;
import java.util.List;

public class AuthorizationMatrix {
    public PerUser perUser;
    public PerGroup perGroup;
    public PerPendingUserEmail perPendingUserEmail;

    public AuthorizationMatrix() {
        perUser = new PerUser();
        perGroup  = new PerGroup();
        perPendingUserEmail = new PerPendingUserEmail();
    }

    static class GHAuthorizationMatrixBase extends AuthorizationMatrixBase {
        /**
         * Records the admin flag of one permission set in the inherited admin collection; the
         * builder calls this once for each user or group it lists.
         */
        void setPermissions(UsersDAO.GroupPermissions permissions) {
            admin.add(permissions.isAdmin());
        }
    }

    public static class PerUser extends GHAuthorizationMatrixBase {
        public List<PublicUser> users;

        public PerUser() {
            users = new ArrayList<>();
        }
    }

    public static class PerGroup extends GHAuthorizationMatrixBase {
        public List<String> groups;

        public PerGroup() {
            groups = new ArrayList<>();
        }
    }

    public static class PerPendingUserEmail {
        public List<String> pendingUserEmails;

        public PerPendingUserEmail() {
            pendingUserEmails = new ArrayList<>();
        }
    }
}
