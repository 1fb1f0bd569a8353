/*
 * Tests TracerSampleManager through its actions list and executeById. Each built-in sample is
 * checked by what the module classes log under their own tags, read back through ShadowLog. Most
 * tests call the manager loaded by the test's own class loader, so entries added by add() remain
 * in that singleton. executeIsolated instead loads a fresh copy of the ru.ok.tracer classes, so
 * that a stopped Tracer or a hidden class affects only that one call.
 */
package ru.ok.tracer.extras.sample

import android.content.Context
import android.os.Looper
import java.io.File
import java.lang.reflect.InvocationTargetException
import java.net.URLClassLoader
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowTrace

@RunWith(RobolectricTestRunner::class)
class TracerSampleManagerTest {

    private val context: Context = RuntimeEnvironment.getApplication()

    private fun execute(id: String) = TracerSampleManager.executeById(context, id)

    private fun logs(tag: String) = ShadowLog.getLogsForTag(tag).map { it.msg }

    /**
     * Runs the ids through executeById of a TracerSampleManager loaded anew with the stand-ins, so
     * that their state is their own, and with the class named hidden missing. The JNI library loads
     * in one class loader only, so TracerSampleNative comes from the test's.
     */
    private fun executeIsolated(vararg ids: String, hidden: String? = null) {
        // Reads classes from target/classes and falls back to the test's loader for anything it
        // does not define itself.
        val loader = object : URLClassLoader(arrayOf(File("target/classes").toURI().toURL()), javaClass.classLoader) {
            override fun loadClass(name: String, resolve: Boolean): Class<*> = when {
                // Throwing here makes the named class appear absent to every class defined by this
                // loader.
                name == hidden -> throw ClassNotFoundException(name)
                // Classes under ru.ok.tracer are defined child-first by this loader, under the
                // per-name lock. findLoadedClass returns a copy that is already defined, because
                // defining the same name twice in one loader fails with a LinkageError. Names
                // ending in Native go to the parent.
                name.startsWith("ru.ok.tracer.") && !name.endsWith("Native") ->
                    synchronized(getClassLoadingLock(name)) { findLoadedClass(name) ?: findClass(name) }
                else -> super.loadClass(name, resolve)
            }
        }
        // This Class differs from the test's TracerSampleManager, so it can only be called by
        // reflection.
        val manager = loader.loadClass(TracerSampleManager::class.java.name)
        try {
            // A Kotlin object keeps its single instance in the static INSTANCE field.
            val instance = manager.getField("INSTANCE").get(null)
            val executeById = manager.getMethod("executeById", Context::class.java, String::class.java)
            ids.forEach { executeById.invoke(instance, context, it) }
        } catch (e: InvocationTargetException) {
            // Method.invoke wraps whatever the target throws, so the wrapper is unwrapped to let
            // assertThrows see the manager's own exception type.
            throw e.targetException
        }
    }

    @Test
    fun actionsListBuiltInsInOrderThenAddedOnes() {
        val builtIns = ("disable crash oom segfault anr fatal non-fatal report-thread debug sampled_trace systrace " +
            "disk_usage heap_dump sample_text ot-log ot-meter ot-collect ot-start ot-event ot-crash-report ot-end drop").split(" ")
        assertEquals(builtIns, TracerSampleManager.actions.take(builtIns.size).map { it.id })
        // Every module class is on the test classpath, so no entry, built-in or added, is expected
        // to be an UnavailableAction.
        assertTrue(TracerSampleManager.actions.all { it is TracerSampleManager.ExecutableAction })

        var received: Context? = null
        TracerSampleManager.add("Without Id") {}
        TracerSampleManager.add("with-id", "With Id") { received = it }
        // An entry added without an id is expected to report a null id.
        assertEquals(listOf(null to "Without Id", "with-id" to "With Id"),
            TracerSampleManager.actions.takeLast(2).map { it.id to it.label })
        execute("with-id")
        assertSame(context, received)
    }

    @Test
    fun lookupFindsOnlyTheFirstEntryOfAnId() {
        val calls = mutableListOf<String>()
        TracerSampleManager.add("twice", "First") { calls += "first" }
        // The same id may be added twice. Lookup runs only the first entry with that id.
        TracerSampleManager.add("twice", "Second") { calls += "second" }
        TracerSampleManager.add("No Id") { calls += "no id" }
        execute("twice")
        assertEquals(listOf("first"), calls)

        // A label is not an id, so an entry added without an id cannot be found by its label.
        for (id in listOf("nope", "No Id")) {
            val error = assertThrows(NoSuchElementException::class.java) { execute(id) }
            assertEquals("Unable to find sample with id $id", error.message)
        }
    }

    @Test
    fun entryWhoseModuleIsMissingCannotRun() {
        val error = assertThrows(IllegalStateException::class.java) {
            executeIsolated("disk_usage", hidden = "ru.ok.tracer.disk.usage.DiskUsage")
        }
        assertEquals("Cannot execute sample with id disk_usage", error.message)
        assertEquals("Unavailable dependency ru.ok.tracer:tracer-disk-usage", error.cause?.message)
        // Resolving a class the loader cannot find raises NoClassDefFoundError. The manager is
        // expected to wrap it first in an error that names the artifact, then in the
        // IllegalStateException.
        assertTrue(error.cause?.cause is NoClassDefFoundError)
    }

