/*
 * Links one users container to the list of containers that granted it. The list starts empty
 * rather than null. Equality compares the user and the granting list in order, so the same
 * granters in a different order make two relations unequal.
 */
package com.daltetra.gh.core.models.signoff;

import com.daltetra.gh.core.models.security.UsersContainer;
import com.daltetra.j2ts.annotations.UIModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

@UIModel
public class SignoffUsersContainerRelation {
    public UsersContainer user;
    public List<UsersContainer> grantedBy;

    public SignoffUsersContainerRelation() {
        grantedBy = new ArrayList<>();
    }

    /**
     * Only the user is set here; grantedBy stays the empty list from the constructor, for callers
     * to fill.
     */
    public static SignoffUsersContainerRelation build(UsersContainer user) {
        SignoffUsersContainerRelation userRelation = new SignoffUsersContainerRelation();
        userRelation.user = user;
        return userRelation;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        SignoffUsersContainerRelation that = (SignoffUsersContainerRelation) o;
        return Objects.equals(user, that.user) && Objects.equals(grantedBy, that.grantedBy);
    }

    @Override
    public int hashCode() {
        return Objects.hash(user, grantedBy);
    }
}
