package com.daltetra.gh.security;

import com.daltetra.gh.dao.UsersDAO;

import java.io.IOException;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Service for extra basic operations on users and related objects
 */
@Service
public class UserBasicService {
    @Autowired
    private UsersDAO dao;

    public UsersDAO.GroupPermissions getUserEffectiveGroupPermissions(UsersDAO.User user) throws IOException {
        return getEffectiveGroupPermissions(user.groups);
    }

    public UsersDAO.GroupPermissions getEffectiveGroupPermissions(List<String> groups) throws IOException {
        // Starts from the union's neutral base so a user in no group gets the base permissions,
        // not an error.
        UsersDAO.GroupPermissions computed = UsersDAO.GroupPermissions.baseGroupPermissionsForUnion();
        for (UsersDAO.Group group : dao.listGroupsUnsafe()) {
            // Groups are matched by name; a name in groups with no matching group adds
            // nothing.
            if (groups.contains(group.name)) {
                computed = computed.union(group);
            }
        }
        return computed;
    }
}
