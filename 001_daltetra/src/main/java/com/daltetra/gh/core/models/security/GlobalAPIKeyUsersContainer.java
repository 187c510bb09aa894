/*
 * A users container whose members are named by a single global API key id. It passes itself to a
 * visitor through accept. Two instances compare equal only when their ids match, so hash-based
 * sets and maps treat containers with the same id as one entry.
 */
package com.daltetra.gh.core.models.security;

import com.daltetra.gh.core.visitors.IUsersContainerVisitor;

import java.util.Objects;

public class GlobalAPIKeyUsersContainer extends UsersContainer {
    /**
     * This is the discriminator string that UsersContainer's PolyJSON mapping pairs with this
     * subclass.
     */
    public static final String TYPE = "global-api-key";
    public String globalAPIKeyId;

    @Override
    public void accept(IUsersContainerVisitor usersContainerVisitor) {
        // Double dispatch: the visitor's overload for GlobalAPIKeyUsersContainer runs, without any
        // instanceof checks.
        usersContainerVisitor.visit(this);
    }

    public static GlobalAPIKeyUsersContainer build(String globalAPIKeyId) {
        GlobalAPIKeyUsersContainer userUsersContainer = new GlobalAPIKeyUsersContainer();
        userUsersContainer.globalAPIKeyId = globalAPIKeyId;
        return userUsersContainer;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof GlobalAPIKeyUsersContainer)) return false;
        GlobalAPIKeyUsersContainer auc = (GlobalAPIKeyUsersContainer) o;
        // Objects.equals treats two null ids as equal, so two empty containers match, and hashCode
        // stays consistent with this.
        return Objects.equals(globalAPIKeyId, auc.globalAPIKeyId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(globalAPIKeyId);
    }
}
