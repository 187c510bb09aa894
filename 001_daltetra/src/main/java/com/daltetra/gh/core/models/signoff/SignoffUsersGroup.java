package com.daltetra.gh.core.models.signoff;

import com.daltetra.gh.core.visitors.ISignoffConfigurationVisitor;
import com.daltetra.j2ts.annotations.UIModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * A named group of users asked for feedback on a sign-off.
 */
@UIModel
public class SignoffUsersGroup {
    public String id;
    public String title;
    public List<SignoffUser> users = new ArrayList<>();

    public SignoffUsersGroup() {
    }

    public String getId() {
        return id;
    }

    /**
     * The users are visited before the group itself.
     */
    public void accept(ISignoffConfigurationVisitor visitor) {
        if (users != null) {
            users.forEach(user -> user.accept(visitor));
        }
        visitor.visit(this);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SignoffUsersGroup that = (SignoffUsersGroup) o;
        return Objects.equals(id, that.id) && Objects.equals(title, that.title) && Objects.equals(users, that.users);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, title, users);
    }
}
