// Stand-in for the platform's per-thread audit context: who calls, from where, on which API path.
package com.daltetra.common.audit;

import com.daltetra.dip.security.AuthCtx;

import jakarta.servlet.http.HttpServletRequest;

/**
 * Data about the current HTTP call, kept per thread from the start of the call (CallTracingAspect)
 * until reset() at its end. Audit events and IP-bound sessions read it.
 */
public class AuditContextBase {
    public static class AuditContextData {
        /** Address of the peer of the HTTP connection */
        public String clientIP;
        /** Content of the X-Forwarded-For header, if any */
        public String xForwardedFor;
        /**
         * Address of the user: the first X-Forwarded-For entry when the peer is a proxy on this
         * host (loopback address), else the peer's address. A remote peer cannot choose it.
         */
        public String originalIP;
        public String authIdentifier;
        public String authSource;
        public String callPath;
    }

    private static final ThreadLocal<AuditContextData> current = new ThreadLocal<>();

    /** The data of the current call, or null outside of an HTTP call */
    public static AuditContextData getContextData() {
        return current.get();
    }

    private static AuditContextData getOrCreate() {
        AuditContextData d = current.get();
        if (d == null) {
            d = new AuditContextData();
            current.set(d);
        }
        return d;
    }

    public static void setIPInfo(HttpServletRequest request) {
        AuditContextData d = getOrCreate();
        d.clientIP = request.getRemoteAddr();
        d.xForwardedFor = request.getHeader("X-Forwarded-For");
        d.originalIP = d.clientIP;
        if (d.xForwardedFor != null && !d.xForwardedFor.isBlank() && isLoopback(d.clientIP)) {
            d.originalIP = d.xForwardedFor.split(",")[0].trim();
        }
    }

    private static boolean isLoopback(String ip) {
        return ip != null && (ip.startsWith("127.") || ip.equals("::1") || ip.equals("0:0:0:0:0:0:0:1"));
    }

    public static void setAuthContext(AuthCtx authCtx) {
        AuditContextData d = getOrCreate();
        d.authIdentifier = authCtx == null ? null : authCtx.getIdentifier();
        d.authSource = authCtx == null || authCtx.getAuthSource() == null ? null : authCtx.getAuthSource().toString();
    }

    public static void setCallPath(String callPath) {
        getOrCreate().callPath = callPath;
    }

    public static void reset() {
        current.remove();
    }
}
