/* Stand-in for ru.ok.tracer:tracer-user-sample: reads a user sample and logs it instead of uploading it. */
package ru.ok.tracer.sample

import java.io.File
import ru.ok.tracer.Tracer

object UserSampleUpload {

    fun sample(file: File, name: String, paragraph: Long, sentence: Long) {
        val bytes = file.readBytes()
        Tracer.send("Tracer.UserSample", "$name: ${bytes.size} bytes, paragraph=$paragraph, sentence=$sentence")
    }
}
