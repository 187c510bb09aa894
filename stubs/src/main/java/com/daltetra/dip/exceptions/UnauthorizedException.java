// Stand-in for the platform's "not allowed" exception: a security exception with a reason code.
package com.daltetra.dip.exceptions;

import com.daltetra.dip.coremodel.InfoMessage;

public class UnauthorizedException extends DKUSecurityException {
    private static final long serialVersionUID = 1L;
    private final String reason;

    public UnauthorizedException(String message, String reason) {
        super(message);
        this.reason = reason;
    }

    public UnauthorizedException(String message, String reason, Throwable cause) {
        super(message, cause);
        this.reason = reason;
    }

    /** Short machine-readable reason, e.g. "user-profile-action-denied". */
    public String getReason() {
        return reason;
    }

    @Override
    public UnauthorizedException withCode(InfoMessage.MessageCode code) {
        super.withCode(code);
        return this;
    }
}
