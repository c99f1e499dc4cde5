/*
 * Holds sampling statistics as immutable data classes and turns them into JSON through a custom
 * serializer. SamplingMetrics pairs one AggregateStats with a list of SamplingGroupStats. The
 * serializer writes the aggregate as an object under "aggregate" and each group as an object in
 * the "samplingGroups" array. Histograms are Dropwizard Snapshot values handed to the
 * serialization context, so their JSON shape depends on the serializer that context has for
 * Snapshot.
 */
package com.garvozo.ignition.gateway.opcua.server.api

import com.codahale.metrics.Snapshot
import com.garvozo.ignition.common.gson.JsonArray
import com.garvozo.ignition.common.gson.JsonElement
import com.garvozo.ignition.common.gson.JsonObject
import com.garvozo.ignition.common.gson.JsonSerializationContext
import com.garvozo.ignition.common.gson.JsonSerializer
import java.lang.reflect.Type

/**
 * Sampling statistics: one aggregate over all sampling plus one entry per sampling group.
 */
data class SamplingMetrics(
    val aggregateStats: AggregateStats,
    val samplingGroupStats: List<SamplingGroupStats>
) {

    data class AggregateStats(
        val requestCount: Int,
        val monitoredItemCount: Int,
        val histogram: Snapshot,
        val meanThroughput: Double,
        val oneMinuteThroughput: Double
    )

    data class SamplingGroupStats(
        val requestCount: Int,
        val samplingInterval: Int,
        val queueDuration: Double,
        val overloadFactor: Double,
        val histogram: Snapshot,
        val meanThroughput: Double,
        val oneMinuteThroughput: Double,
    )

    class SamplingMetricsSerializer : JsonSerializer<SamplingMetrics> {
        /**
         * typeOfSrc is ignored, so the output is the same whatever declared type the caller
         * passes.
         */
        override fun serialize(
          src: SamplingMetrics,
          typeOfSrc: Type,
          context: JsonSerializationContext
        ): JsonElement {
            // JSON keys are literal strings matching the Kotlin property names, so renaming a
            // property leaves the JSON unchanged unless the string here changes too.
            val aggregateStats = JsonObject().apply {
                addProperty("requestCount", src.aggregateStats.requestCount)
                addProperty("monitoredItemCount", src.aggregateStats.monitoredItemCount)
                add("histogram", context.serialize(src.aggregateStats.histogram))
                addProperty("meanThroughput", src.aggregateStats.meanThroughput)
                addProperty("oneMinuteThroughput", src.aggregateStats.oneMinuteThroughput)
            }

            val samplingGroups = JsonArray().apply {
                // An empty group list still yields an empty array, so the "samplingGroups" key is
                // always present.
                src.samplingGroupStats.stream().map { stats ->
                    JsonObject().apply {
                        addProperty("requestCount", stats.requestCount)
                        addProperty("samplingInterval", stats.samplingInterval)
                        addProperty("queueDuration", stats.queueDuration)
                        addProperty("overloadFactor", stats.overloadFactor)
                        add("histogram", context.serialize(stats.histogram))
                        addProperty("meanThroughput", stats.meanThroughput)
                        addProperty("oneMinuteThroughput", stats.oneMinuteThroughput)
                    }
                }.forEach { this.add(it) }
            }

            return JsonObject().apply {
                add("aggregate", aggregateStats)
                add("samplingGroups", samplingGroups)
            }
        }
    }
}
