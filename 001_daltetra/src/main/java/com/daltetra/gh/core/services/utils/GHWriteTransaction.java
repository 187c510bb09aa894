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
 * Runs the method in a read-write database transaction (READ_COMMITTED, like
 * {@link TransactionHandler#openNewWriteTransaction()}), joining the caller's transaction if one is
 * open. Any exception rolls it back.
 */
@Target({ElementType.METHOD, ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Inherited
@Documented
@Transactional(isolation = Isolation.READ_COMMITTED, rollbackFor = Exception.class)
public @interface GHWriteTransaction {
}
