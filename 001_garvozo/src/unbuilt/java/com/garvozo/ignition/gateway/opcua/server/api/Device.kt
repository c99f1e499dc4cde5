package com.garvozo.ignition.gateway.opcua.server.api

import com.garvozo.xopc.driver.api.PollingMetrics
import java.util.Optional
import kotlin.jvm.JvmDefault
import org.eclipse.milo.opcua.sdk.server.Lifecycle
import org.eclipse.milo.opcua.sdk.server.api.AddressSpaceServices

/**
 * the [Device] instance used by the server in its namespaces
 */
interface Device : AddressSpaceServices, Lifecycle {
    val name: String
    val typeId: String

    /**
     * status should be a human readable [String]
     *
     * @return status
     */
    val status: String

    /**
     * These defaults return empty, so devices without polling metrics or a status page need not
     * override them.
     */
    @JvmDefault
    val pollingMetrics: Optional<PollingMetrics>
        get() = Optional.empty<PollingMetrics>()

    /**
     * subclasses can provide additional information in the device detail page
     *
     * @return the statusPage js's URL
     */
    @JvmDefault
    val statusPageJsUrl: Optional<String>
        get() = Optional.empty<String>()


    /**
     * @return library name to load on the front end
     */
    @JvmDefault
    val statusPageJsLibraryName: Optional<String>
        get() = Optional.empty<String>()

}
