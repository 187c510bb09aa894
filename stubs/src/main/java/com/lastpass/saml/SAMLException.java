// Stand-in for the third-party SAML library's exception (no registry serves that library).
package com.lastpass.saml;

public class SAMLException extends Exception {
    private static final long serialVersionUID = 1L;

    public SAMLException(String message) {
        super(message);
    }

    public SAMLException(String message, Throwable cause) {
        super(message, cause);
    }
}
