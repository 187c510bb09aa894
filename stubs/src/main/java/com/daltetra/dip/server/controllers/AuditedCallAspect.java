// Stand-in for the platform's aspect that records @AuditedCall controller calls in the audit trail.
package com.daltetra.dip.server.controllers;

import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.utils.DKULogger;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.reflect.MethodSignature;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.annotation.Order;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * Around each method annotated with @AuditedCall, emits one audit event named by its "msgType":
 * a generic event when the call succeeds, a failure event when it throws. "${x}" values are the
 * values of the parameter named x. If the aspect is registered twice, the call is audited once.
 */
@Aspect
@Order(2)
public class AuditedCallAspect {
    private static final ThreadLocal<Method> auditing = new ThreadLocal<>();

    @Autowired
    private AuditTrailService auditTrailService;

    @Around("@annotation(com.daltetra.dip.server.controllers.AuditedCall)")
    public Object audit(ProceedingJoinPoint joinpoint) throws Throwable {
        MethodSignature signature = (MethodSignature) joinpoint.getSignature();
        Method method = signature.getMethod();
        if (method.equals(auditing.get())) {
            return joinpoint.proceed();
        }
        AuditedCall ac = method.getAnnotation(AuditedCall.class);
        Map<String, Object> params = resolveParams(ac.value(), parameterNames(method, signature), joinpoint.getArgs());
        Object type = params.remove("msgType");
        String msgType = type == null ? null : type.toString();
        if (msgType == null) {
            msgType = method.getDeclaringClass().getSimpleName() + "." + method.getName();
        }
        Method previous = auditing.get();
        auditing.set(method);
        long start = System.currentTimeMillis();
        try {
            Object ret = joinpoint.proceed();
            emit(msgType, params, null, System.currentTimeMillis() - start);
            return ret;
        } catch (Throwable t) {
            emit(msgType, params, t, System.currentTimeMillis() - start);
            throw t;
        } finally {
            auditing.set(previous);
        }
    }

    private void emit(String msgType, Map<String, Object> params, Throwable failure, long callTime) {
        if (auditTrailService == null) {
            logger.warn("No audit trail service, not auditing " + msgType);
            return;
        }
        try {
            AuditTrailService.EmittableAuditObj evt = failure == null ? auditTrailService.generic(msgType)
                    : auditTrailService.failure(msgType, failure);
            for (Map.Entry<String, Object> e : params.entrySet()) {
                evt.with(e.getKey(), e.getValue());
            }
            evt.with("callTime", callTime);
            evt.emit();
        } catch (Exception e) {
            logger.error("Failed to emit audit event " + msgType, e);
        }
    }

    private static String[] parameterNames(Method method, MethodSignature signature) {
        String[] names = signature.getParameterNames();
        Annotation[][] annotations = method.getParameterAnnotations();
        String[] ret = new String[method.getParameterCount()];
        for (int i = 0; i < ret.length; i++) {
            ret[i] = names != null && i < names.length ? names[i] : null;
            for (Annotation a : annotations[i]) {
                if (a instanceof RequestParam rp && ret[i] == null) {
                    ret[i] = !rp.value().isEmpty() ? rp.value() : rp.name();
                } else if (a instanceof PathVariable pv && ret[i] == null) {
                    ret[i] = !pv.value().isEmpty() ? pv.value() : pv.name();
                }
            }
        }
        return ret;
    }

    /** The audit fields: values written "${x}" are replaced by the argument named x (null if none) */
    static Map<String, Object> resolveParams(String[] kv, String[] paramNames, Object[] args) {
        Map<String, Object> ret = new LinkedHashMap<>();
        for (int i = 0; i + 1 < kv.length; i += 2) {
            Object value = kv[i + 1];
            if (kv[i + 1].startsWith("${") && kv[i + 1].endsWith("}")) {
                String name = kv[i + 1].substring(2, kv[i + 1].length() - 1);
                value = null;
                for (int j = 0; j < paramNames.length && j < args.length; j++) {
                    if (name.equals(paramNames[j])) {
                        value = args[j] instanceof Enum<?> e ? e.name() : args[j];
                        break;
                    }
                }
            }
            ret.put(kv[i], value);
        }
        return ret;
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.audit.calls");
}
