package com.daltetra.gh.core.services.utils;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.transaction.annotation.Isolation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Runs the method in a read-only database transaction (REPEATABLE_READ, like
 * {@link TransactionHandler#openNewReadTransaction()}), joining the caller's transaction if one is
 * open.
 */
@Target({ElementType.METHOD, ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Inherited
@Documented
@Transactional(readOnly = true, isolation = Isolation.REPEATABLE_READ)
public @interface GHReadonlyTransaction {
}
