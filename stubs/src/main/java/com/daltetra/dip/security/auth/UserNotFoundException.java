// Stand-in for the platform's UserNotFoundException: No user matches the given identity.
package com.daltetra.dip.security.auth;

public class UserNotFoundException extends Exception {
    private static final long serialVersionUID = 1L;

    public UserNotFoundException(String message) {
        super(message);
    }

    public UserNotFoundException(String message, Throwable cause) {
        super(message, cause);
    }
}
