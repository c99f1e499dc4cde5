/*
 * Shares one Netty HashedWheelTimer with default tick settings, running its timeouts on a single
 * daemon thread with a fixed name.
 */
package com.garvozo.ignition.gateway.opcua.server.api

import io.netty.util.HashedWheelTimer
import java.util.concurrent.ThreadFactory

internal object OpcUaWheelTimer : HashedWheelTimer(
    object : ThreadFactory {
        override fun newThread(r: Runnable): Thread {
            val thread = Thread(r)
            thread.name = "opc-ua-netty-wheel-timer"
            thread.isDaemon = true
            return thread
        }
    }
)
