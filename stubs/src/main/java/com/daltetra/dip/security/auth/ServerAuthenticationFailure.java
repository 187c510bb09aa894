// Stand-in for the platform's ServerAuthenticationFailure: An authentication source failed (unreachable or misconfigured).
package com.daltetra.dip.security.auth;

public class ServerAuthenticationFailure extends Exception {
    private static final long serialVersionUID = 1L;

    public ServerAuthenticationFailure(String message) {
        super(message);
    }

    public ServerAuthenticationFailure(String message, Throwable cause) {
        super(message, cause);
    }
}
