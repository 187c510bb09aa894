/*
 * Visits the four kinds of users container: single user, group, global API key and role. The
 * overload is picked from the static argument type at compile time. Each hook defaults to a no-op,
 * so a visitor overrides only the kinds it handles.
 */
package com.daltetra.gh.core.visitors;

import com.daltetra.gh.core.models.security.GlobalAPIKeyUsersContainer;
import com.daltetra.gh.core.models.security.GroupUsersContainer;
import com.daltetra.gh.core.models.security.RoleUsersContainer;
import com.daltetra.gh.core.models.security.UserUsersContainer;

public interface IUsersContainerVisitor {

	default void visit(UserUsersContainer userUsersContainer) {}

	default void visit(GroupUsersContainer groupUsersContainer) {}

	default void visit(GlobalAPIKeyUsersContainer globalAPIKeyUsersContainer) {}

	default void visit(RoleUsersContainer roleUsersContainer) {}

}
