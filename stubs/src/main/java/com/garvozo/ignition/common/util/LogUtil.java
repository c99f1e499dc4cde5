/* Stand-in for the Ignition platform's LogUtil: only the members this project calls. */
package com.garvozo.ignition.common.util;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Level;

public class LogUtil {

    private static final long ONE_MINUTE_NANOS = TimeUnit.MINUTES.toNanos(1);
    private static final int MAX_REMEMBERED = 1000;

    private static final Map<String, Long> LAST_LOGGED = new LinkedHashMap<>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Long> eldest) {
            return size() > MAX_REMEMBERED;
        }
    };

    private LogUtil() {
    }

    /**
     * Logs {@code message} at {@code level} at most once a minute per logger and message; repeats are dropped.
     */
    public static void logOncePerMinute(LoggerEx log, Level level, String message) {
        if (firstThisMinute(log, message)) {
            log.log(level, message, null);
        }
    }

    /**
     * Logs {@code message} at {@code level} at most once a minute per logger and message; repeats within the minute
     * are logged at {@code repeatLevel}.
     */
    public static void logOncePerMinute(LoggerEx log, Level level, Level repeatLevel, String message) {
        log.log(firstThisMinute(log, message) ? level : repeatLevel, message, null);
    }

    private static boolean firstThisMinute(LoggerEx log, String message) {
        String key = log.getName() + "|" + message;
        long now = System.nanoTime();
        synchronized (LAST_LOGGED) {
            Long last = LAST_LOGGED.get(key);
            if (last == null || now - last >= ONE_MINUTE_NANOS) {
                LAST_LOGGED.put(key, now);
                return true;
            }
            return false;
        }
    }
}
