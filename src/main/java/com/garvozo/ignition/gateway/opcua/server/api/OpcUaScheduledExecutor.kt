/*
 * Shares one scheduled thread pool as a ScheduledExecutorService by delegation. The pool is sized
 * to the processor count, read once when the object is initialized. Its threads are numbered
 * daemons that log uncaught exceptions through OpcUa.logger.
 */
package com.garvozo.ignition.gateway.opcua.server.api

import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ThreadFactory
import java.util.concurrent.atomic.AtomicLong

internal object OpcUaScheduledExecutor : ScheduledExecutorService by Executors.newScheduledThreadPool(
    Runtime.getRuntime().availableProcessors(),
    object : ThreadFactory {
        val threadNumber = AtomicLong(0)
        override fun newThread(r: Runnable): Thread {
            val thread = Thread(r)
            thread.name = "opc-ua-scheduled-executor-${threadNumber.getAndIncrement()}"
            // These are daemon threads, so they alone never keep the JVM running at shutdown.
            thread.isDaemon = true
            thread.setUncaughtExceptionHandler { t, ex ->
                OpcUa.logger.error("uncaught Exception on OpcUa ScheduledExecutorService thread=$t", ex)
            }
            return thread
        }

    }
)
