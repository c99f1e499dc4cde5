package com.garvozo.ignition.gateway.opcua.server.api

import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutorService

/**
 * Runs [block] on this executor; the block is responsible for completing the future through its [AsyncCtx].
 * A throwable escaping the block completes the future exceptionally.
 */
internal fun <T> OpcUaExecutor.async(block: AsyncCtx<T>.() -> Unit): CompletableFuture<T> {
    val resultFuture = CompletableFuture<T>()
    val ctx = object : AsyncCtx<T> {
        override val executor: ExecutorService = this@async
        override val future: CompletableFuture<T> = resultFuture
        override fun complete(t: T) = future.complete(t)
        override fun completeExceptionally(ex: Throwable) =
            future.completeExceptionally(ex)
    }
    execute {
        try {
            ctx.block()
        } catch (t: Throwable) {
            resultFuture.completeExceptionally(t)
        }
    }
    return resultFuture
}

internal fun <T> OpcUaExecutor.future(block: () -> T): CompletableFuture<T> {
    val future = CompletableFuture<T>()
    execute {
        try {
            future.complete(block())
        } catch (t: Throwable) {
            future.completeExceptionally(t)
        }
    }
    return future
}
