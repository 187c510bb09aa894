// Stand-in for the platform's "not implemented" exception.
package com.daltetra.dip.utils;

public class NotImplementedException extends UnsupportedOperationException {
    private static final long serialVersionUID = 1L;

    public NotImplementedException() {
        super("Not implemented");
    }

    public NotImplementedException(String message) {
        super(message);
    }
}
