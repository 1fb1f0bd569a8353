/* Stand-in for ru.ok.tracer:tracer-disk-usage: measures a directory tree and logs the result. */
package ru.ok.tracer.disk.usage

import java.io.File
import ru.ok.tracer.Tracer

object DiskUsage {

    fun measure(directory: File) {
        val files = directory.walk().filter { it.isFile }.toList()
        Tracer.send("Tracer.DiskUsage", "$directory: ${files.sumOf { it.length() }} bytes in ${files.size} files")
    }
}
