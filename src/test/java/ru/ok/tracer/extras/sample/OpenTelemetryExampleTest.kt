/*
 * Tests the OpenTelemetry sample actions by running them by id through TracerSampleManager and
 * reading the lines logged under the Tracer.OpenTelemetry tag. Spans are logged as each one ends,
 * but metrics are logged only when the periodic reader exports. exported() therefore flushes the
 * meter provider before it filters the log by prefix. ShadowLog keeps lines across executions, so
 * a test either clears it first or picks the single, first or last matching line.
 */
package ru.ok.tracer.extras.sample

import io.opentelemetry.sdk.metrics.SdkMeterProvider
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import ru.ok.tracer.opentelemetry.TracerOpenTelemetry

@RunWith(RobolectricTestRunner::class)
class OpenTelemetryExampleTest {

    /**
     * Runs the ids in the given order, each on the application context. Any exception reaches the
     * test.
     */
    private fun execute(vararg ids: String) = ids.forEach { TracerSampleManager.executeById(RuntimeEnvironment.getApplication(), it) }

    private fun exported(prefix: String): List<String> {
        (TracerOpenTelemetry.getMeterProvider() as SdkMeterProvider).forceFlush().join(10, TimeUnit.SECONDS)
        return ShadowLog.getLogsForTag("Tracer.OpenTelemetry").map { it.msg }.filter { it.startsWith(prefix) }
    }

    /**
     * The groups are 1 name, 2 span id, 3 parent span id and 4 the comma-joined event names.
     */
    private val spanLine = Regex("span (.+) id=(\\w+) parent=(\\w+) events=\\[(.*)]")

    @Test
    fun nestedSpansAndEventsAreNumberedAndExportedWhenTheyEnd() {
        // After two starts and one end, only the inner span has ended, so exactly one span line
        // has been exported so far.
        execute("ot-start", "ot-event", "ot-start", "ot-event", "ot-end")
        val inner = spanLine.matchEntire(exported("span ").single())!!.groupValues
        execute("ot-end")
        val outer = spanLine.matchEntire(exported("span ").last())!!.groupValues
        assertEquals(listOf("manual_section.1", "manual_event.0.2"), listOf(inner[1], inner[4]))
        assertEquals(listOf("manual_section", "0000000000000000", "manual_event.0"), listOf(outer[1], outer[3], outer[4]))
        // The inner span's parent id equals the outer span's id, which shows that the second start
        // nested inside the first.
        assertEquals(outer[2], inner[3])

        ShadowLog.clear()
        // An end with no open span must export nothing, and it must not throw, because execute
        // would pass any exception up.
        execute("ot-end")
        assertEquals(emptyList<String>(), exported("span "))
    }

    @Test
    fun logCarriesTheSpanContext() {
        execute("ot-log")
        val log = Regex("log OT Log trace=(\\w+) span=(\\w+)").matchEntire(exported("log ").single())!!.groupValues
        val span = spanLine.matchEntire(exported("span ").single())!!.groupValues
        // The log record carries the span context that was current when it was emitted, so its
        // span id is the id of "Some Span".
        assertEquals(listOf("Some Span", log[2]), listOf(span[1], span[2]))
        assertTrue(log[1].any { it != '0' })
    }

    @Test
    fun meterRisesBy80ACall() {
        // Runs ot-meter once and parses the last exported point. For example, "metric cool-o-meter
        // [160]" gives 160. The exporter asks for cumulative temporality, so each reading is a
        // running total and two calls differ by 80.
        fun value() = execute("ot-meter").let { exported("metric cool-o-meter ").last().substringAfter('[').trimEnd(']').toLong() }
        val first = value()
        assertEquals(first + 80, value())
    }

    @Test
    fun collectToggleStopsThenStartsTechStats() {
        // Flushes whatever is pending so that the clear below also drops those lines. Tech stats
        // were started when TracerOpenTelemetry initialised, so the first toggle stops them and
        // the second starts them again.
        exported("")
        ShadowLog.clear()
        execute("ot-collect")
        assertEquals(emptyList<String>(), exported("metric process.threads "))
        execute("ot-collect")
        assertTrue(exported("metric process.threads ").single().matches(Regex(".* \\[\\d+]")))
    }

    @Test
    fun reportInSpanIsExported() {
        execute("ot-crash-report")
        // Only one crash report is logged, and it carries the OT-SPAN-CRASH tag. The report_span
        // span is exported as well.
        assertTrue(ShadowLog.getLogsForTag("Tracer.CrashReport").single().msg.startsWith("report OT-SPAN-CRASH: severity=ERROR"))
        assertEquals("report_span", spanLine.matchEntire(exported("span ").single())!!.groupValues[1])
    }
}
