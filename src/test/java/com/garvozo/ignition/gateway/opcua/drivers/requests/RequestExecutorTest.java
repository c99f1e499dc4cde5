package com.garvozo.ignition.gateway.opcua.drivers.requests;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RequestExecutorTest {

    /**
     * A request that records its name and holds its permit until released.
     */
    private static final class Held implements AsyncRequest {
        final String name;
        final Priority priority;
        final List<String> log;
        volatile AsyncExecutionContext context;
        final CountDownLatch started = new CountDownLatch(1);

        Held(String name, Priority priority, List<String> log) {
            this.name = name;
            this.priority = priority;
            this.log = log;
        }

        @Override
        public void execute(AsyncExecutionContext context) {
            this.context = context;
            log.add(name);
            started.countDown();
        }

        @Override
        public Priority getPriority() {
            return priority;
        }
    }

    @Test
    void onePermitIsHeldUntilTheContextClosesAndElevatedRequestsGoFirst() throws Exception {
        List<String> log = new CopyOnWriteArrayList<>();
        RequestExecutor executor = RequestExecutor.create(1, 10);
        executor.startupBlocking();

        Held first = new Held("first", Request.Priority.REGULAR, log);
        Held regular = new Held("regular", Request.Priority.REGULAR, log);
        Held elevated = new Held("elevated", Request.Priority.ELEVATED, log);

        executor.offer(first);
        assertTrue(first.started.await(5, TimeUnit.SECONDS));
        executor.offer(regular);
        executor.offer(elevated);
        Thread.sleep(100);
        assertEquals(List.of("first"), log);

        first.context.close();
        assertTrue(elevated.started.await(5, TimeUnit.SECONDS));
        elevated.context.close();
        assertTrue(regular.started.await(5, TimeUnit.SECONDS));
        assertEquals(List.of("first", "elevated", "regular"), log);

        executor.shutdownBlocking();
    }

}
