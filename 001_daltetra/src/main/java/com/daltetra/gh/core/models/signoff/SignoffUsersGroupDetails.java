/*
 * Groups user-container relations under one id, which build takes from a signoff step id. The
 * constructor creates the relations list empty, so it is non-null unless reassigned.
 */
package com.daltetra.gh.core.models.signoff;

import com.daltetra.j2ts.annotations.UIModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

@UIModel
public class SignoffUsersGroupDetails {
    public String id;
    public List<SignoffUsersContainerRelation> usersRelations;

    public SignoffUsersGroupDetails() {
        usersRelations = new ArrayList<>();
    }

    public static SignoffUsersGroupDetails build(String signoffStepId, List<SignoffUsersContainerRelation> containersRelationship) {
        SignoffUsersGroupDetails o = new SignoffUsersGroupDetails();
        o.id = signoffStepId;
        // Copies the given relations into this object's own list, so later changes to the caller's
        // list do not show here. A null argument throws from addAll.
        o.usersRelations.addAll(containersRelationship);
        return o;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        SignoffUsersGroupDetails that = (SignoffUsersGroupDetails) o;
        return Objects.equals(id, that.id) && Objects.equals(usersRelations, that.usersRelations);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, usersRelations);
    }
}
