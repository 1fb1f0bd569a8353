/*
 * Stand-in for ru.ok.tracer:tracer-commons. Instead of sending to a collecting server, every module
 * stand-in hands what it would send to send(), which logs it, or logs that it was not sent once
 * stop() has been called.
 */
package ru.ok.tracer

import android.util.Log

object Tracer {

    @Volatile
    private var stopped = false

    val dropManager = DropManager()

    fun stop() {
        stopped = true
        Log.i("Tracer", "Tracer stopped: nothing more is sent")
    }

    internal fun send(tag: String, message: String) {
        if (stopped) {
            Log.w(tag, "Tracer is stopped, not sent: $message")
        } else {
            Log.i(tag, message)
        }
    }

    class DropManager internal constructor() {
        fun drop(first: String, second: String) {
            send("Tracer.Drop", "drop ($first, $second) from thread ${Thread.currentThread().name}")
        }
    }
}
