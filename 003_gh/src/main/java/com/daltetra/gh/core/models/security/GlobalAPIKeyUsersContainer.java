package com.daltetra.gh.core.models.security;

import com.daltetra.gh.core.visitors.IUsersContainerVisitor;

import java.util.Objects;

/**
 * Container for all users of a global API key
 */
public class GlobalAPIKeyUsersContainer extends UsersContainer {

    /**
     * Type tag for this container kind; it has to stay distinct from the tags of the other
     * UsersContainer subclasses.
     */
    public static final String TYPE = "global-api-key";

    /**
     * The global API key ID
     */
    public String globalAPIKeyId;

    @Override
    public void accept(IUsersContainerVisitor usersContainerVisitor) {
        // Double dispatch: the visitor overload picked is the one taking a
        // GlobalAPIKeyUsersContainer.
        usersContainerVisitor.visit(this);
    }

    /**
     * Builds a container of users <=> global API key ID
     * @param globalAPIKeyId The global API key ID
     * @return A container of global API key users for a specific global API key
     */
    public static GlobalAPIKeyUsersContainer build(String globalAPIKeyId) {
        GlobalAPIKeyUsersContainer globalAPIKeyUsersContainer = new GlobalAPIKeyUsersContainer();
        globalAPIKeyUsersContainer.globalAPIKeyId = globalAPIKeyId;
        return globalAPIKeyUsersContainer;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Equality rests only on the key ID, so two containers built for the same key are
        // interchangeable, and a subclass instance can compare equal.
        if (!(o instanceof GlobalAPIKeyUsersContainer auc)) return false;
        return Objects.equals(globalAPIKeyId, auc.globalAPIKeyId);
    }

    @Override
    public int hashCode() {
        // Uses the same single field as equals to keep the hashCode contract.
        return Objects.hash(globalAPIKeyId);
    }

}
