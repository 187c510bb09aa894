/*
 * Visits sign-off configurations, their user groups and single users. It also inherits the
 * user-container and recurrence hooks, so one visitor can walk a whole configuration. Every hook
 * defaults to a no-op.
 */
package com.daltetra.gh.core.visitors;

import com.daltetra.gh.core.models.signoff.SignoffConfiguration;
import com.daltetra.gh.core.models.signoff.SignoffUser;
import com.daltetra.gh.core.models.signoff.SignoffUsersGroup;

public interface ISignoffConfigurationVisitor extends
		IUsersContainerVisitor,
		ISignoffRecurrenceConfigurationVisitor{

	default void visit(SignoffConfiguration signoffConfiguration) {}

	default void visit(SignoffUsersGroup signoffUsersGroup) {}

	default void visit(SignoffUser signoffUser) {}

}
