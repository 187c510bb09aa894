// Stand-in for the platform's unchecked exception carrying a message code.
package com.daltetra.dip;

import com.daltetra.dip.coremodel.InfoMessage;

public class CodedRuntimeException extends RuntimeException {
    private static final long serialVersionUID = 1L;
    private final InfoMessage.MessageCode code;

    public CodedRuntimeException(InfoMessage.MessageCode code, String message) {
        super(message);
        this.code = code;
    }

    public CodedRuntimeException(InfoMessage.MessageCode code, String message, Throwable cause) {
        super(message, cause);
        this.code = code;
    }

    public InfoMessage.MessageCode getCode() {
        return code;
    }
}
