/* Stand-in for the Ignition platform's LoggerEx: an slf4j logger with String.format variants, MDC context and sub-loggers. */
package com.garvozo.ignition.common.util;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Level;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

public class LoggerEx {

    private final Logger logger;
    private final Object[] mdcContext;
    private volatile Object identObject;

    public LoggerEx(org.apache.log4j.Logger logger) {
        this(LoggerFactory.getLogger(logger.getName()), new Object[0]);
    }

    private LoggerEx(Logger logger, Object[] mdcContext) {
        this.logger = logger;
        this.mdcContext = mdcContext;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public String getName() {
        return logger.getName();
    }

    /**
     * A logger named {@code <this name>.<simple name of clazz>} with the same MDC context and ident object.
     */
    public LoggerEx createSubLogger(Class<?> clazz) {
        return createSubLogger(clazz.getSimpleName());
    }

    /**
     * A logger named {@code <this name>.<name>} with the same MDC context and ident object.
     */
    public LoggerEx createSubLogger(String name) {
        LoggerEx sub = new LoggerEx(LoggerFactory.getLogger(getName() + "." + name), mdcContext);
        sub.identObject = identObject;
        return sub;
    }

    /**
     * An object whose fields (or, if it has its own, its toString()) are put in front of every message.
     */
    public void setIdentObject(Object identObject) {
        this.identObject = identObject;
    }

    public boolean isTraceEnabled() {
        return logger.isTraceEnabled();
    }

    public boolean isDebugEnabled() {
        return logger.isDebugEnabled();
    }

    public void trace(String message) {
        log(Level.TRACE, message, null);
    }

    public void debug(String message) {
        log(Level.DEBUG, message, null);
    }

    public void debug(String message, Throwable t) {
        log(Level.DEBUG, message, t);
    }

    public void info(String message) {
        log(Level.INFO, message, null);
    }

    public void warn(String message) {
        log(Level.WARN, message, null);
    }

    public void warn(String message, Throwable t) {
        log(Level.WARN, message, t);
    }

    public void error(String message) {
        log(Level.ERROR, message, null);
    }

    public void error(String message, Throwable t) {
        log(Level.ERROR, message, t);
    }

    /**
     * Logs the supplied message at trace level; the supplier is only called when trace is enabled.
     */
    public void tracex(java.util.function.Supplier<String> message) {
        if (logger.isTraceEnabled()) {
            log(Level.TRACE, message.get(), null);
        }
    }

    public void tracef(String format, Object... args) {
        logf(Level.TRACE, format, args);
    }

    public void debugf(String format, Object... args) {
        logf(Level.DEBUG, format, args);
    }

    public void infof(String format, Object... args) {
        logf(Level.INFO, format, args);
    }

    public void warnf(String format, Object... args) {
        logf(Level.WARN, format, args);
    }

    public void errorf(String format, Object... args) {
        logf(Level.ERROR, format, args);
    }

    /**
     * Formats with {@link String#format}; a Throwable as last argument is also logged as the cause.
     */
    private void logf(Level level, String format, Object... args) {
        if (!isEnabled(level)) {
            return;
        }
        Throwable t = args != null && args.length > 0 && args[args.length - 1] instanceof Throwable last ? last : null;
        String message;
        try {
            message = String.format(format, args);
        } catch (RuntimeException e) {
            message = format + " " + Arrays.toString(args);
        }
        log(level, message, t);
    }

    boolean isEnabled(Level level) {
        return switch (level.toInt()) {
            case Level.TRACE_INT -> logger.isTraceEnabled();
            case Level.DEBUG_INT -> logger.isDebugEnabled();
            case Level.INFO_INT -> logger.isInfoEnabled();
            case Level.WARN_INT -> logger.isWarnEnabled();
            case Level.OFF_INT -> false;
            default -> level.toInt() > Level.WARN_INT ? logger.isErrorEnabled() : logger.isTraceEnabled();
        };
    }

    void log(Level level, String message, Throwable t) {
        if (!isEnabled(level)) {
            return;
        }
        String text = identPrefix() + message;

        Map<String, String> previous = pushMdc();
        try {
            int lvl = level.toInt();
            if (lvl >= Level.ERROR_INT) {
                logger.error(text, t);
            } else if (lvl >= Level.WARN_INT) {
                logger.warn(text, t);
            } else if (lvl >= Level.INFO_INT) {
                logger.info(text, t);
            } else if (lvl >= Level.DEBUG_INT) {
                logger.debug(text, t);
            } else {
                logger.trace(text, t);
            }
        } finally {
            popMdc(previous);
        }
    }

    private Map<String, String> pushMdc() {
        if (mdcContext.length == 0) {
            return null;
        }
        Map<String, String> previous = new HashMap<>();
        for (int i = 0; i + 1 < mdcContext.length; i += 2) {
            String key = String.valueOf(mdcContext[i]);
            previous.put(key, MDC.get(key));
            MDC.put(key, String.valueOf(mdcContext[i + 1]));
        }
        return previous;
    }

    private static void popMdc(Map<String, String> previous) {
        if (previous == null) {
            return;
        }
        previous.forEach((key, value) -> {
            if (value == null) {
                MDC.remove(key);
            } else {
                MDC.put(key, value);
            }
        });
    }

    private String identPrefix() {
        Object ident = identObject;
        if (ident == null) {
            return "";
        }
        try {
            if (ident.getClass().getMethod("toString").getDeclaringClass() != Object.class) {
                return "[" + ident + "] ";
            }
        } catch (NoSuchMethodException ignored) {
            // every class has toString()
        }
        List<String> parts = new ArrayList<>();
        for (Field field : ident.getClass().getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers()) || field.isSynthetic()) {
                continue;
            }
            try {
                field.setAccessible(true);
                parts.add(field.getName() + "=" + field.get(ident));
            } catch (ReflectiveOperationException | RuntimeException ignored) {
                // leave out fields that can't be read
            }
        }
        return parts.isEmpty() ? "" : "[" + String.join(", ", parts) + "] ";
    }

    public static class Builder {

        private final List<Object> mdcContext = new ArrayList<>();

        /**
         * Key/value pairs put in the MDC while each message of the built logger is logged.
         */
        public Builder mdcContext(Object... keysAndValues) {
            mdcContext.addAll(Arrays.asList(keysAndValues));
            return this;
        }

        public LoggerEx build(String name) {
            return new LoggerEx(LoggerFactory.getLogger(name), mdcContext.toArray());
        }

        public LoggerEx build(Class<?> clazz) {
            return build(clazz.getName());
        }
    }
}
