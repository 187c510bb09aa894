// Stand-in for the platform's illegal-argument exception.
package com.daltetra.dip.exceptions;

public class DSSIllegalArgumentException extends IllegalArgumentException {
    private static final long serialVersionUID = 1L;

    public DSSIllegalArgumentException(String message) {
        super(message);
    }

    public DSSIllegalArgumentException(String message, Throwable cause) {
        super(message, cause);
    }
}
