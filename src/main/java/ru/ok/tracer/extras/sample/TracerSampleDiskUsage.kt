/*
 * Writes a few files into a fresh temporary directory, has DiskUsage measure that directory, then
 * deletes it.
 */
package ru.ok.tracer.extras.sample

import java.nio.file.Files
import ru.ok.tracer.disk.usage.DiskUsage

object TracerSampleDiskUsage {

    fun diskUsage() {
        val directory = Files.createTempDirectory("tracer-disk-usage").toFile()
        try {
            val nested = directory.resolve("nested").apply { mkdir() }
            directory.resolve("small.bin").writeBytes(ByteArray(1024))
            nested.resolve("large.bin").writeBytes(ByteArray(64 * 1024))
            DiskUsage.measure(directory)
        } finally {
            directory.deleteRecursively()
        }
    }
}
