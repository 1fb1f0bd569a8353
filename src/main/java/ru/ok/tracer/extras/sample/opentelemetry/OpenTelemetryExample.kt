/*
 * Demonstrates the OpenTelemetry API through the tracer SDK's bridges: nested manual spans with
 * numbered names, span events, a log tied to a span, an up-down counter, toggling stats collection
 * and a crash report inside a span. startSpan, event and endSpan share one stack of open spans, so
 * each startSpan needs a matching endSpan, and events attach to the innermost open span.
 */
package ru.ok.tracer.extras.sample.opentelemetry

import io.opentelemetry.api.logs.Logger
import io.opentelemetry.api.metrics.LongUpDownCounter
import io.opentelemetry.api.metrics.Meter
import io.opentelemetry.api.trace.Span
import io.opentelemetry.api.trace.SpanKind
import io.opentelemetry.api.trace.Tracer
import io.opentelemetry.context.Context
import io.opentelemetry.context.Scope
import java.util.ArrayDeque
import java.util.Deque
import ru.ok.tracer.Severity
import ru.ok.tracer.crash.report.TracerCrashReport
import ru.ok.tracer.opentelemetry.TracerOpenTelemetry
import ru.ok.tracer.opentelemetry.collect.TechStatsCollectorManager

object OpenTelemetryExample {

    private val otLogger: Logger = TracerOpenTelemetry.getLogsBridge()
        .loggerBuilder("ru.ok.tracer:tracer-extras-sample")
        .setInstrumentationVersion("1.3.4")
        .build()
    private val otMeter: Meter = TracerOpenTelemetry.getMeterProvider()
        .meterBuilder("ru.ok.tracer:tracer-extras-sample")
        .setInstrumentationVersion("1.3.4")
        .build()
    private val otCounter: LongUpDownCounter = otMeter.upDownCounterBuilder("cool-o-meter").build()
    /**
     * Starts true, so the first toggleCollect call stops collection.
     */
    private var otCollectStarted = true
    private val otTracer: Tracer = TracerOpenTelemetry.getTracerProvider()
        .tracerBuilder("ru.ok.tracer:tracer-extras-sample")
        .setInstrumentationVersion("1.3.4")
        .build()
    private val stack: Deque<Record> = ArrayDeque()

    /**
     * counter is the number of spans and events started directly under this span, and it gives the
     * next child's index.
     */
    private class Record(val span: Span) {
        var counter = 0
    }

    /**
     * The iterator runs from the innermost record to the outermost. With stack [A counter 1, B
     * counter 0] the result is ".0.1", and with an empty stack it is "".
     */
    private fun suffix(): String {
        val suffix = StringBuilder()
        val iterator = stack.descendingIterator()
        while (iterator.hasNext()) {
            val record = iterator.next()
            suffix.append('.')
                .append(record.counter)
        }
        return suffix.toString()
    }

    private fun incrementSuffix() {
        stack.peekLast()?.let { it.counter++ }
    }

    fun startSpan() {
        // The suffix is read before incrementing, so the new child takes the parent's current
        // index. The first top-level span is "manual_section", and the span started under it is
        // "manual_section.0".
        val suffix = suffix()
        incrementSuffix()
        val spanName = "manual_section$suffix"
        val span = otTracer.spanBuilder(spanName)
            .setSpanKind(SpanKind.CLIENT)
            .startSpan()
        stack.add(Record(span))
        span.makeCurrent()
    }

    fun event() {
        val eventSuffix = suffix()
        incrementSuffix()
        val eventName = "manual_event$eventSuffix"
        stack.peekLast()?.span?.addEvent(eventName)
    }

    fun endSpan() {
        // On an empty stack nothing ends. Otherwise the parent becomes current again, or the root
        // context once no spans remain open.
        stack.pollLast()?.span?.end()
        stack.peekLast()?.span?.makeCurrent() ?: Context.root().makeCurrent()
    }

    fun log() {
        // Emits a log record within the context of a freshly started span
        val span: Span = otTracer.spanBuilder("Some Span").startSpan()
        val scope: Scope = span.makeCurrent()
        otLogger.logRecordBuilder().setBody("OT Log").setContext(Context.current()).emit()
        // The scope is closed before the span ends, which restores the previous context.
        scope.close()
        span.end()
    }

    fun meter() {
        // Each call raises the counter by a net 80.
        otCounter.add(100)
        otCounter.add(-20)
    }

    fun toggleCollect() {
        otCollectStarted = !otCollectStarted
        if (otCollectStarted) {
            TechStatsCollectorManager.start()
        } else {
            TechStatsCollectorManager.stop()
        }
    }

    fun reportInSpan() {
        val span = otTracer.spanBuilder("report_span").startSpan()
        val scope = span.makeCurrent()
        try {
            TracerCrashReport.report(
                Severity.ERROR,
                IllegalStateException("Test exception in OpenTelemetry span context"),
                "OT-SPAN-CRASH"
            )
        } finally {
            // Runs even if report throws, so the scope is always closed and the span is always
            // ended.
            scope.close()
            span.end()
        }
    }
}
