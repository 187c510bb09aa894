/*
 * Records one user-container entry of a signoff configuration, with who added it, when, and an
 * optional delegated flag. updateAddedBy stamps the adder and the current time together. Visitors
 * walk the nested container before this entry.
 */
package com.daltetra.gh.core.models.signoff;

import com.daltetra.gh.core.models.security.UsersContainer;
import com.daltetra.gh.core.utils.DateUtils;
import com.daltetra.gh.core.visitors.ISignoffConfigurationVisitor;
import com.daltetra.j2ts.annotations.UINullable;

import java.util.Objects;

public class SignoffUser {
    public String addedBy;
    public String addedOn;
    @UINullable
    public Boolean delegated;
    public UsersContainer usersContainer;

    /**
     * The users container is visited first, then this entry; a null container throws here before
     * the visitor sees this entry.
     */
    public void accept(ISignoffConfigurationVisitor visitor) {
        usersContainer.accept(visitor);
        visitor.visit(this);
    }

    /**
     * A null login throws before either field is assigned, so a failed call leaves both addedBy
     * and addedOn unchanged.
     */
    public void updateAddedBy(String addedByUserLogin) {
        this.addedBy = Objects.requireNonNull(addedByUserLogin, "AddedBy is required");
        addedOn = DateUtils.now();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        SignoffUser that = (SignoffUser) o;
        return Objects.equals(addedBy, that.addedBy)
            && Objects.equals(addedOn, that.addedOn)
            && Objects.equals(delegated, that.delegated)
            && Objects.equals(usersContainer, that.usersContainer);
    }

    @Override
    public int hashCode() {
        return Objects.hash(
            this.addedBy,
            this.addedOn,
            this.delegated,
            this.usersContainer);
    }
}
