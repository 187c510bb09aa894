// Stand-in for the platform's base of the call tracing aspect: API path of a call, per-call logging.
package com.daltetra.dip.server.controllers;

import com.daltetra.common.audit.AuditContextBase;
import com.daltetra.dip.exceptions.NotAuthenticatedException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.PerfUtils;

import jakarta.servlet.http.HttpServletRequest;

import java.lang.reflect.Method;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.reflect.MethodSignature;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.annotation.AnnotatedElementUtils;
import org.springframework.web.bind.annotation.RequestMapping;

public abstract class CallTracingAspectBase {
    public static final String CALLS_TOPIC = "apicalls";

    @Autowired(required = false)
    private AuditTrailService auditTrailService;

    private static final DKULogger callsLogger = DKULogger.getLogger("dku.tracing.calls");
    private static final DKULogger authLogger = DKULogger.getLogger("dku.tracing.auth");

    /** Logs the start and end of one API call */
    public class AllCallsLoggingContext {
        private final Method method;
        private final boolean audited;
        private String mapping;
        private String user;
        private Throwable thrown;

        protected AllCallsLoggingContext(Method method) {
            this.method = method;
            this.audited = method.isAnnotationPresent(AuditedCall.class) || method.isAnnotationPresent(AuditInline.class)
                    || method.isAnnotationPresent(AuditNotNeeded.class);
        }

        public void logStart(String mapping, String user, AuthCtx authCtx, HttpServletRequest request) {
            this.mapping = mapping;
            this.user = user;
            if (callsLogger.isDebugEnabled()) {
                callsLogger.debug("Start call " + mapping + " user=" + user + ipInfo(request));
            }
        }

        public void logDone(String mapping, String user, AuthCtx authCtx, long executeTime, Throwable thrown, HttpServletRequest request) {
            this.thrown = thrown;
            PerfUtils.checkSlow("Call " + mapping, executeTime);
            if (thrown == null) {
                callsLogger.info("Done call " + mapping + " user=" + user + " time=" + executeTime + "ms" + ipInfo(request));
            } else {
                callsLogger.info("Failed call " + mapping + " user=" + user + " time=" + executeTime + "ms" + ipInfo(request)
                        + " error=" + thrown);
            }
        }

        /** Records the call in the audit trail's "apicalls" topic (every call, audited or not) */
        public void emitAudit(long executeTime) {
            if (auditTrailService == null) {
                return;
            }
            try {
                auditTrailService.forTopic(CALLS_TOPIC, "api-call")
                        .with("callPath", mapping)
                        .with("handler", method.getDeclaringClass().getSimpleName() + "." + method.getName())
                        .with("authIdentifier", user)
                        .with("callTime", executeTime)
                        .with("success", thrown == null)
                        .with("explicitlyAudited", audited)
                        .emit();
            } catch (Exception e) {
                callsLogger.warn("Failed to audit call " + mapping, e);
            }
        }
    }

    private static String ipInfo(HttpServletRequest request) {
        return request == null ? "" : " ip=" + request.getRemoteAddr();
    }

    protected AllCallsLoggingContext buildAllCallsLoggingContext(ProceedingJoinPoint joinpoint, MethodSignature signature) {
        return new AllCallsLoggingContext(signature.getMethod());
    }

    /** The request path of a handler method (class-level prefix included), or its name if none */
    protected String getMapping(Method method) {
        String path = firstPath(AnnotatedElementUtils.findMergedAnnotation(method, RequestMapping.class));
        String prefix = firstPath(AnnotatedElementUtils.findMergedAnnotation(method.getDeclaringClass(), RequestMapping.class));
        if (path == null) {
            path = "/" + method.getDeclaringClass().getSimpleName() + "/" + method.getName();
        }
        return prefix != null ? prefix + path : path;
    }

    private static String firstPath(RequestMapping rm) {
        if (rm == null) return null;
        if (rm.path().length > 0) return rm.path()[0];
        if (rm.value().length > 0) return rm.value()[0];
        return null;
    }

    protected void setAuditContext(String mapping) {
        AuditContextBase.setCallPath(mapping);
    }

    /** Logs authentication failures with the caller's address, so repeated attempts can be watched */
    protected void reportPossibleAuthenticationFailure(Throwable thrown, String attemptedLogin) {
        if (thrown == null) return;
        for (Throwable t = thrown; t != null && t.getCause() != t; t = t.getCause()) {
            if (t instanceof NotAuthenticatedException) {
                AuditContextBase.AuditContextData acd = AuditContextBase.getContextData();
                authLogger.warn("Authentication failure" + (attemptedLogin != null ? " for " + attemptedLogin : "")
                        + " from " + (acd != null ? acd.originalIP : "unknown") + ": " + t.getMessage());
                return;
            }
        }
    }
}
