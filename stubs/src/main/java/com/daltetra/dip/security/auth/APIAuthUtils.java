// Stand-in for the platform's Authorization header parsing (Basic: key as user name; Bearer: key as token).
package com.daltetra.dip.security.auth;

import jakarta.servlet.http.HttpServletRequest;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class APIAuthUtils {
    public static class BasicCredential {
        public String user;
        public String password;

        public BasicCredential() {
        }

        public BasicCredential(String user, String password) {
            this.user = user;
            this.password = password;
        }
    }

    private APIAuthUtils() {
    }

    public static boolean hasBasicOrBearerHeader(HttpServletRequest req) {
        String h = req.getHeader("Authorization");
        if (h == null) return false;
        String l = h.trim().toLowerCase();
        return l.startsWith("basic ") || l.startsWith("bearer ");
    }

    /** Decodes "Authorization: Basic base64(user:password)", or null if absent or malformed. */
    public static BasicCredential decodeBasic(HttpServletRequest req) {
        String h = req.getHeader("Authorization");
        if (h == null || !h.trim().toLowerCase().startsWith("basic ")) return null;
        try {
            String dec = new String(Base64.getDecoder().decode(h.trim().substring(6).trim()), StandardCharsets.UTF_8);
            int idx = dec.indexOf(':');
            return idx < 0 ? new BasicCredential(dec, "") : new BasicCredential(dec.substring(0, idx), dec.substring(idx + 1));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** The API key of the request: the Bearer token, or the Basic user name. Null if none. */
    public static String getKeyStr(HttpServletRequest req) {
        String h = req.getHeader("Authorization");
        if (h == null) return null;
        String t = h.trim();
        if (t.toLowerCase().startsWith("bearer ")) {
            return t.substring(7).trim();
        }
        BasicCredential bc = decodeBasic(req);
        return bc == null ? null : bc.user;
    }
}
