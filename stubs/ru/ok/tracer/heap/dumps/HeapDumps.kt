/*
 * Stand-in for ru.ok.tracer:tracer-heap-dumps: writes a real heap dump of this JVM, logs its size
 * instead of uploading it, then deletes it as sent.
 */
package ru.ok.tracer.heap.dumps

import com.sun.management.HotSpotDiagnosticMXBean
import java.io.File
import java.lang.management.ManagementFactory
import ru.ok.tracer.Tracer

object HeapDumps {

    fun collect() {
        val file = File.createTempFile("tracer-heap", ".hprof")
        file.delete()
        try {
            ManagementFactory.getPlatformMXBean(HotSpotDiagnosticMXBean::class.java).dumpHeap(file.path, true)
            Tracer.send("Tracer.HeapDumps", "heap dump of ${file.length()} bytes")
        } finally {
            file.delete()
        }
    }
}
