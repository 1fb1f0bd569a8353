/*
 * Stand-in for ru.ok.tracer:tracer-profiling-systrace. Tracing the system belongs to the device's
 * OS, so this plain stand-in only logs when a capture starts and ends and how long it ran.
 */
package ru.ok.tracer.profiler.systrace

import ru.ok.tracer.Tracer

object SystraceProfiler {

    private var startedAt = 0L

    fun start() {
        startedAt = System.nanoTime()
        Tracer.send("Tracer.Systrace", "capture started")
    }

    fun stop() {
        Tracer.send("Tracer.Systrace", "capture ended after ${(System.nanoTime() - startedAt) / 1_000_000} ms")
    }
}
