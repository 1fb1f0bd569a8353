/*
 * Stand-in for ru.ok.tracer:tracer-opentelemetry: collects technical stats of the process (used
 * memory and thread count) as gauges on TracerOpenTelemetry's meter provider between start() and
 * stop().
 */
package ru.ok.tracer.opentelemetry.collect

import android.util.Log
import ru.ok.tracer.opentelemetry.TracerOpenTelemetry

object TechStatsCollectorManager {

    private const val TAG = "Tracer.TechStats"

    private var gauges = emptyList<AutoCloseable>()

    fun start() {
        val meter = TracerOpenTelemetry.getMeterProvider().get("ru.ok.tracer:tracer-opentelemetry")
        val runtime = Runtime.getRuntime()
        gauges = listOf(
            meter.gaugeBuilder("process.memory.used").ofLongs().setUnit("By")
                .buildWithCallback { it.record(runtime.totalMemory() - runtime.freeMemory()) },
            meter.gaugeBuilder("process.threads").ofLongs()
                .buildWithCallback { it.record(Thread.activeCount().toLong()) },
        )
        Log.i(TAG, "collection started")
    }

    fun stop() {
        gauges.forEach { it.close() }
        gauges = emptyList()
        Log.i(TAG, "collection stopped")
    }
}
