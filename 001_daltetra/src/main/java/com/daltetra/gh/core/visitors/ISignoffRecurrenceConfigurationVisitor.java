/*
 * Single hook for visiting a sign-off recurrence configuration, a no-op by default.
 */
package com.daltetra.gh.core.visitors;

import com.daltetra.gh.core.models.signoff.SignoffRecurrenceConfiguration;

public interface ISignoffRecurrenceConfigurationVisitor {

	default void visit(SignoffRecurrenceConfiguration signoffRecurrenceConfiguration) {}
	
}
