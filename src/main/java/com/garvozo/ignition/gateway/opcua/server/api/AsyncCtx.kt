/*
 * Handle given to async blocks: the future they must finish and the executor running them.
 */
package com.garvozo.ignition.gateway.opcua.server.api

import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutorService

interface AsyncCtx<T : Any> {
    val future: CompletableFuture<T>
    val executor: ExecutorService
    fun complete(t: T): Boolean
    fun completeExceptionally(ex: Throwable): Boolean
}
