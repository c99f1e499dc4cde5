package com.garvozo.xopc.driver.api;

import com.garvozo.xopc.driver.api.requests.Request;

/**
 * Sends {@link Request}s to the device.
 *
 * @param <M> the type of message the driver receives.
 */
public interface RequestCycle<M> {

    /**
     * Queue a request to be sent after a delay.
     *
     * @param request the request.
     * @param delay   the delay in milliseconds before the request is queued for sending.
     */
    void postRequest(Request<M> request, long delay);

}
