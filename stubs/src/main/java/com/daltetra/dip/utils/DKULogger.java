// Stand-in for the platform's logger: a thin wrapper over a log4j (reload4j) Logger with printf-style variants.
package com.daltetra.dip.utils;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.MDC;

import java.util.UUID;
import java.util.function.Supplier;

public class DKULogger {
    private final Logger logger;

    private DKULogger(Logger logger) {
        this.logger = logger;
    }

    public static DKULogger getLogger(String name) {
        return new DKULogger(Logger.getLogger(name));
    }

    public static DKULogger getLogger(Class<?> clazz) {
        return new DKULogger(Logger.getLogger(clazz));
    }

    public Logger getLog4jLogger() {
        return logger;
    }

    /** Marks the start of an API call on this thread: its log lines carry a call id (MDC "callId"). */
    public static void startCurrentCall() {
        MDC.put("callId", UUID.randomUUID().toString().substring(0, 8));
    }

    public static void endCurrentCall() {
        MDC.remove("callId");
    }

    public boolean isTraceEnabled() {
        return logger.isTraceEnabled();
    }

    public boolean isDebugEnabled() {
        return logger.isDebugEnabled();
    }

    public boolean isInfoEnabled() {
        return logger.isInfoEnabled();
    }

    private void logV(Level level, Throwable t, String format, Object... args) {
        if (logger.isEnabledFor(level)) {
            logger.log(level, args == null || args.length == 0 ? format : String.format(format, args), t);
        }
    }

    public void trace(Object msg) { logger.trace(msg); }
    public void trace(Object msg, Throwable t) { logger.trace(msg, t); }
    public void trace(Supplier<String> msg) { if (logger.isTraceEnabled()) logger.trace(msg.get()); }
    public void traceV(String format, Object... args) { logV(Level.TRACE, null, format, args); }
    public void traceV(Throwable t, String format, Object... args) { logV(Level.TRACE, t, format, args); }

    public void debug(Object msg) { logger.debug(msg); }
    public void debug(Object msg, Throwable t) { logger.debug(msg, t); }
    public void debug(Supplier<String> msg) { if (logger.isDebugEnabled()) logger.debug(msg.get()); }
    public void debugV(String format, Object... args) { logV(Level.DEBUG, null, format, args); }
    public void debugV(Throwable t, String format, Object... args) { logV(Level.DEBUG, t, format, args); }

    public void info(Object msg) { logger.info(msg); }
    public void info(Object msg, Throwable t) { logger.info(msg, t); }
    public void infoV(String format, Object... args) { logV(Level.INFO, null, format, args); }
    public void infoV(Throwable t, String format, Object... args) { logV(Level.INFO, t, format, args); }

    public void warn(Object msg) { logger.warn(msg); }
    public void warn(Object msg, Throwable t) { logger.warn(msg, t); }
    public void warnV(String format, Object... args) { logV(Level.WARN, null, format, args); }
    public void warnV(Throwable t, String format, Object... args) { logV(Level.WARN, t, format, args); }

    public void error(Object msg) { logger.error(msg); }
    public void error(Object msg, Throwable t) { logger.error(msg, t); }
    public void errorV(String format, Object... args) { logV(Level.ERROR, null, format, args); }
    public void errorV(Throwable t, String format, Object... args) { logV(Level.ERROR, t, format, args); }
}
