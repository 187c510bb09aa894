// Stand-in for the platform's user found in an external source, with its provisioning status here.
package com.daltetra.dip.security.auth;

import java.util.Objects;

public class ExternalUser {
    public enum Status {
        NOT_PROVISIONED,
        PROVISIONED,
        PROVISIONED_FROM_OTHER_SOURCE
    }

    public Status status = Status.NOT_PROVISIONED;
    public UserAttributes userAttributes;

    public ExternalUser() {
    }

    public ExternalUser(UserAttributes userAttributes, Status status) {
        this.userAttributes = userAttributes;
        this.status = status;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ExternalUser && status == ((ExternalUser) o).status && Objects.equals(userAttributes, ((ExternalUser) o).userAttributes);
    }

    @Override
    public int hashCode() {
        return Objects.hash(status, userAttributes);
    }
}
