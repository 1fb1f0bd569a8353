/* Stand-in for ru.ok.tracer:tracer-commons: file helpers. */
package ru.ok.tracer.base.io

import java.io.File
import java.io.IOException

object FileUtils {

    fun deleteChecked(file: File) {
        file.delete()
        if (file.exists()) throw IOException("Cannot delete $file")
    }
}
