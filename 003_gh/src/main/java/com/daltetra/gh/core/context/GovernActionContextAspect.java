/*
 * Spring aspect with two jobs. Around every RequestMapping handler, it attaches a
 * GovernActionContext and clears it afterwards. Around GHWriteTransaction methods, it records when
 * the write transaction started. For a request, the action type comes from the handler's
 * GovernAction annotation, or is UNKNOWN without one. The caller's AuthCtx is looked up in a short
 * read transaction before the handler runs. Order(1) gives this aspect a low order value, so it
 * runs ahead of advice with higher values.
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

@Aspect()
@Component()
@Order(value = 1)
public class GovernActionContextAspect {

	@Autowired
	private MetaAuthService authService;

	@Autowired
	private TransactionService transactionService;

	private static final DKULogger logger = DKULogger.getLogger("gh.internal.history.aspect");

	@Around(
		value = "execution(* *(..)) && @annotation(requestMapping)",
		argNames = "pjp,requestMapping"
	)
	public Object onRequestMapping(ProceedingJoinPoint pjp, RequestMapping requestMapping) throws Throwable {
		try {
			GovernAction govAction = ((MethodSignature) pjp.getSignature()).getMethod().getAnnotation(GovernAction.class);
			ActionType actionType = govAction != null ? govAction.value() : ActionType.UNKNOWN;
			AuthCtx authCtx = null;
			try (Transaction t = transactionService.beginRead()) {
				HttpServletRequest request = ((ServletRequestAttributes) RequestContextHolder.getRequestAttributes()).getRequest();
				AuthCtxUsage authCtxUsage = authService.getWithContextFromAnyOrNullNoXSRF(request);
				authCtx = authCtxUsage == null ? null : authCtxUsage.getAuthCtx();
			} catch (Exception e) {
				// A failed lookup only logs and leaves authCtx null, and the handler still runs.
				// This includes the NullPointerException raised when no servlet request is bound.
				logger.info("Failed to trace Govern action info: ", e);
			}
			GovernActionContext.attachNewContext(actionType, authCtx);

			return pjp.proceed();
		} finally {
			// always clear context
			GovernActionContext.clearContext();
		}
	}

	@Around(
		value = "execution(* *(..)) && @annotation(ghWriteTransaction)",
		argNames = "pjp,ghWriteTransaction"
	)
	public Object onWriteTransaction(ProceedingJoinPoint pjp, GHWriteTransaction ghWriteTransaction) throws Throwable {
		// Only the call that found no start time sets it and later clears it, so nested annotated
		// calls keep the outermost timestamp. For example: the outer call sets T0, the inner call
		// sees T0 and leaves it, and the outer call resets it to null on exit.
		boolean newTransaction = false;
		try {
			if(GovernActionContext.getContext().transactionStart == null) {
				newTransaction = true;
				GovernActionContext.setTransactionStart(OffsetDateTime.now());
			}

			return pjp.proceed();
		} finally {
			if(newTransaction) {
				GovernActionContext.setTransactionStart(null);
			}
		}
	}

}
