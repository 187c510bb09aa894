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
        public String originalIP;
        /** Content of the X-Forwarded-For header, if any (informative only, not trusted) */
        public String forwardedFor;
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
        d.originalIP = request.getRemoteAddr();
        d.forwardedFor = request.getHeader("X-Forwarded-For");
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
