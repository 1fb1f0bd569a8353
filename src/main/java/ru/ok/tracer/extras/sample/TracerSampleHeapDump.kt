/*
 * Has HeapDumps collect a heap dump of this process.
 */
package ru.ok.tracer.extras.sample

import ru.ok.tracer.heap.dumps.HeapDumps

object TracerSampleHeapDump {

    fun heapDump() {
        HeapDumps.collect()
    }
}
