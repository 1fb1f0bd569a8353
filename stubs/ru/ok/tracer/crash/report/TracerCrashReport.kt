/*
 * Stand-in for ru.ok.tracer:tracer-crash-report: builds a crash report of the given kind (severity,
 * thread, origin, throwable and stack) and logs it instead of uploading it.
 */
package ru.ok.tracer.crash.report

import android.util.Log
import ru.ok.tracer.Origin
import ru.ok.tracer.Severity
import ru.ok.tracer.Tracer

object TracerCrashReport {

    fun uncaughtThrowable(thread: Thread, throwable: Throwable, origin: Origin) =
        send("fatal", Severity.ERROR, thread, origin, Log.getStackTraceString(throwable))

    fun nonFatalThrowable(thread: Thread, throwable: Throwable, origin: Origin) =
        send("non-fatal", Severity.ERROR, thread, origin, Log.getStackTraceString(throwable))

    fun reportThread(thread: Thread, fatal: Boolean, origin: Origin) =
        send(if (fatal) "fatal thread" else "thread", Severity.ERROR, thread, origin,
            thread.stackTrace.joinToString("\n") { "\tat $it" })

    fun report(severity: Severity, throwable: Throwable, tag: String? = null) =
        send(listOfNotNull("report", tag).joinToString(" "), severity, Thread.currentThread(), null,
            Log.getStackTraceString(throwable))

    private fun send(kind: String, severity: Severity, thread: Thread, origin: Origin?, stack: String) {
        Tracer.send("Tracer.CrashReport",
            "$kind: severity=$severity thread=${thread.name} origin=$origin\n$stack")
    }
}
