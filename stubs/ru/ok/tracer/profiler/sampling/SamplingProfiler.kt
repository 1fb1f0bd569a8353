/*
 * Stand-in for ru.ok.tracer:tracer-profiling-sampling: between start() and stop() a background
 * thread samples the stack of the thread that called start() at a fixed interval; stop() logs the
 * sample count and the most frequent top frames with their counts.
 */
package ru.ok.tracer.profiler.sampling

import ru.ok.tracer.Tracer

object SamplingProfiler {

    private const val INTERVAL_MS = 5L
    private const val TOP_FRAMES = 5

    @Volatile
    private var running = false
    private var sampler: Thread? = null
    private var samples = 0
    private val frames = HashMap<String, Int>()

    fun start() {
        val profiled = Thread.currentThread()
        samples = 0
        frames.clear()
        running = true
        sampler = Thread({
            while (running) {
                profiled.stackTrace.firstOrNull()?.let {
                    samples++
                    frames.merge("${it.className}.${it.methodName}", 1, Int::plus)
                }
                Thread.sleep(INTERVAL_MS)
            }
        }, "tracer-sampling-profiler").apply { start() }
    }

    fun stop() {
        running = false
        sampler?.join()
        val top = frames.entries.sortedByDescending { it.value }.take(TOP_FRAMES)
        Tracer.send("Tracer.SampledTrace",
            "$samples samples, most frequent frames:\n" + top.joinToString("\n") { "${it.value} ${it.key}" })
    }
}
