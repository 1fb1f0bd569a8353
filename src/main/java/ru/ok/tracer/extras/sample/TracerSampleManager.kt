/*
 * Builds, once when the object is first used, an ordered registry of named demo actions that each
 * drive one Tracer feature, and runs one of them by id. Every built-in action is registered
 * through the private add, which first runs a check that touches a class of the feature it needs.
 * If that class cannot be loaded, the action is stored as UnavailableAction with the failure kept
 * as its reason; otherwise it is stored as ExecutableAction. executeById looks an entry up in this
 * list and either runs its callback with the caller's Context or throws.
 */
package ru.ok.tracer.extras.sample

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log

import ru.ok.tracer.Origin
import ru.ok.tracer.Severity
import ru.ok.tracer.Tracer
import ru.ok.tracer.base.io.FileUtils
import ru.ok.tracer.crash.report.TracerCrashReport
import ru.ok.tracer.disk.usage.DiskUsage
import ru.ok.tracer.extras.sample.opentelemetry.OpenTelemetryExample
import ru.ok.tracer.heap.dumps.HeapDumps
import ru.ok.tracer.minidump.Minidump
import ru.ok.tracer.opentelemetry.TracerOpenTelemetry
import ru.ok.tracer.profiler.sampling.SamplingProfiler
import ru.ok.tracer.profiler.systrace.SystraceProfiler
import ru.ok.tracer.sample.UserSampleUpload

object TracerSampleManager {

    /**
     * Keeps registration order: the init entries come first, then any added through the public add
     * overloads.
     */
    private val mutableActions = mutableListOf<Action>()

