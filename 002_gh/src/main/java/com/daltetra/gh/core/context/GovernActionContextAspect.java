/*
 * Wraps every @RequestMapping method so that each API call runs inside a fresh
 * GovernActionContext. That context is tagged with the method's @GovernAction type and the calling
 * user. It also wraps @GHWriteTransaction methods to stamp that context with the start time of the
 * outermost write transaction. The request advice attaches the context. The write advice then
 * reads it back through GovernActionContext.getContext(), so it depends on a context being
 * reachable on the current thread. @Order(1) gives these advices higher precedence than the
 * lowest-precedence transaction log aspect, so they run outside it.
 */
package com.daltetra.gh.core.context;

import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.auth.AuthCtxUsage;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.gh.core.models.history.ActionType;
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

@Aspect
@Component
@Order(1)
public class GovernActionContextAspect {
    @Autowired
    private MetaAuthService authService;

    @Autowired
    private TransactionService transactionService;

    private static final DKULogger logger = DKULogger.getLogger("gh.internal.history.aspect");

    /**
     * Around advice used to trace request information.
     * @param pjp the join point
     * @param requestMapping the requestMapping annotation on the join point
     * @return response of the request
     */
    @Around(value = "execution(* *(..)) && @annotation(requestMapping)",
            argNames = "pjp,requestMapping")
    public Object onRequestMapping(
            ProceedingJoinPoint pjp,
            RequestMapping requestMapping
            ) throws Throwable {
        // Get the action annotation for that join point
        GovernAction governAction = ((MethodSignature)pjp.getSignature()).getMethod().getAnnotation(GovernAction.class);
        // Endpoints without @GovernAction, such as the actions list endpoint, are still wrapped,
        // but their context is tagged UNKNOWN.
        ActionType actionType = governAction != null ? governAction.value() : ActionType.UNKNOWN;

        // Get the current user
        AuthCtx authCtx = null;
        // The user lookup is best effort. Any exception is logged, leaves authCtx null, and the
        // call still proceeds. This includes the NullPointerException from the cast when no
        // servlet request is bound to the thread.
        try (Transaction t = transactionService.beginRead()) {
            HttpServletRequest request = ((ServletRequestAttributes)RequestContextHolder.getRequestAttributes()).getRequest();
            AuthCtxUsage authCtxUsage = authService.getWithContextFromAnyOrNullNoXSRF(request);
            authCtx = authCtxUsage == null ? null : authCtxUsage.getAuthCtx();
        } catch (Exception e) {
            logger.error("Failed to trace Govern action info: ", e);
        }

        // this is a new API call so we use a new context
        try (final GovernActionContext.ContextContainer context = GovernActionContext.attachNewContext(actionType, authCtx)) {
            // Try-with-resources closes the attached context once the handler returns or throws,
            // so a later call on the same thread never sees this call's context.
            return pjp.proceed();
        }
    }

    @Around(value = "execution(* *(..)) && @annotation(ghWriteTransaction)",
            argNames = "pjp,ghWriteTransaction")
    public Object onWriteTransaction(
            ProceedingJoinPoint pjp,
            GHWriteTransaction ghWriteTransaction
            ) throws Throwable {
        boolean newTransaction = false;

        // nested write transactions keep the start of the outermost one
        final GovernActionContext.ContextContainer context = GovernActionContext.getContext();
        if (context.transactionStart == null) {
            newTransaction = true;
            context.transactionStart = OffsetDateTime.now();
        }

        try {
            return pjp.proceed();
        } finally {
            // Only the advice that set the start clears it, so a nested write method leaves the
            // outer timestamp in place. Because the clear sits in a finally block, it also runs
            // when the method throws, and the next outermost write in this context gets a fresh
            // time.
            if (newTransaction) {
                context.transactionStart = null;
            }
        }
    }
}
