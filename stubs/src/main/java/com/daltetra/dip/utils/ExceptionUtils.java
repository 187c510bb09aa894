// Stand-in for the platform's exception helpers: message chains, cause lookup, throwing functional interfaces.
package com.daltetra.dip.utils;

import java.util.IdentityHashMap;
import java.util.Map;

public class ExceptionUtils {
    @FunctionalInterface
    public interface ThrowingSupplier<T, E extends Exception> {
        T get() throws E;
    }

    @FunctionalInterface
    public interface ThrowingConsumer<T, E extends Exception> {
        void accept(T t) throws E;
    }

    @FunctionalInterface
    public interface ThrowingRunnable<E extends Exception> {
        void run() throws E;
    }

    @FunctionalInterface
    public interface ThrowingFunction<T, R, E extends Exception> {
        R apply(T t) throws E;
    }

    /** "message, caused by: Class: message, caused by: ..." over the whole cause chain. */
    public static String getMessageWithCauses(Throwable t) {
        StringBuilder sb = new StringBuilder();
        Map<Throwable, Boolean> seen = new IdentityHashMap<>();
        Throwable cur = t;
        boolean first = true;
        while (cur != null && seen.put(cur, true) == null) {
            if (!first) sb.append(", caused by: ").append(cur.getClass().getSimpleName()).append(": ");
            sb.append(cur.getMessage());
            first = false;
            cur = cur.getCause();
        }
        return sb.toString();
    }

    public static boolean hasCauseOfClass(Throwable t, Class<? extends Throwable> clazz) {
        return getCauseOfClass(t, clazz) != null;
    }

    /** The first throwable of the chain (t included) that is an instance of clazz, or null. */
    public static <T extends Throwable> T getCauseOfClass(Throwable t, Class<T> clazz) {
        Map<Throwable, Boolean> seen = new IdentityHashMap<>();
        for (Throwable cur = t; cur != null && seen.put(cur, true) == null; cur = cur.getCause()) {
            if (clazz.isInstance(cur)) return clazz.cast(cur);
        }
        return null;
    }

    public static Throwable getRootCause(Throwable t) {
        Map<Throwable, Boolean> seen = new IdentityHashMap<>();
        Throwable cur = t;
        while (cur.getCause() != null && seen.put(cur, true) == null) cur = cur.getCause();
        return cur;
    }
}
