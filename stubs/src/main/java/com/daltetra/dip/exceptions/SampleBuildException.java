// Stand-in for the platform's exception for a failed data sample build.
package com.daltetra.dip.exceptions;

public class SampleBuildException extends Exception {
    private static final long serialVersionUID = 1L;

    public SampleBuildException(String message) {
        super(message);
    }

    public SampleBuildException(String message, Throwable cause) {
        super(message, cause);
    }
}
