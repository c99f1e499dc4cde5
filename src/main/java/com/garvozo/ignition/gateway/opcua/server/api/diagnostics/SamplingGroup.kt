/*
 * Immutable value pairing a sampling interval with a request count.
 */
package com.garvozo.ignition.gateway.opcua.server.api.diagnostics

data class SamplingGroup(val samplingInterval: Long, val requestCount: Int)
