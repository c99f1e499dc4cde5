package com.garvozo.xopc.driver.api.requests;

/**
 * Priority of a {@link Request} in the request cycle, from lowest to highest; a request of higher priority is sent
 * before any waiting request of lower priority.
 */
public enum RequestPriority {
    LOW,
    HIGH,
    CRITICAL
}
