// Stand-in for the platform's JSON form of an exception (type, message, causes, optional stack, code).
package com.daltetra.common.server;

import com.daltetra.dip.ApplicativeException;
import com.daltetra.dip.CodedRuntimeException;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.utils.ExceptionUtils;

import java.io.PrintWriter;
import java.io.StringWriter;

public class SerializedError {
    /** Fully qualified class name, or "ApplicativeException" for user-facing errors. */
    public String errorType;
    public String title;
    public String message;
    /** Message followed by the messages of all causes. */
    public String detailedMessage;
    public String stackTrace;
    public String code;
    public String codeTitle;
    public InfoMessage.FixabilityCategory fixability;

    public SerializedError() {
    }

    public SerializedError(Throwable e, boolean withStack) {
        if (e instanceof ApplicativeException ae) {
            errorType = "ApplicativeException";
            title = ae.getTitle();
        } else {
            errorType = e.getClass().getName();
        }
        message = e.getMessage();
        detailedMessage = ExceptionUtils.getMessageWithCauses(e);
        InfoMessage.MessageCode mc = null;
        if (e instanceof CodedException ce) mc = ce.getCode();
        else if (e instanceof CodedRuntimeException cre) mc = cre.getCode();
        else if (e instanceof DKUSecurityException se) mc = se.getCode();
        if (mc != null) {
            code = mc.getCode();
            codeTitle = mc.getCodeTitle();
            fixability = mc.getFixability();
        }
        if (withStack) {
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            stackTrace = sw.toString();
        }
    }
}