    /**
     * Runs on first access to the object, so the built-in entries exist before any caller can add
     * or look up an action.
     */
    init {
        add(
            id = "disable",
            label = "\uD83D\uDC80 Disable",
            check = { dependency("ru.ok.tracer:tracer-commons") { Tracer::class.java.name } },
        ) {
            Tracer.stop()
        }

        add(
            id = "crash",
            label = "Crash",
            check = { checkCrashReport() },
        ) {
            throw RuntimeException(":)")
        }

        add(
            id = "oom",
            label = "Allocate \u221E",
            check = { checkCrashReport() },
        ) {
            // Each pass keeps another 1000 * 1024 = 1,024,000-byte array reachable through the
            // list, so memory only grows until allocation fails; the loop itself never ends.
            val allocations = arrayListOf<ByteArray>()
            var elementsCount = 0
            while (true) {
                allocations.add(ByteArray(1000 * 1024))
                elementsCount++
                Log.d("Tracer.Example", "Num $elementsCount")

                // The 1 ms pause spaces out the allocations and the per-step log lines.
                Thread.sleep(1)
            }
        }

        add(
            id = "segfault",
            label = "Segfault",
            check = {
                dependency("ru.ok.tracer:tracer-crash-report-native") { Minidump::class.java.name }
                dependency("ru.ok.tracer:tracer-extras-sample-native") { Class.forName("ru.ok.tracer.extras.sample.TracerSampleNative") }
            },
        ) {
            TracerSampleNative.segfault()
        }

        add(
            id = "anr",
            label = "Block Main",
            check = { checkCrashReport() },
        ) {
            // The sleep is posted to the main looper rather than run inline, so the main thread is
            // blocked no matter which thread called executeById.
            Handler(Looper.getMainLooper()).post {
                // 24 * 60 * 60 * 1000 = 86,400,000 ms, which still fits in an Int.
                Thread.sleep(24 * 60 * 60 * 1000)
            }
        }

        add(
            id = "fatal",
            label = "Report Fatal",
            check = { checkCrashReport() },
        ) {
            TracerCrashReport.uncaughtThrowable(
                thread = Thread.currentThread(),
                throwable = RuntimeException(":)"),
                origin = Origin.JAVA,
            )
        }

        add(
            id = "non-fatal",
            label = "Report Non-Fatal",
            check = { checkCrashReport() },
        ) {
            TracerCrashReport.nonFatalThrowable(
                thread = Thread.currentThread(),
                throwable = RuntimeException(":)"),
                origin = Origin.JAVA,
            )
        }

        add(
            id = "report-thread",
            label = "Report Thread",
            check = { checkCrashReport() },
        ) {
            TracerCrashReport.reportThread(
                thread = Thread.currentThread(),
                fatal = true,
                origin = Origin.JAVA,
            )
        }

        add(
            id = "debug",
            label = "Report Debug",
            check = { checkCrashReport() },
        ) {
            TracerCrashReport.report(
                severity = Severity.DEBUG,
                throwable = IllegalArgumentException("Test exception"),
            )
        }

        add(
            id = "sampled_trace",
            label = "Run Sampled Trace",
            check = { dependency("ru.ok.tracer:tracer-profiling-sampling") { SamplingProfiler::class.java.name } },
        ) {
            TracerSampleSamplingTrace.sampledTrace()
        }

        add(
            id = "systrace",
            label = "Run Systrace",
            check = { dependency("ru.ok.tracer:tracer-profiling-systrace") { SystraceProfiler::class.java.name } },
        ) {
            TracerSampleSystrace.systrace()
        }

        add(
            id = "disk_usage",
            label = "Run Disk Usage",
            check = { dependency("ru.ok.tracer:tracer-disk-usage") { DiskUsage::class.java.name } },
        ) {
            TracerSampleDiskUsage.diskUsage()
        }

        add(
            id = "heap_dump",
            label = "Collect Heap Dump",
            check = { dependency("ru.ok.tracer:tracer-heap-dumps") { HeapDumps::class.java.name } },
        ) {
            TracerSampleHeapDump.heapDump()
        }

        add(
            id = "sample_text",
            label = "Sample Text",
            check = { dependency("ru.ok.tracer:tracer-user-sample") { UserSampleUpload::class.java.name } },
        ) {
            val text = generateAbracadabra()
            // Writes to a fixed name under filesDir, so every run overwrites the previous
            // sample.txt.
            val file = it.filesDir.resolve("sample.txt")
            file.writeText(text)
            // The counts come from the generated text itself: for "ab cd. ef." paragraph is 2 (two
            // spaces) and sentence is 2 (two dots).
            UserSampleUpload.sample(
                file = file,
                name = "ABRACADABRA",
                paragraph = text.count { character -> character.isWhitespace() }.toLong(),
                sentence = text.count { character -> character == '.' }.toLong(),
            )
            // Runs only after sample returns, so the file is still on disk for the whole upload
            // call.
            FileUtils.deleteChecked(file)
        }

        add(
            id = "ot-log",
            label = "OT Log",
            check = { checkOpenTelemetry() },
        ) {
            OpenTelemetryExample.log()
        }

        add(
            id = "ot-meter",
            label = "OT Meter",
            check = { checkOpenTelemetry() },
        ) {
            OpenTelemetryExample.meter()
        }

        add(
            id = "ot-collect",
            label = "OT Collect Toggle",
            check = { checkOpenTelemetry() },
        ) {
            OpenTelemetryExample.toggleCollect()
        }

        add(
            id = "ot-start",
            label = "OT Start",
            check = { checkOpenTelemetry() },
        ) {
            OpenTelemetryExample.startSpan()
        }

        add(
            id = "ot-event",
            label = "OT Event",
            check = { checkOpenTelemetry() },
        ) {
            OpenTelemetryExample.event()
        }

        // Needs both modules; if the first check throws, the second is never run and the first
        // failure becomes the reason.
        add(
            id = "ot-crash-report",
            label = "OT Report",
            check = {
                checkOpenTelemetry()
                checkCrashReport()
            },
        ) {
            OpenTelemetryExample.reportInSpan()
        }

        add(
            id = "ot-end",
            label = "OT End",
            check = { checkOpenTelemetry() },
        ) {
            OpenTelemetryExample.endSpan()
        }

        add(
            id = "drop",
            label = "Drop",
            check = { checkCrashReport() },
        ) {
            // Starts a new thread named tracer-sample, so the drop call never runs on the thread
            // that called executeById.
            Thread({
                Tracer.dropManager.drop("test", "sample_executed")
            }, "tracer-sample").start()
        }
    }

