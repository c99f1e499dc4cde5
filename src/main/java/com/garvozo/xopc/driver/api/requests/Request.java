package com.garvozo.xopc.driver.api.requests;

import com.garvozo.xopc.driver.api.DriverState;

/**
 * A request the request cycle sends to the device and matches with the messages that come back.
 *
 * @param <M> the type of message the driver receives.
 */
public interface Request<M> {

    /**
     * Send the request's message to the device.
     *
     * @return {@code true} if the message was sent and an answer is expected.
     */
    boolean sendMessage();

    /**
     * Called after {@link #sendMessage()}; the answer to the message arrives with this key.
     * <p>
     * It must properly implement equals and hashCode.
     *
     * @return the key that identifies the answer to this request.
     */
    Object getKey();

    /**
     * Handle an answer to this request.
     *
     * @param message the message received.
     * @param key     the key the message arrived with.
     * @return {@link ReceiveAction#Done} when complete, {@link ReceiveAction#PostAgain} to be sent again.
     */
    ReceiveAction receiveMessage(M message, Object key);

    /**
     * The request failed.
     *
     * @param type  why it failed.
     * @param state the state of the driver.
     * @param ex    the cause.
     */
    void fail(FailureType type, DriverState state, Exception ex);

    /**
     * @return the time, in milliseconds, to wait for an answer before failing with {@link FailureType#TIMEOUT}.
     */
    int getTimeout();

    /**
     * @return {@code true} if the request is to be sent again after it timed out.
     */
    boolean isRetryAllowed();

    /**
     * @return the priority of this request.
     */
    RequestPriority getPriority();

}
