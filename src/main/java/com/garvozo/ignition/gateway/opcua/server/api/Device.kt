package com.garvozo.ignition.gateway.opcua.server.api

import com.garvozo.xopc.driver.api.PollingMetrics
import java.util.Optional
import org.eclipse.milo.opcua.sdk.server.Lifecycle
import org.eclipse.milo.opcua.sdk.server.AddressSpace

/**
 * Represents the minimum amount of behavior needed from an OPC UA device.
 * <p>
 * Devices can be read from, written to, and subscribed to like any other `OPC UA` device but will additionally be
 * configurable and monitorable through web interface pages.
 */
interface Device : AddressSpace, Lifecycle {

    /**
     * User displayed and path-like identifier for this device.
     */
    fun getName(): String

    /**
     * Type identifier representing the type or class of device this is.
     */
    fun getTypeId(): String

    /**
     * A status string describing the current operational status to show in the web page.
     */
    fun getStatus(): String

    /**
     * @return Polling metrics provided by the driver, if applicable.
     */
    @Deprecated("use getSamplingMetrics() instead", replaceWith = ReplaceWith("getSamplingMetrics()"))
    fun getPollingMetrics(): Optional<PollingMetrics> {
        return Optional.empty()
    }

    /**
     * @return Sampling metrics provided by the device, if applicable.
     */
    fun getSamplingMetrics(): Optional<SamplingMetrics> {
        return Optional.empty()
    }

    /**
     * @return A javascript string, eg. a URL, to load in the devices status page.
     */
    fun getStatusPageJsUrl(): Optional<String> {
        return Optional.empty()
    }

    /**
     * @return A library name for the status page javascript, if different from the default.
     */
    fun getStatusPageJsLibraryName(): Optional<String> {
        return Optional.empty()
    }
}
