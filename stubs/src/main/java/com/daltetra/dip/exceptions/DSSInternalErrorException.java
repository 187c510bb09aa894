// Stand-in for the platform's internal-error exception (a state that should not happen).
package com.daltetra.dip.exceptions;

public class DSSInternalErrorException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public DSSInternalErrorException(String message) {
        super(message);
    }

    public DSSInternalErrorException(String message, Throwable cause) {
        super(message, cause);
    }
}
