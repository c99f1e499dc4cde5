package com.garvozo.xopc.driver.api.requests;

import org.eclipse.milo.opcua.stack.core.StatusCodes;
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode;

/**
 * Why a {@link Request} failed.
 */
public enum FailureType {
    /**
     * No answer arrived within the request's timeout.
     */
    TIMEOUT(StatusCodes.Bad_Timeout),
    /**
     * The connection to the device is not (or no longer) available.
     */
    DISCONNECTED(StatusCodes.Bad_NotConnected);

    private final StatusCode statusCode;

    FailureType(long statusCode) {
        this.statusCode = new StatusCode(statusCode);
    }

    /**
     * @return the {@link StatusCode} to report to the items of a request that failed this way.
     */
    public StatusCode getStatusCode() {
        return statusCode;
    }
}
