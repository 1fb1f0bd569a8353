/*
 * Runs about a second of CPU-bound work on the calling thread while SamplingProfiler samples that
 * thread's stack, so the profile it reports names the frames of this workload.
 */
package ru.ok.tracer.extras.sample

import android.util.Log
import ru.ok.tracer.profiler.sampling.SamplingProfiler

object TracerSampleSamplingTrace {

    private const val WORKLOAD_NANOS = 1_000_000_000L

    fun sampledTrace() {
        SamplingProfiler.start()
        try {
            val end = System.nanoTime() + WORKLOAD_NANOS
            var primes = 0
            var candidate = 2
            while (System.nanoTime() < end) {
                if (isPrime(candidate++)) primes++
            }
            Log.d("Tracer.Example", "Primes found: $primes")
        } finally {
            SamplingProfiler.stop()
        }
    }

    private fun isPrime(number: Int): Boolean {
        var divisor = 2
        while (divisor * divisor <= number) {
            if (number % divisor == 0) return false
            divisor++
        }
        return true
    }
}
