/*
 * API key owned by one user, plus a list holder for files of such keys. deepCopy goes through the
 * copy constructor so the user field is carried over.
 */
package com.daltetra.gh.security.model;

import com.daltetra.dip.security.model.PublicAPIKey;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("serial")
public class PersonalPublicAPIKey extends PublicAPIKey {

    public static class ListFile {
        public List<PersonalPublicAPIKey> keys = new ArrayList<>();
    }

    public String user;

    public PersonalPublicAPIKey() {
        super();
    }

    public PersonalPublicAPIKey(PersonalPublicAPIKey key) {
        super(key);
        this.user = key.user;
    }

    @Override
    public PersonalPublicAPIKey deepCopy() {
        return new PersonalPublicAPIKey(this);
    }
}
