/*
 * Stand-in for ru.ok.tracer:tracer-opentelemetry: hands on to the OpenTelemetry SDK, set up to
 * log each ended span (name, id, parent, events), each log record (body, span context) and the
 * metric points instead of sending them. Tech stats collection starts with it, and the metrics
 * still pending are exported when the process ends.
 */
package ru.ok.tracer.opentelemetry

import io.opentelemetry.api.logs.LoggerProvider
import io.opentelemetry.api.metrics.MeterProvider
import io.opentelemetry.api.trace.TracerProvider
import io.opentelemetry.sdk.common.CompletableResultCode
import io.opentelemetry.sdk.logs.SdkLoggerProvider
import io.opentelemetry.sdk.metrics.InstrumentType
import io.opentelemetry.sdk.metrics.SdkMeterProvider
import io.opentelemetry.sdk.metrics.data.AggregationTemporality
import io.opentelemetry.sdk.metrics.data.LongPointData
import io.opentelemetry.sdk.metrics.data.MetricData
import io.opentelemetry.sdk.metrics.export.MetricExporter
import io.opentelemetry.sdk.metrics.export.PeriodicMetricReader
import io.opentelemetry.sdk.trace.SdkTracerProvider
import io.opentelemetry.sdk.trace.data.SpanData
import io.opentelemetry.sdk.trace.export.SimpleSpanProcessor
import io.opentelemetry.sdk.trace.export.SpanExporter
import java.util.concurrent.TimeUnit
import ru.ok.tracer.Tracer
import ru.ok.tracer.opentelemetry.collect.TechStatsCollectorManager

object TracerOpenTelemetry {

    private const val TAG = "Tracer.OpenTelemetry"

    private val tracerProvider = SdkTracerProvider.builder().addSpanProcessor(SimpleSpanProcessor.create(SpanLogger)).build()
    private val loggerProvider = SdkLoggerProvider.builder().addLogRecordProcessor { _, record ->
        Tracer.send(TAG, "log ${record.bodyValue?.asString()} trace=${record.spanContext.traceId} span=${record.spanContext.spanId}")
    }.build()
    private val meterProvider = SdkMeterProvider.builder().registerMetricReader(PeriodicMetricReader.create(MetricLogger)).build()

    init {
        Runtime.getRuntime().addShutdownHook(Thread { meterProvider.shutdown().join(10, TimeUnit.SECONDS) })
        TechStatsCollectorManager.start()
    }

    fun getLogsBridge(): LoggerProvider = loggerProvider

    fun getMeterProvider(): MeterProvider = meterProvider

    fun getTracerProvider(): TracerProvider = tracerProvider

    private fun logged(block: () -> Unit): CompletableResultCode {
        block()
        return CompletableResultCode.ofSuccess()
    }

    private object SpanLogger : SpanExporter {
        override fun export(spans: Collection<SpanData>) = logged {
            spans.forEach {
                Tracer.send(TAG, "span ${it.name} id=${it.spanId} parent=${it.parentSpanId} events=${it.events.map { event -> event.name }}")
            }
        }

        override fun flush() = CompletableResultCode.ofSuccess()

        override fun shutdown() = CompletableResultCode.ofSuccess()
    }

    private object MetricLogger : MetricExporter {
        override fun export(metrics: Collection<MetricData>) = logged {
            metrics.forEach {
                Tracer.send(TAG, "metric ${it.name} ${it.data.points.map { point -> (point as? LongPointData)?.value ?: point }}")
            }
        }

        override fun getAggregationTemporality(instrumentType: InstrumentType) = AggregationTemporality.CUMULATIVE

        override fun flush() = CompletableResultCode.ofSuccess()

        override fun shutdown() = CompletableResultCode.ofSuccess()
    }
}
