// Stand-in for the platform's servlet helpers: cookie parsing, Jetty ee10 servlet context and multipart set-up.
package com.daltetra.dip.util;

import jakarta.servlet.MultipartConfigElement;
import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;
import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.servlet.ServletHolder;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class ServletUtils {
    /** Cookies of a request by name (the last one wins on duplicates). */
    public static Map<String, String> parseCookies(HttpServletRequest req) {
        Map<String, String> ret = new HashMap<>();
        Cookie[] cookies = req.getCookies();
        if (cookies != null) {
            for (Cookie c : cookies) ret.put(c.getName(), c.getValue());
        }
        return ret;
    }

    /** Cookies of a websocket upgrade request by name (the last one wins on duplicates). */
    public static Map<String, String> parseCookies(org.eclipse.jetty.websocket.api.UpgradeRequest req) {
        Map<String, String> ret = new HashMap<>();
        if (req.getCookies() != null) {
            for (java.net.HttpCookie c : req.getCookies()) ret.put(c.getName(), c.getValue());
        }
        return ret;
    }

    /** Cookies of a raw "Cookie" header value: "a=1; b=2". */
    public static Map<String, String> parseCookies(String cookieHeader) {
        Map<String, String> ret = new HashMap<>();
        if (cookieHeader == null) return ret;
        for (String part : cookieHeader.split(";")) {
            int eq = part.indexOf('=');
            if (eq <= 0) continue;
            String name = part.substring(0, eq).trim();
            String value = part.substring(eq + 1).trim();
            if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
                value = value.substring(1, value.length() - 1);
            }
            if (!name.isEmpty()) ret.put(name, value);
        }
        return ret;
    }

    /** A servlet context (with sessions off) at the given path, accepting forms up to maxFormContentSize bytes. */
    public static ServletContextHandler createServletContext(int maxFormContentSize, String contextPath) {
        ServletContextHandler handler = new ServletContextHandler(ServletContextHandler.NO_SESSIONS);
        handler.setContextPath(contextPath);
        handler.setMaxFormContentSize(maxFormContentSize);
        return handler;
    }

    /** Multipart uploads spooled to the folder past fileSizeThreshold bytes (created if missing). */
    public static MultipartConfigElement getMultipartConfigElement(File spoolDir, int fileSizeThreshold) {
        spoolDir.mkdirs();
        return new MultipartConfigElement(spoolDir.getAbsolutePath(), -1L, -1L, fileSizeThreshold);
    }

    public static void addMultiPartElementConfig(ServletHolder holder, File spoolDir, int fileSizeThreshold) {
        holder.getRegistration().setMultipartConfig(getMultipartConfigElement(spoolDir, fileSizeThreshold));
    }
}
