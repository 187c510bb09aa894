/*
 * Serializable, UI-exposed view of a user with login, display name and email, any of which may be
 * null.
 */
package com.daltetra.gh.security.model;

import com.daltetra.j2ts.annotations.UIModel;
import com.daltetra.j2ts.annotations.UINullable;

import java.io.Serializable;
import java.util.Objects;

@UIModel
public class PublicUser implements Serializable {
    private static final long serialVersionUID = -1L;

    @UINullable
    public String login;

    @UINullable
    public String displayName;

    @UINullable
    public String email;

    public PublicUser() {
    }

    public PublicUser(String login, String displayName, String email) {
        this.login = login;
        this.displayName = displayName;
        this.email = email;
    }

    public PublicUser(PublicUser publicUser) {
        this.login = publicUser.login;
        this.displayName = publicUser.displayName;
        this.email = publicUser.email;
    }

    @Override
    public int hashCode() {
        // Email is left out of both hashCode and equals, so two users that differ only in email
        // are equal and hash alike. Keep both methods on the same fields.
        return Objects.hash(login, displayName);
    }

    @Override
    public boolean equals(Object obj) {
        if(obj instanceof PublicUser) {
            PublicUser pu = (PublicUser) obj;
            return Objects.equals(pu.displayName, displayName) && Objects.equals(pu.login, login);
        }
        return false;
    }
}
