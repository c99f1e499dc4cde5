package com.garvozo.xopc.driver.api;

import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.xopc.driver.api.requests.FailureType;
import com.garvozo.xopc.driver.api.requests.ReceiveAction;
import com.garvozo.xopc.driver.api.requests.Request;
import com.garvozo.xopc.driver.api.requests.RequestPriority;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

/**
 * The request cycle drivers send their requests through: answers, timeouts, retries, priorities and shutdown.
 */
class BasicRequestCycleTest {

    private final ScheduledExecutorService executor = Executors.newScheduledThreadPool(2);
    private final BasicRequestCycle<String> cycle =
        new BasicRequestCycle<>("Device", LoggerEx.newBuilder().build("BasicRequestCycleTest"), executor, null);

    /** What the requests saw, in order: "<key> send", "<key> receive <message>", "<key> fail <type> <state>". */
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();

    @AfterEach
    void tearDown() {
        executor.shutdownNow();
    }

    private String next() throws InterruptedException {
        return events.poll(2, TimeUnit.SECONDS);
    }

    private String nextWithin(long millis) throws InterruptedException {
        return events.poll(millis, TimeUnit.MILLISECONDS);
    }

    @Test
    void answerCompletesTheRequestOrPostsItAgain() throws Exception {
        TestRequest request = new TestRequest("a", 0, false, RequestPriority.LOW);
        request.postAgainOnce = true;
        cycle.startup();
        cycle.postRequest(request, 0);

        assertEquals("a send", next());
        cycle.messageArrived("part1", "a");
        assertEquals("a receive part1", next());
        assertEquals("a send", next());
        cycle.messageArrived("part2", "a");
        assertEquals("a receive part2", next());

        cycle.messageArrived("unasked", "a");
        assertNull(nextWithin(100));
        assertEquals(1, cycle.getAggregateTimer().getCount());
    }

    @Test
    void unansweredRequestFailsWithTimeoutAndFreesTheCycle() throws Exception {
        cycle.postRequest(new TestRequest("a", 50, false, RequestPriority.LOW), 0);
        cycle.postRequest(new TestRequest("b", 0, false, RequestPriority.LOW), 0);
        cycle.startup();

        assertEquals("a send", next());
        assertEquals("a fail TIMEOUT Connected", next());
        assertEquals("b send", next());

        cycle.messageArrived("late", "a");
        assertNull(nextWithin(100));
    }

    @Test
    void retryAllowedRequestIsSentAgainAfterTimeout() throws Exception {
        cycle.startup();
        cycle.postRequest(new TestRequest("a", 250, true, RequestPriority.LOW), 0);

        assertEquals("a send", next());
        assertEquals("a fail TIMEOUT Connected", next());
        assertEquals("a send", next());
        cycle.messageArrived("ok", "a");
        assertEquals("a receive ok", next());
        assertNull(nextWithin(350));
    }

    @Test
    void higherPriorityIsSentFirst() throws Exception {
        cycle.postRequest(new TestRequest("low", 0, false, RequestPriority.LOW), 0);
        cycle.postRequest(new TestRequest("high", 0, false, RequestPriority.HIGH), 0);
        cycle.startup();

        assertEquals("high send", next());
        cycle.messageArrived("ok", "high");
        assertEquals("high receive ok", next());
        assertEquals("low send", next());
    }

    @Test
    void shutdownFailsOutstandingAndLaterRequestsAsDisconnected() throws Exception {
        cycle.startup();
        cycle.postRequest(new TestRequest("a", 0, false, RequestPriority.LOW), 0);
        assertEquals("a send", next());

        cycle.shutdown(true);
        assertEquals("a fail DISCONNECTED Terminated", next());

        cycle.postRequest(new TestRequest("b", 0, false, RequestPriority.LOW), 0);
        assertEquals("b fail DISCONNECTED Disconnected", next());
    }

    private class TestRequest implements Request<String> {

        private final String key;
        private final int timeout;
        private final boolean retry;
        private final RequestPriority priority;
        private boolean postAgainOnce;

        TestRequest(String key, int timeout, boolean retry, RequestPriority priority) {
            this.key = key;
            this.timeout = timeout;
            this.retry = retry;
            this.priority = priority;
        }

        @Override
        public boolean sendMessage() {
            events.add(key + " send");
            return true;
        }

        @Override
        public Object getKey() {
            return key;
        }

        @Override
        public ReceiveAction receiveMessage(String message, Object key) {
            events.add(this.key + " receive " + message);
            if (postAgainOnce) {
                postAgainOnce = false;
                return ReceiveAction.PostAgain;
            }
            return ReceiveAction.Done;
        }

        @Override
        public void fail(FailureType type, DriverState state, Exception ex) {
            events.add(key + " fail " + type + " " + state);
        }

        @Override
        public int getTimeout() {
            return timeout;
        }

        @Override
        public boolean isRetryAllowed() {
            return retry;
        }

        @Override
        public RequestPriority getPriority() {
            return priority;
        }
    }
}
