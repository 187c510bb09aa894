/*
 * Keeps a GovernActionContext attached to the thread while controller and transactional methods
 * run. A request-mapped method gets a fresh context holding its GovernAction type, or UNKNOWN, and
 * the caller's auth context read from the current HTTP request. Write-transaction methods then use
 * that thread's context: GHWriteTransaction stamps a transaction start on it, while
 * GHNewWriteTransaction swaps in a fresh context and restores the old one afterwards. Both
 * transaction advices throw IllegalStateException when no context is attached, so they need an
 * enclosing context.
 */
package com.daltetra.gh.core.context;

import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.auth.AuthCtxUsage;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.gh.core.models.history.ActionType;
import com.daltetra.gh.core.services.utils.GHNewWriteTransaction;
import com.daltetra.gh.core.services.utils.GHWriteTransaction;
import com.daltetra.gh.security.auth.MetaAuthService;

import jakarta.servlet.http.HttpServletRequest;

import java.time.OffsetDateTime;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.reflect.MethodSignature;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * Sets a new {@link GovernActionContext} upon entering a request-mapped method, using the action type given by
 * {@code @}{@link GovernAction} on that method, if any.
 * <p>
 * Methods annotated with {@link GHWriteTransaction} record the transaction start in the current context, and methods
 * annotated with {@link GHNewWriteTransaction} run within a fresh context, after which the previous one is restored.
 * </p>
 */
@Aspect
@Component
@Order(1)
public class GovernActionContextAspect {
    @Autowired
    private MetaAuthService authService;
    @Autowired
    private TransactionService transactionService;
    private static final DKULogger logger = DKULogger.getLogger("gh.internal.history.aspect");

    @Around(value = "execution(* *(..)) && @annotation(requestMapping)", argNames = "pjp,requestMapping")
    public Object onRequestMapping(ProceedingJoinPoint pjp, RequestMapping requestMapping) throws Throwable {
        // The annotation is read from the signature's method; a request mapping without
        // GovernAction is recorded as UNKNOWN.
        GovernAction governAction = ((MethodSignature) pjp.getSignature()).getMethod().getAnnotation(GovernAction.class);
        ActionType actionType;
        if (governAction != null) {
            actionType = governAction.value();
        } else {
            actionType = ActionType.UNKNOWN;
        }

        AuthCtx authCtx = null;
        // The auth lookup runs inside a read transaction. Any exception, including a missing
        // request bound to the thread, is only logged, and the action proceeds with a null auth
        // context.
        try (Transaction t = transactionService.beginRead()) {
            HttpServletRequest request = ((ServletRequestAttributes) RequestContextHolder.getRequestAttributes()).getRequest();
            AuthCtxUsage authCtxUsage = authService.getWithContextFromAnyOrNullNoXSRF(request);
            authCtx = authCtxUsage == null ? null : authCtxUsage.getAuthCtx();
        } catch (Exception e) {
            logger.error("Failed to trace Govern action info: ", e);
        }
        // Closing the container after proceed drops its nesting level from 1 to 0, so
        // cleanupContext removes it from the thread even when the method throws.
        try (GovernActionContext.ContextContainer context = GovernActionContext.attachNewContext(actionType, authCtx)) {
            return pjp.proceed();
        }
    }

    @Around(value = "execution(* *(..)) && @annotation(ghWriteTransaction)", argNames = "pjp,ghWriteTransaction")
    public Object onWriteTransaction(ProceedingJoinPoint pjp, GHWriteTransaction ghWriteTransaction) throws Throwable {
        boolean newTransaction = false;

        // Only the outermost write transaction sets the start time. Nested calls keep the outer
        // value, and the flag lets just that outer call clear it on exit.
        GovernActionContext.ContextContainer context = GovernActionContext.getContext();
        if(context.transactionStart == null) {
            newTransaction  = true;
            context.transactionStart = OffsetDateTime.now();
        }

        try {
            return pjp.proceed();
        } finally {
            if (newTransaction) {
                context.transactionStart = null;
            }
        }
    }

    @Around(value = "execution(* *(..)) && @annotation(ghNewWriteTransaction)", argNames = "pjp,ghNewWriteTransaction")
    public Object onNewWriteTransaction(ProceedingJoinPoint pjp, GHNewWriteTransaction ghNewWriteTransaction) throws Throwable {
        // The previous context is detached first because attachNewContext refuses to attach while
        // one exists.
        GovernActionContext.ContextContainer previousContextContainer = GovernActionContext.removeContext();
        try (GovernActionContext.ContextContainer newContext = GovernActionContext.attachNewContext(previousContextContainer.actionType, previousContextContainer.authCtx)) {
            newContext.transactionStart = OffsetDateTime.now();
            return pjp.proceed();
        } finally {
            // The try-with-resources close has already removed the new context before this finally
            // runs, so reattaching the previous one passes the already-exists check.
            GovernActionContext.attachContext(previousContextContainer);
        }
    }
}
