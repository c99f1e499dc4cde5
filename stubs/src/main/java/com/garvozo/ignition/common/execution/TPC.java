/* Stand-in for the Ignition platform's TPC (thread pool context): names threads and tags them with the system they work for. */
package com.garvozo.ignition.common.execution;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class TPC {

    private static final Map<Thread, String> SYSTEMS = new WeakHashMap<>();

    private TPC() {
    }

    /**
     * A factory of daemon threads named {@code <name>-<n>}, each tagged with {@code system}.
     */
    public static ThreadFactory newThreadFactory(String name, String system) {
        AtomicInteger count = new AtomicInteger(0);
        return runnable -> {
            Thread thread = new Thread(runnable, name + "-" + count.incrementAndGet());
            thread.setDaemon(true);
            setSystem(thread, system);
            return thread;
        };
    }

    /**
     * Tags {@code thread} with the system it works for.
     */
    public static void setSystem(Thread thread, String system) {
        synchronized (SYSTEMS) {
            SYSTEMS.put(thread, system);
        }
    }
}
