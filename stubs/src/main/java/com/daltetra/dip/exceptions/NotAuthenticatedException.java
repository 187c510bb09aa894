// Stand-in for the platform's "no valid authentication" exception, with a reason code.
package com.daltetra.dip.exceptions;

public class NotAuthenticatedException extends DKUSecurityException {
    private static final long serialVersionUID = 1L;
    private final String reason;

    public NotAuthenticatedException(String message, String reason) {
        super(message);
        this.reason = reason;
    }

    public String getReason() {
        return reason;
    }
}
