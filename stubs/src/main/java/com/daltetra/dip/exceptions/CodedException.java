// Stand-in for the platform's checked exception carrying a message code.
package com.daltetra.dip.exceptions;

import com.daltetra.dip.coremodel.InfoMessage;

public class CodedException extends Exception {
    private static final long serialVersionUID = 1L;
    private final InfoMessage.MessageCode code;

    public CodedException(InfoMessage.MessageCode code, String message) {
        super(message);
        this.code = code;
    }

    public CodedException(InfoMessage.MessageCode code, String message, Throwable cause) {
        super(message, cause);
        this.code = code;
    }

    public InfoMessage.MessageCode getCode() {
        return code;
    }
}
