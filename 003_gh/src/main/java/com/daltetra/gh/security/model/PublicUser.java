/*
 * Serializable user record exposed to the UI, holding login, display name, email, creation date
 * and source type, all marked nullable. Equality and hashing use only login and displayName, so
 * two records that differ only in email, creationDate or sourceType are equal.
 */
package com.daltetra.gh.security.model;

import com.daltetra.dip.security.auth.UserSourceType;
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
    @UINullable
    public Long creationDate;
    @UINullable
    public UserSourceType sourceType;

    public PublicUser() {
        super();
    }

    public PublicUser(String login, String displayName, String email) {
        this.login = login;
        this.displayName = displayName;
        this.email = email;
    }

    public PublicUser(String login, String displayName, String email, Long creationDate, UserSourceType sourceType) {
        this(login, displayName, email);
        this.creationDate = creationDate;
        this.sourceType = sourceType;
    }

    /**
     * Copies login, displayName and email only; creationDate and sourceType stay null in the copy.
     */
    public PublicUser(PublicUser publicUser) {
        this.login = publicUser.login;
        this.displayName = publicUser.displayName;
        this.email = publicUser.email;
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, so equal objects always have equal hash
        // codes.
        return Objects.hash(login, displayName);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof PublicUser) {
            PublicUser pu = (PublicUser) obj;
            return Objects.equals(pu.displayName, this.displayName) && Objects.equals(pu.login, this.login);
        }
        return false;
    }
}
