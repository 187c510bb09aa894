/*
 * Wraps each Spring handler method annotated with RequestMapping so that the call is timed, logged
 * and audited. Before the handler runs, the advice resolves the caller from the current servlet
 * request inside a read transaction. It then fills the audit context and the log4j MDC, starts a
 * metrics timer and logs the start. Afterwards it sets a backend-time response header, stops the
 * timer, logs the outcome, emits the audit record and clears the per-call logging and audit state.
 */
package com.daltetra.gh.server.controllers;

import com.codahale.metrics.Timer;
import com.daltetra.common.audit.AuditContextBase;
import com.daltetra.dip.DSSMetrics;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.auth.AuthCtxUsage;
import com.daltetra.dip.server.controllers.CallTracingAspectBase;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.IsolationLevel;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.gh.security.auth.MetaAuthService;

import java.lang.reflect.Method;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.apache.log4j.MDC;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.aspectj.lang.reflect.MethodSignature;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

@Aspect
@Component
@Order(1)
public class CallTracingAspect extends CallTracingAspectBase {
    @Autowired
    private MetaAuthService authService;
    @Autowired
    private TransactionService transactionService;

    @Around("traceRequestMapping()")
    public Object doCall(ProceedingJoinPoint joinpoint) throws Throwable {
        MethodSignature signature = (MethodSignature) joinpoint.getSignature();
        Method method = signature.getMethod();
        String mapping = getMapping(method);
        setAuditContext(mapping);

        DKULogger.startCurrentCall();
        Timer timer = DSSMetrics.registry().timer("dku.api.internal.calltime" + mapping.replace('/', '.').replace('*', '_'));
        Timer.Context timerCtx = timer.time();

        long startTime = System.currentTimeMillis();
        AuthCtx authCtx = null;
        AuthCtxUsage authCtxUsage = null;
        String displayedUserStr = null;
        HttpServletRequest request = null;
        // Resolve the caller's identity; failures here must not prevent the call itself
        try (Transaction t = transactionService.beginRead(IsolationLevel.YOLO, "[CallTracingAspect: "+method.toGenericString()+"]")) {
            // If there are no servlet request attributes, this cast throws. The catch below logs
            // it, and request stays null for the later logging calls.
            request = ((ServletRequestAttributes) RequestContextHolder.getRequestAttributes()).getRequest();
            AuditContextBase.setIPInfo(request);

            authCtxUsage = authService.getWithContextFromAnyOrNullNoXSRF(request);
            authCtx = authCtxUsage == null ? null : authCtxUsage.getAuthCtx();
            if (authCtx != null) {
                AuditContextBase.setAuthContext(authCtx);
                displayedUserStr = authCtx.getIdentifier();
            }
        } catch (Exception e) {
            logger.info("Failed to trace call info: ", e);
        }
        // The user is set only when an auth context was resolved, so anonymous or failed lookups
        // leave no "user" MDC entry.
        if (displayedUserStr != null) {
            MDC.put("user", displayedUserStr);
        }

        MDC.put("apiCall", mapping);
        MDC.put("_apiCallStartTime", startTime);

        AllCallsLoggingContext aclc = buildAllCallsLoggingContext(joinpoint, signature);

        aclc.logStart(mapping, displayedUserStr, authCtx, request);
        Throwable thrown = null;

        try {
            // The handler's exception is kept in thrown and rethrown unchanged, so logDone and the
            // authentication-failure report can see it.
            return joinpoint.proceed();
        } catch (Throwable t) {
            thrown = t;
            throw t;
        } finally {
            long endTime = System.currentTimeMillis();
            long executeTime = endTime - startTime;

            // A failure to set the header is only logged, so the timer, logs, audit and cleanup
            // below still run.
            try {
                HttpServletResponse response = ((ServletRequestAttributes) RequestContextHolder.getRequestAttributes()).getResponse();
                if (response != null) {
                    response.setHeader("DKU-Call-BackendTime", Long.toString(executeTime));
                }
            } catch (Exception e) {
                logger.error("Backend time header could not be set", e);
            }

            timerCtx.stop();

            aclc.logDone(mapping, displayedUserStr, authCtx, executeTime, thrown, request);

            aclc.emitAudit(executeTime);

            reportPossibleAuthenticationFailure(thrown, null);

            // The auth usage is closed only after the logging and audit steps that still read
            // authCtx.
            if (authCtxUsage != null) {
                authCtxUsage.close();
            }
            DKULogger.endCurrentCall();
            // log4j MDC is per-thread, so clearing it keeps this call's keys off the next request
            // handled on the same thread.
            MDC.clear();
            AuditContextBase.reset();
        }
    }

    @Pointcut("@annotation(org.springframework.web.bind.annotation.RequestMapping)")
    public void traceRequestMapping() {}

    private static DKULogger logger = DKULogger.getLogger("dku.tracing");
}
