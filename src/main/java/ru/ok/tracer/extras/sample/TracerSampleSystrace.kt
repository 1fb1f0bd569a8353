/*
 * Runs a short workload in named android.os.Trace sections while a SystraceProfiler capture runs,
 * so the capture shows where the time went.
 */
package ru.ok.tracer.extras.sample

import android.os.Trace
import kotlin.random.Random
import ru.ok.tracer.profiler.systrace.SystraceProfiler

object TracerSampleSystrace {

    fun systrace() {
        SystraceProfiler.start()
        try {
            val numbers = section("tracer-sample:generate") { List(100_000) { Random.nextInt() } }
            section("tracer-sample:sort") { numbers.sorted() }
        } finally {
            SystraceProfiler.stop()
        }
    }

    private inline fun <T> section(name: String, block: () -> T): T {
        Trace.beginSection(name)
        try {
            return block()
        } finally {
            Trace.endSection()
        }
    }
}
