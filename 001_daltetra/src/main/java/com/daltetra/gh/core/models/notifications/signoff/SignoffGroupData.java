/*
 * Holds two final references handed to SignoffTemplateContext: the signoff user groups per user
 * key, and the set of approvers. Both are stored as given, not copied.
 */
package com.daltetra.gh.core.models.notifications.signoff;

import com.daltetra.gh.core.models.signoff.SignoffUsersGroup;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class SignoffGroupData {
    // region Attributes
    public final Map<String, List<SignoffUsersGroup>> groupsPerUser;
    /**
     * The set of approvers, stored as passed in.
     */
    public final Set<String> approvers;
    // endregion

    // region Constructors
    public SignoffGroupData(Map<String, List<SignoffUsersGroup>> groupsPerUser, Set<String> approvers) {
        this.groupsPerUser = groupsPerUser;
        this.approvers = approvers;
    }
    // endregion
}
