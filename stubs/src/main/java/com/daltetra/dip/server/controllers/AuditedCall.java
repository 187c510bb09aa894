// Stand-in for the platform's audited-call annotation: key/value pairs ("${param}" = method parameter) for the audit trail.
package com.daltetra.dip.server.controllers;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a controller method whose calls are recorded in the audit trail by AuditedCallAspect.
 * value holds alternating keys and values; the first pair is normally "msgType", "name". A value
 * written "${x}" is replaced by the method parameter named x.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
public @interface AuditedCall {
    String[] value();
}
