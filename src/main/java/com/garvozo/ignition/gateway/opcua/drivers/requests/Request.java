package com.garvozo.ignition.gateway.opcua.drivers.requests;

/**
 * A unit of work a driver hands to a {@link RequestExecutor}.
 */
public interface Request {

    /**
     * @return the {@link Priority} this request is queued with.
     */
    Priority getPriority();

    enum Priority {
        /**
         * Scheduled and other background requests.
         */
        REGULAR,

        /**
         * Requests someone is waiting on (e.g. writes); taken before queued {@link #REGULAR} requests.
         */
        ELEVATED
    }

}
