// Stand-in for the platform's error-context helpers: IllegalArgumentException builders and a log4j NDC scope.
package com.daltetra.dip.utils;

import org.apache.log4j.NDC;

public class ErrorContext {
    /** A scope pushed on the log4j NDC, popped on close. */
    public static class ACNDC implements AutoCloseable {
        @Override
        public void close() {
            NDC.pop();
        }
    }

    public static ACNDC pushWithNDC(String context) {
        NDC.push(context);
        return new ACNDC();
    }

    public static IllegalArgumentException iae(String message) {
        return new IllegalArgumentException(message);
    }

    public static IllegalArgumentException iae(String message, Throwable cause) {
        return new IllegalArgumentException(message, cause);
    }

    public static IllegalArgumentException iaef(String format, Object... args) {
        return new IllegalArgumentException(String.format(format, args));
    }
}
