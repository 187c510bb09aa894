/*
 * Validation exception that carries a message and an underlying cause, passed straight to
 * ValidationException.
 */
package com.daltetra.gh.core.services.validation.errors;

public class MissingReferenceException extends ValidationException {

    public MissingReferenceException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
