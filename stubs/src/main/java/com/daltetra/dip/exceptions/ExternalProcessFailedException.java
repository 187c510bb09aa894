// Stand-in for the platform's exception for a failed external process.
package com.daltetra.dip.exceptions;

import java.io.IOException;

public class ExternalProcessFailedException extends IOException {
    private static final long serialVersionUID = 1L;

    public ExternalProcessFailedException(String message) {
        super(message);
    }

    public ExternalProcessFailedException(String message, Throwable cause) {
        super(message, cause);
    }
}
