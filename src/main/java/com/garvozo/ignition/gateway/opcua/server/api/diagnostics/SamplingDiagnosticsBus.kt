package com.garvozo.ignition.gateway.opcua.server.api.diagnostics

/**
 * Carries the [SamplingDiagnosticsEvent]s a driver reports to the receiver that keeps its sampling diagnostics.
 */
class SamplingDiagnosticsBus(private val receiver: (SamplingDiagnosticsEvent) -> Unit) {

    fun send(event: SamplingDiagnosticsEvent) = receiver(event)
}
