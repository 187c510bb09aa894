// Stand-in for the platform's user-facing error: a title plus a message meant to be shown as is.
package com.daltetra.dip;

public class ApplicativeException extends RuntimeException {
    private static final long serialVersionUID = 1L;
    private final String title;

    public ApplicativeException(String title, String message) {
        super(message);
        this.title = title;
    }

    public ApplicativeException(String title, String message, Throwable cause) {
        super(message, cause);
        this.title = title;
    }

    public String getTitle() {
        return title;
    }
}
