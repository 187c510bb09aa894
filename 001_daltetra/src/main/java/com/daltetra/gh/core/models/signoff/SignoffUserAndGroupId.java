package com.daltetra.gh.core.models.signoff;

import com.daltetra.j2ts.annotations.UIModel;

import java.util.Objects;

/**
 * A user login together with the feedback group it was asked through.
 */
@UIModel
public class SignoffUserAndGroupId {
    public String userLogin;
    public String groupId;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SignoffUserAndGroupId that = (SignoffUserAndGroupId) o;
        return Objects.equals(userLogin, that.userLogin) && Objects.equals(groupId, that.groupId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(userLogin, groupId);
    }
}
