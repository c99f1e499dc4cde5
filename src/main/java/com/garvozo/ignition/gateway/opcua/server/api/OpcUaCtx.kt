/*
 * Delegates every CoroutineContext operation to the shared OpcUa context. OpcUaCtx("name") returns
 * that context plus a CoroutineName.
 */
package com.garvozo.ignition.gateway.opcua.server.api

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineName

object OpcUaCtx :
    CoroutineContext by OpcUa.SHARED_COROUTINE_CONTEXT {
    //this acts like a real CoroutineContext
    operator fun invoke(name: String): CoroutineContext = plus(CoroutineName(name))
}
