/*
 * Closed set of sampling diagnostics messages: timing reports for ad hoc and scheduled samples, a
 * change to the set of sampling groups, and a request for metrics.
 */
package com.garvozo.ignition.gateway.opcua.server.api.diagnostics

import com.garvozo.ignition.gateway.opcua.server.api.SamplingMetrics
import kotlinx.coroutines.CompletableDeferred

sealed class SamplingDiagnosticsEvent {
    data class AdhocTimingData(val queueDurationNanos: Long, val executionDurationNanos: Long) :
        SamplingDiagnosticsEvent()

    data class ScheduledTimingData(
        val samplingInterval: Long,
        val queueDurationNanos: Long,
        val executionDurationNanos: Long,
    ) : SamplingDiagnosticsEvent()

    data class SamplingGroupChange(val samplingGroups: Set<SamplingGroup>) :
        SamplingDiagnosticsEvent()

    /**
     * The default argument creates a new deferred for each instance, so each request carries its
     * own reply slot that a caller can await.
     */
    data class GetSamplingMetrics(
        val metrics: CompletableDeferred<SamplingMetrics> = CompletableDeferred()
    ) : SamplingDiagnosticsEvent()
}
