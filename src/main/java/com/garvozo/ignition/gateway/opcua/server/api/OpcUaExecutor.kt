/*
 * Shares one cached thread pool as an ExecutorService by delegation; its daemon threads get
 * numbered names and log uncaught exceptions through OpcUa.logger.
 */
package com.garvozo.ignition.gateway.opcua.server.api

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ThreadFactory
import java.util.concurrent.atomic.AtomicLong

internal object OpcUaExecutor : ExecutorService by Executors.newCachedThreadPool(
    object : ThreadFactory {

        /**
         * Atomic so that threads created concurrently still get unique names, starting at
         * opc-ua-executor-0.
         */
        val threadNumber = AtomicLong(0)

        override fun newThread(r: Runnable): Thread {
            val thread = Thread(r)
            thread.name = "opc-ua-executor-${threadNumber.getAndIncrement()}"
            thread.isDaemon = true
            thread.setUncaughtExceptionHandler { t, ex ->
                OpcUa.logger.error("uncaught Exception on OpcUa ExecutorService thread=$t", ex)
            }
            return thread
        }
    }
)
