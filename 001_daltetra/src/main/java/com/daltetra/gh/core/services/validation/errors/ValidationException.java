package com.daltetra.gh.core.services.validation.errors;

/**
 * Raised when user input or a stored model breaks a validation rule. Unchecked, because it is
 * thrown from visitor methods that declare nothing; an IllegalArgumentException, as callers such as
 * ArtifactFixStrategy catch it under that type (and the API answers it with 400).
 */
public class ValidationException extends IllegalArgumentException {
    private static final long serialVersionUID = 1L;

    public ValidationException(String message) {
        super(message);
    }

    public ValidationException(String message, Throwable cause) {
        super(message, cause);
    }
}
