/*
 * Builds an AuthorizationMatrix from the current user and group data. compute lists the enabled
 * users and records each one's public details and permissions, then lists the groups and records
 * each name with its permissions. The pending-email part keeps the empty list that the matrix
 * constructor creates. The license limits status is fetched once and cached on the instance.
 */
package com.daltetra.gh.security;

import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.gh.dao.UsersDAO;
import com.daltetra.gh.security.model.PublicUser;
import com.daltetra.gh.server.services.UsersService;
import com.daltetra.gh.server.services.licensing.LicenseEnforcementService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;

public class AuthorizationMatrixBuilder {
    @Autowired
    private UsersService usersService;
    @Autowired
    private UsersDAO usersDAO;
    @Autowired
    private LicenseEnforcementService licenseEnforcementService;
    // For computing LLS only once
    private LimitsStatusComputer.LicenseLimitsStatus lls;
    
    public AuthorizationMatrixBuilder() {
        SpringUtils.getInstance().autowire(this);
    }
    
    public AuthorizationMatrix compute() throws Exception {
        AuthorizationMatrix ret = new AuthorizationMatrix();
        // Only enabled users enter the matrix, so a disabled account gets neither an entry nor a
        // permission call.
        List<UsersDAO.User> allUsers = usersService.listUsersInternalUnsafeEnabledOnly();
        ret.perUser = computePerUser(allUsers);
        ret.perGroup  = computePerGroup();
        return ret;
    }

    public AuthorizationMatrix.PerUser computePerUser(Collection<UsersDAO.User> users) throws IOException {
        // The status is fetched on the first call only and kept for the builder's lifetime, so
        // later calls on the same builder reuse the first result.
        if (lls == null) {
            lls = licenseEnforcementService.getLimitsStatus();
        }

        AuthorizationMatrix.PerUser perUser = new AuthorizationMatrix.PerUser();
        List<AuthCtx> lius = new ArrayList<AuthCtx>();
        perUser.users = new ArrayList<>();

        for (UsersDAO.User u : users) {
            // Each user adds one PublicUser with login and display name and one setPermissions
            // call, in iteration order; for example, users [a, b] give users [a, b] and two
            // permission calls.
            PublicUser pu = new PublicUser();
            pu.login = u.login;
            pu.displayName = u.displayName;
            perUser.users.add(pu);
            // Permissions are read from a GHAuthCtx built with forUserLogin, the same factory that
            // AuthCtxCreationService uses, not from the raw user record.
            GHAuthCtx liu = GHAuthCtx.forUserLogin(u);
            lius.add(liu);

            perUser.setPermissions(liu.getPermissions());
        }

        return perUser;
    }

    private AuthorizationMatrix.PerGroup computePerGroup() throws IOException {
        AuthorizationMatrix.PerGroup perGroup = new AuthorizationMatrix.PerGroup();
        List<UsersDAO.Group> groups = usersDAO.listGroupsUnsafe();
        perGroup.groups = new ArrayList<>();
        for (UsersDAO.Group g : groups) {
            perGroup.groups.add(g.name);
            // A Group is passed directly as its own permission set, so group permissions come from
            // the stored group and not from a built context.
            perGroup.setPermissions(g);
        }

        return perGroup;
    }

    public AuthorizationMatrix.PerPendingUserEmail computePerPendingUserEmail() {
        AuthorizationMatrix.PerPendingUserEmail perPendingUserEmail = new AuthorizationMatrix.PerPendingUserEmail();

        Set<String> pendingUserEmails = new HashSet<>();

        perPendingUserEmail.pendingUserEmails = new ArrayList<>(pendingUserEmails);

        return perPendingUserEmail;
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.security.authorizationmatrix");
}
