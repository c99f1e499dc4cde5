/*
 * Exposes process-wide shared concurrency resources: a coroutine context, event loop, executors
 * and wheel timer. It also adds two helpers that run a block on the executor and hand back a
 * CompletableFuture. The coroutine context dispatches on the same executor as SHARED_EXECUTOR.
 */
package com.garvozo.ignition.gateway.opcua.server.api

import io.netty.channel.EventLoopGroup
import io.netty.util.HashedWheelTimer
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutorService
import java.util.concurrent.ScheduledExecutorService
import kotlin.coroutines.CoroutineContext
import kotlin.jvm.JvmField
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.asCoroutineDispatcher
import org.eclipse.milo.opcua.stack.core.Stack
import org.slf4j.Logger
import org.slf4j.LoggerFactory


object OpcUa {

    internal val logger: Logger = LoggerFactory.getLogger(OpcUa::class.java)

    /**
     * Coroutines run on OpcUaExecutor. Uncaught exceptions from launched coroutines are logged
     * along with the failing context.
     */
    @JvmField
    val SHARED_COROUTINE_CONTEXT: CoroutineContext =
        OpcUaExecutor.asCoroutineDispatcher() + CoroutineExceptionHandler { context, ex ->
            logger.error("uncaught Exception on OpcUa CoroutineContext context=$context", ex)
        }


    @JvmField
    val SHARED_EVENT_LOOP: EventLoopGroup = Stack.sharedEventLoop()

    @JvmField
    val SHARED_EXECUTOR: ExecutorService = OpcUaExecutor

    @JvmField
    val SHARED_SCHEDULED_EXECUTOR: ScheduledExecutorService = OpcUaScheduledExecutor

    @JvmField
    val SHARED_WHEEL_TIMER: HashedWheelTimer = OpcUaWheelTimer

}

/**
 * Runs [block] on this executor; the block is responsible for completing the future through its [AsyncCtx].
 * A throwable escaping the block completes the future exceptionally.
 */
internal fun <T : Any> OpcUaExecutor.async(block: AsyncCtx<T>.() -> Unit): CompletableFuture<T> {
    val resultFuture = CompletableFuture<T>()
    val ctx = object : AsyncCtx<T> {
        override val executor: ExecutorService = this@async
        override val future: CompletableFuture<T> = resultFuture
        override fun complete(t: T) = future.complete(t)
        override fun completeExceptionally(ex: Throwable) =
            future.completeExceptionally(ex)
    }
    // The block returns nothing, so the future stays pending until the block calls complete or
    // completeExceptionally, or throws.
    execute {
        try {
            ctx.block()
        } catch (t: Throwable) {
            // Has no effect if the block already finished the future, because a CompletableFuture
            // completes only once.
            resultFuture.completeExceptionally(t)
        }
    }
    return resultFuture
}

internal fun <T : Any> OpcUaExecutor.future(block: () -> T): CompletableFuture<T> {
    val future = CompletableFuture<T>()
    execute {
        try {
            // Unlike async, the block's return value completes the future directly.
            future.complete(block())
        } catch (t: Throwable) {
            future.completeExceptionally(t)
        }
    }
    return future
}
