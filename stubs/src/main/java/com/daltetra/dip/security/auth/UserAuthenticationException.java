// Stand-in for the platform's UserAuthenticationException: Authentication failed (wrong login or password, or no source accepted it).
package com.daltetra.dip.security.auth;

public class UserAuthenticationException extends Exception {
    private static final long serialVersionUID = 1L;

    public UserAuthenticationException(String message) {
        super(message);
    }

    public UserAuthenticationException(String message, Throwable cause) {
        super(message, cause);
    }
}