    @Test
    fun disableStopsLaterReports() {
        // Runs isolated because Tracer.stop sets a flag that lasts as long as the class does. The
        // first debug report is logged as sent. After disable, the second is logged at warn level
        // with the "not sent" prefix, under the same tag.
        executeIsolated("debug", "disable", "debug")
        val reports = logs("Tracer.CrashReport")
        assertTrue(reports[0].startsWith("report: severity=DEBUG"))
        assertTrue(reports[1].startsWith("Tracer is stopped, not sent: report: severity=DEBUG"))
        assertEquals(listOf("Tracer stopped: nothing more is sent"), logs("Tracer"))
    }

    @Test
    fun crashThrowsToTheCaller() {
        // The crash action does not catch its RuntimeException, so it reaches executeById's caller
        // with the message ":)".
        assertEquals(":)", assertThrows(RuntimeException::class.java) { execute("crash") }.message)
    }

    @Test
    fun anrBlocksTheMainLooper() {
        execute("anr")
        // The test checks only that the anr action leaves the main looper with work it has not
        // finished.
        assertFalse(shadowOf(Looper.getMainLooper()).isIdle)
    }

    @Test
    fun crashReportsOfEachKind() {
        val thread = Thread.currentThread().name
        // Each pair maps an id to the start of its expected report. debug shows origin=null
        // because report() passes no origin. report-thread dumps the calling thread's own stack,
        // whose top frame lies in a java. class.
        for ((id, report) in listOf(
            "fatal" to "fatal: severity=ERROR thread=$thread origin=JAVA\njava.lang.RuntimeException: :)",
            "non-fatal" to "non-fatal: severity=ERROR thread=$thread origin=JAVA\njava.lang.RuntimeException: :)",
            "report-thread" to "fatal thread: severity=ERROR thread=$thread origin=JAVA\n\tat java.",
            "debug" to "report: severity=DEBUG thread=$thread origin=null\njava.lang.IllegalArgumentException: Test exception",
        )) {
            // Clearing first lets single() see only the report of the current id.
            ShadowLog.clear()
            execute(id)
            val logged = logs("Tracer.CrashReport").single()
            assertTrue(logged, logged.startsWith(report))
            // The stack text must name TracerSampleManager, which shows that the report was made
            // from the manager's call path.
            assertTrue(logged, "TracerSampleManager" in logged)
        }
    }

    @Test
    fun sampledTraceNamesTheWorkload() {
        execute("sampled_trace")
        val profile = logs("Tracer.SampledTrace").single().lines()
        assertTrue(profile[0], Regex("\\d+ samples, most frequent frames:").matches(profile[0]))
        // The line after the header holds the most frequent top frame, formatted as "count
        // class.method". The prime search spends most of its second inside isPrime, so isPrime
        // ranks first.
        assertTrue(profile[1], profile[1].endsWith(" ru.ok.tracer.extras.sample.TracerSampleSamplingTrace.isPrime"))
    }

    @Test
    fun systraceRunsSectionsDuringACapture() {
        execute("systrace")
        // ShadowTrace records the sections in the order they ended.
        assertEquals(listOf("tracer-sample:generate", "tracer-sample:sort"), ShadowTrace.getPreviousSections().toList())
        val capture = logs("Tracer.Systrace")
        assertEquals("capture started", capture[0])
        assertTrue(capture[1], Regex("capture ended after \\d+ ms").matches(capture[1]))
    }

    @Test
    fun diskUsageSumsTheFilesThere() {
        execute("disk_usage")
        // The sample writes 1024 bytes plus 64 * 1024 bytes, so 1024 + 65536 = 66560 bytes in 2
        // files. The nested directory is not counted.
        assertTrue(logs("Tracer.DiskUsage").single().endsWith(": 66560 bytes in 2 files"))
    }

    @Test
    fun heapDumpIsWritten() {
        execute("heap_dump")
        val size = Regex("heap dump of (\\d+) bytes").matchEntire(logs("Tracer.HeapDumps").single())!!.groupValues[1]
        // The dump is of the whole running JVM, so it must be larger than 1,000,000 bytes.
        assertTrue(size, size.toLong() > 1_000_000)
    }

    @Test
    fun sampleTextIsUploadedAndDeleted() {
        execute("sample_text")
        val (bytes, paragraph, sentence) = Regex("ABRACADABRA: (\\d+) bytes, paragraph=(\\d+), sentence=(\\d+)")
            .matchEntire(logs("Tracer.UserSample").single())!!.groupValues.drop(1).map { it.toLong() }
        // The text is random, so only these bounds between the logged numbers are checked, not
        // exact values.
        assertTrue(sentence >= 1 && paragraph >= sentence - 1 && bytes > paragraph + sentence)
        // The sample's file in filesDir must be gone once the upload has been logged.
        assertFalse(context.filesDir.resolve("sample.txt").exists())
    }

    @Test
    fun abracadabraIsRandomSentences() {
        val text = generateAbracadabra()
        // Matches one or more runs of lowercase words, each run ending with '.', joined by single
        // spaces. The generator makes 3 to 7 sentences of 2 to 9 words, each word 1 to 9 letters
        // long.
        assertTrue(text, Regex("[a-z]+( [a-z]+)*\\.( [a-z]+( [a-z]+)*\\.)*").matches(text))
        assertTrue(List(5) { generateAbracadabra() }.any { it != text })
    }

    @Test
    fun dropIsMadeFromItsOwnThread() {
        execute("drop")
        // The drop is made on a thread named tracer-sample. Joining that thread ensures its log
        // line exists before the assertion.
        Thread.getAllStackTraces().keys.filter { it.name == "tracer-sample" }.forEach { it.join() }
        assertEquals(listOf("drop (test, sample_executed) from thread tracer-sample"), logs("Tracer.Drop"))
    }
}