    /**
     * Returns the backing list itself, not a copy, so later add calls show up in it.
     */
    internal val actions: List<Action>
        get() = mutableActions

    /**
     * @throws IllegalStateException if action not implemented
     * @throws NoSuchElementException if wrong action id provided
     */
    fun executeById(
        context: Context,
        id: String,
    ) {
        // Compares against the given non-null id, so entries registered with a null id can never
        // be found here, and with duplicate ids the first one registered wins.
        val action = actions.firstOrNull { it.id == id }
        // Action is sealed, so these two subclasses and null cover every result of the lookup.
        when (action) {
            is UnavailableAction -> {
                // Keeps the load failure recorded at registration as the cause, so the caller can
                // see which dependency was missing.
                throw IllegalStateException("Cannot execute sample with id $id", action.reason)
            }
            is ExecutableAction -> {
                action.callback.invoke(context)
            }
            null -> {
                throw NoSuchElementException("Unable to find sample with id $id")
            }
        }
    }

    /**
     * Registers an entry with a null id, which can only be reached through the actions list and
     * never through executeById.
     */
    fun add(
        label: CharSequence,
        callback: (Context) -> Unit,
    ) {
        mutableActions.add(
            ExecutableAction(
                id = null,
                label = label,
                callback = callback,
            ),
        )
    }

    fun add(
        id: String,
        label: CharSequence,
        callback: (Context) -> Unit,
    ) {
        mutableActions.add(
            ExecutableAction(
                id = id,
                label = label,
                callback = callback,
            ),
        )
    }

    /**
     * Any Throwable from check, including class-loading errors, is caught, so one missing module
     * marks only its own action unavailable and never stops the rest of init.
     */
    private inline fun add(
        id: String,
        label: CharSequence,
        check: () -> Unit,
        noinline callback: (Context) -> Unit
    ) {
        try {
            check.invoke()
            mutableActions.add(
                ExecutableAction(
                    id = id,
                    label = label,
                    callback = callback,
                ),
            )
        } catch (t: Throwable) {
            mutableActions.add(
                UnavailableAction(
                    id = id,
                    label = label,
                    reason = t,
                ),
            )
        }
    }

    /**
     * Reading a class literal forces that class to load, so a missing module fails here; wrapping
     * the error in IllegalStateException adds the artifact name and keeps the original failure as
     * the cause.
     */
    private inline fun dependency(name: String, block: () -> Unit) {
        try {
            block.invoke()
        } catch (t: Throwable) {
            throw IllegalStateException("Unavailable dependency $name", t)
        }
    }

    private fun checkCrashReport() {
        dependency("ru.ok.tracer:tracer-crash-report") { TracerCrashReport::class.java.name }
    }

    private fun checkOpenTelemetry() {
        dependency("ru.ok.tracer:tracer-opentelemetry") { TracerOpenTelemetry::class.java.name }
    }

    /**
     * The label is display text only; lookup in executeById uses id alone.
     */
    sealed class Action {
        abstract val id: String?
        abstract val label: CharSequence
    }

    class ExecutableAction internal constructor(
        override val id: String?,
        override val label: CharSequence,
        val callback: (Context) -> Unit,
    ) : Action()

    /**
     * The reason holds the Throwable caught while running the check, and executeById passes it on
     * as the cause of its exception.
     */
    class UnavailableAction internal constructor(
        override val id: String?,
        override val label: CharSequence,
        val reason: Throwable?,
    ) : Action()
}
