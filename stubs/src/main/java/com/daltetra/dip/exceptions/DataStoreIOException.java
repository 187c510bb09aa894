// Stand-in for the platform's storage I/O exception.
package com.daltetra.dip.exceptions;

import java.io.IOException;

public class DataStoreIOException extends IOException {
    private static final long serialVersionUID = 1L;

    public DataStoreIOException(String message) {
        super(message);
    }

    public DataStoreIOException(String message, Throwable cause) {
        super(message, cause);
    }
}
