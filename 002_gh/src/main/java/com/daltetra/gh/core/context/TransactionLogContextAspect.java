/*
 * Opens a transaction log record, flagged read-only or write, around each method marked
 * @GHReadonlyTransaction or @GHWriteTransaction, and closes it when the method returns or throws.
 * Because these advices have the lowest precedence, they run inside GovernActionContextAspect's
 * advices, closest to the annotated method.
 */
package com.daltetra.gh.core.context;

import com.daltetra.gh.core.services.utils.GHReadonlyTransaction;
import com.daltetra.gh.core.services.utils.GHWriteTransaction;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

@Aspect
@Component
@Order(Ordered.LOWEST_PRECEDENCE)
public class TransactionLogContextAspect {
    @Around(value = "execution(* *(..)) && @annotation(ghReadonlyTransaction)", argNames = "pjp,ghReadonlyTransaction")
    public Object onReadOnlyTransaction(ProceedingJoinPoint pjp, GHReadonlyTransaction ghReadonlyTransaction) throws Throwable {
        // Suppose a read-only method calls a write method. The inner call gets a no-op nested
        // record, so the single logged transaction stays labelled read-only.
        try (TransactionLogContext.TransactionLogContextContainer transactionLogContextContainer = TransactionLogContext.newTransactionOrKeepExisting(true)) {
            return pjp.proceed();
        }
    }

    @Around(value = "execution(* *(..)) && @annotation(ghWriteTransaction)", argNames = "pjp,ghWriteTransaction")
    public Object onWriteTransaction(ProceedingJoinPoint pjp, GHWriteTransaction ghWriteTransaction) throws Throwable {
        try (TransactionLogContext.TransactionLogContextContainer transactionLogContextContainer = TransactionLogContext.newTransactionOrKeepExisting(false)) {
            return pjp.proceed();
        }
    }

}
