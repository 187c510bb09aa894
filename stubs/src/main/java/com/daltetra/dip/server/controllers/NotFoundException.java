// Stand-in for the platform's "not found" error, answered as HTTP 404 by the controllers.
package com.daltetra.dip.server.controllers;

public class NotFoundException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public NotFoundException(String message) {
        super(message);
    }

    public NotFoundException(String message, Throwable cause) {
        super(message, cause);
    }
}
