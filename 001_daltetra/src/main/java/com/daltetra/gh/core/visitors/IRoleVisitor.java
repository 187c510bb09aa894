/*
 * Visitor hook for a Role. The empty default lets implementers ignore roles.
 */
package com.daltetra.gh.core.visitors;

import com.daltetra.gh.core.models.roles.Role;

public interface IRoleVisitor {

	default void visit(Role role) {
	}

}
