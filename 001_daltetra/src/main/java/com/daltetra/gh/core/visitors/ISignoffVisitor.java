/*
 * Adds hooks for a sign-off itself, its feedback and its approvals on top of the configuration
 * visitor. Implementers override only the hooks they need.
 */
package com.daltetra.gh.core.visitors;

import com.daltetra.gh.core.models.signoff.Signoff;
import com.daltetra.gh.core.models.signoff.SignoffApproval;
import com.daltetra.gh.core.models.signoff.SignoffFeedback;

public interface ISignoffVisitor extends
		ISignoffConfigurationVisitor {

	default void visit(Signoff signoff) {
	}

	default void visit(SignoffFeedback signoffFeedback) {
	}

	default void visit(SignoffApproval signoffApproval) {
	}

}
