// Stand-in for the platform's security exception (access refused), optionally carrying a message code.
package com.daltetra.dip.exceptions;

import com.daltetra.dip.coremodel.InfoMessage;

public class DKUSecurityException extends Exception {
    private static final long serialVersionUID = 1L;
    private InfoMessage.MessageCode code;

    public DKUSecurityException(String message) {
        super(message);
    }

    public DKUSecurityException(String message, Throwable cause) {
        super(message, cause);
    }

    public DKUSecurityException withCode(InfoMessage.MessageCode code) {
        this.code = code;
        return this;
    }

    public InfoMessage.MessageCode getCode() {
        return code;
    }
}
