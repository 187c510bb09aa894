package com.daltetra.gh.core.services.validation.errors;

/**
 * Raised when user input or a stored model breaks a validation rule. Unchecked, because it is
 * thrown from visitor methods that declare nothing.
 */
public class ValidationException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public ValidationException(String message) {
        super(message);
    }

    public ValidationException(String message, Throwable cause) {
        super(message, cause);
    }
}
