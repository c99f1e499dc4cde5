/*
 * Gathers the shared concurrency resources in one singleton so that other code reuses them rather
 * than creating its own. The coroutine dispatcher and the plain executor both run on
 * OpcUaExecutor, and the event loop comes from the Milo stack.
 */
package com.garvozo.ignition.gateway.opcua.server.api

import io.netty.channel.nio.NioEventLoopGroup
import io.netty.util.HashedWheelTimer
import java.util.concurrent.ExecutorService
import java.util.concurrent.ScheduledExecutorService
import kotlin.jvm.JvmField
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.asCoroutineDispatcher
import org.eclipse.milo.opcua.stack.core.Stack
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * OPC UA object that exposes executors for use by other parts of the module, like the drivers.
 */
object OpcUa {

    internal val logger: Logger = LoggerFactory.getLogger(OpcUa::class.java)

    /**
     * Wraps the same executor that SHARED_EXECUTOR exposes, so coroutines dispatched here and
     * tasks submitted there run on the same threads.
     */
    @JvmField
    val DISPATCHER: CoroutineDispatcher = OpcUaExecutor.asCoroutineDispatcher()

    @JvmField
    val SHARED_EVENT_LOOP: NioEventLoopGroup = Stack.sharedEventLoop()

    @JvmField
    val SHARED_EXECUTOR: ExecutorService = OpcUaExecutor

    @JvmField
    val SHARED_SCHEDULED_EXECUTOR: ScheduledExecutorService = OpcUaScheduledExecutor

    @JvmField
    val SHARED_WHEEL_TIMER: HashedWheelTimer = OpcUaWheelTimer
}
