// Stand-in for the platform's base of the public API controllers: JSON request bodies and simple messages.
package com.daltetra.dip.server.api;

import com.daltetra.dip.server.controllers.DIPInternalControllerBase;
import com.daltetra.dip.utils.JSON;
import com.google.gson.reflect.TypeToken;

import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public abstract class PublicAPIControllerBase extends DIPInternalControllerBase {

    /** A response that only carries a human-readable message */
    public static class ResponseMessage {
        public String msg;

        public ResponseMessage(String msg) {
            this.msg = msg;
        }
    }

    protected static String getRequestBody(HttpServletRequest req) throws IOException {
        try (InputStream is = req.getInputStream()) {
            return new String(is.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Parses the JSON request body; an empty body is a malformed request */
    public static <T> T getRequestBodyAs(HttpServletRequest req, Class<T> clazz) throws IOException {
        T ret = getRequestBodyAsOrNull(req, TypeToken.get(clazz));
        require(ret != null, "Missing request body, expected a JSON " + clazz.getSimpleName());
        return ret;
    }

    public static <T> T getRequestBodyAs(HttpServletRequest req, TypeToken<T> type) throws IOException {
        T ret = getRequestBodyAsOrNull(req, type);
        require(ret != null, "Missing request body, expected JSON");
        return ret;
    }

    /** Parses the JSON request body, or returns null if there is none */
    public static <T> T getRequestBodyAsOrNull(HttpServletRequest req, TypeToken<T> type) throws IOException {
        String body = getRequestBody(req);
        if (body.isBlank()) {
            return null;
        }
        try {
            return JSON.parse(body, type);
        } catch (RuntimeException e) {
            throw new MalformedRequestException("Invalid JSON request body: " + e.getMessage(), e);
        }
    }
}
