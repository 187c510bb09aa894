package com.daltetra.gh.core.utils;

import java.io.IOException;

/**
 * Utility class for classic Java lambda functions.
 */
public class FunctionUtils {
    
    /**
     * A no-operation consumer
     *
     */
    public static <T> void noopConsumer(T obj) {
        // no-op ¯\_(ツ)_/¯
    }

    /**
     * Similar to {@link java.util.function.Supplier} but which may throw an IOException.
     */
    @FunctionalInterface
    public interface SupplierWithIoException<T> {
        /**
         * Lets lambdas that do I/O be passed without wrapping the checked IOException.
         */
        T get() throws IOException;
    }

    /**
     * Similar to {@link Runnable} but which may throw an IOException.
     */
    @FunctionalInterface
    public interface RunnableWithIoException {
        void run() throws IOException;
    }

    /**
     * Similar to {@link java.util.function.Consumer} but which can throw an Exception.
     * 
     *
     */
    @FunctionalInterface
    public interface ConsumerCanThrowsException<T, E extends Exception> {
        /**
         * The thrown exception type is a type parameter, so callers keep a precise checked
         * exception.
         */
        void accept(T t) throws E;    
    }

    /**
     * Similar to {@link java.util.function.Function} but which can throw an Exception.
     * 
     *
     */
    @FunctionalInterface
    public interface FunctionCanThrowsException<T, R, E extends Exception> {
        /**
         * Same as the consumer above, but returns a result.
         */
        R apply(T t) throws E;
    }
}
