// Stand-in for the platform's base of HTTP controllers: JSON/stream responses and error responses.
package com.daltetra.common.server;

import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;

import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.NotAuthenticatedException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.UndeclaredThrowableException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.springframework.beans.TypeMismatchException;
import org.springframework.http.converter.HttpMessageNotReadableException;
import org.springframework.web.ErrorResponse;
import org.springframework.web.bind.MissingServletRequestParameterException;
import org.springframework.web.bind.annotation.ExceptionHandler;

public abstract class DKUControllerBase {
    public static final String JSON_CONTENT_TYPE = "application/json;charset=utf-8";

    /** The request is not well formed (answered with HTTP 400) */
    public static class MalformedRequestException extends RuntimeException {
        private static final long serialVersionUID = 1L;

        public MalformedRequestException(String message) {
            super(message);
        }

        public MalformedRequestException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    public static void writeJSON(HttpServletResponse resp, Object o) throws IOException {
        writeJSONString(resp, JSON.json(o));
    }

    public static void writeEmptyJSONObj(HttpServletResponse resp) throws IOException {
        writeJSONString(resp, "{}");
    }

    public static void writeJSONString(HttpServletResponse resp, String json) throws IOException {
        resp.setContentType(JSON_CONTENT_TYPE);
        // Neither a content length nor a close: either would complete the answer at once, before the
        // controller's commit that often follows; the container ends it when the controller returns.
        resp.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
    }

    /** Sends the stream as a file attachment and closes it */
    public static void writeStream(HttpServletResponse resp, InputStream data, String mimeType, String fileName) throws IOException {
        try (InputStream is = data) {
            resp.setContentType(mimeType != null ? mimeType : "application/octet-stream");
            if (fileName != null) {
                resp.setHeader("Content-Disposition", "attachment; filename*=UTF-8''"
                        + URLEncoder.encode(fileName, StandardCharsets.UTF_8).replace("+", "%20"));
            }
            try (OutputStream os = resp.getOutputStream()) {
                is.transferTo(os);
            }
        }
    }

    public static void writeFileForDownload(HttpServletResponse resp, File file, String mimeType, String fileName) throws IOException {
        if (file == null || !file.isFile()) {
            throw new NotFoundException("File not found: " + fileName);
        }
        resp.setContentLengthLong(file.length());
        writeStream(resp, new FileInputStream(file), mimeType, fileName);
    }

    /** Throws a MalformedRequestException with this message if the condition does not hold */
    public static void require(boolean condition, String message) {
        if (!condition) {
            throw new MalformedRequestException(message);
        }
    }

    /** Reports a failure of the current call to the client */
    public void callFailed(Throwable e, HttpServletRequest req, HttpServletResponse resp) {
        sendError(e, req, resp);
    }

    /** Failures thrown out of a handler method of a controller end up here */
    @ExceptionHandler(Throwable.class)
    public void handleException(Throwable e, HttpServletRequest req, HttpServletResponse resp) {
        sendError(e, req, resp);
    }

    public static int getHttpStatus(Throwable e) {
        for (Throwable t = e; t != null; t = t.getCause()) {
            if (t instanceof NotFoundException) return 404;
            if (t instanceof NotAuthenticatedException || t instanceof com.daltetra.dip.security.auth.NotLoggedInException) return 401;
            if (t instanceof UnauthorizedException || t instanceof DKUSecurityException || t instanceof SecurityException
                    || t instanceof LimitsStatusComputer.LicenseLimitException) return 403;
            if (t instanceof MalformedRequestException || t instanceof IllegalArgumentException
                    || t instanceof JsonParseException || t instanceof MissingServletRequestParameterException
                    || t instanceof TypeMismatchException || t instanceof HttpMessageNotReadableException) return 400;
            if (t instanceof ErrorResponse er) return er.getStatusCode().value();
            if (t.getCause() == t) break;
        }
        return 500;
    }

    /** Sends the error as JSON with an HTTP status matching its kind; never throws */
    public static void sendError(Throwable e, HttpServletRequest req, HttpServletResponse resp) {
        Throwable toSend = e;
        while ((toSend instanceof ServletException || toSend instanceof UndeclaredThrowableException
                || toSend instanceof InvocationTargetException) && toSend.getCause() != null) {
            toSend = toSend.getCause();
        }
        int status = getHttpStatus(toSend);
        String uri = req != null ? req.getRequestURI() : "?";
        if (status >= 500) {
            logger.error("API call " + uri + " failed", toSend);
        } else {
            logger.warn("API call " + uri + " failed (" + status + "): " + toSend);
        }
        if (resp == null || resp.isCommitted()) {
            logger.warn("Response already committed, cannot send the error to the client");
            return;
        }
        try {
            resp.resetBuffer();
            resp.setStatus(status);
            writeJSONString(resp, JSON.json(new APIError(toSend, false)));
        } catch (Throwable t) {
            logger.error("Failed to send error to the client", t);
        }
    }

    /** Sends an error of the given status, type and message; never throws */
    public static void sendErrorExplicit(int status, String errorType, String message, HttpServletResponse resp) {
        if (resp.isCommitted()) {
            logger.warn("Response already committed, cannot send error " + status + ": " + message);
            return;
        }
        JsonObject obj = new JsonObject();
        obj.addProperty("errorType", errorType);
        obj.addProperty("message", message);
        obj.addProperty("detailedMessage", message);
        try {
            resp.resetBuffer();
            resp.setStatus(status);
            writeJSONString(resp, obj.toString());
        } catch (Throwable t) {
            logger.error("Failed to send error to the client", t);
        }
    }

    protected static final DKULogger logger = DKULogger.getLogger("dku.controllers");
}
