/*
 * Helpers that always throw whatever ErrorContext.iae builds, with a message naming the unexpected
 * identifier for a deployer or a project item.
 */
package com.daltetra.gh.core.services.validation.utils;

import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dss_gh.api.models.identifiers.DSSItemIdentifier;

public class ValidationUtils {

    /**
     * Declared void even though it never returns normally, so the compiler still needs the
     * caller's own return or throw after the call.
     */
    public static void throwIllegalArgumentExceptionForDeployerIdentifier(final DSSItemIdentifier identifier) {
        throw ErrorContext.iae("Unexpected identifier for a deployer item: " + identifier);
    }

    public static void throwIllegalArgumentExceptionForProjectIdentifier(final DSSItemIdentifier identifier) {
        throw ErrorContext.iae("Unexpected identifier for a project item: " + identifier);
    }
}
