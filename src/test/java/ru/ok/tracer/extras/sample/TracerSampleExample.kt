/*
 * The README's example, run by `mvn -q test-compile exec:exec -Dids=...`: does a host app's part
 * under Robolectric. Registers one action through each public add overload, prints every entry
 * of TracerSampleManager.actions, then runs each id of -Dids in order, idling the main looper after
 * each as a running app would. A crash fails the run, so JUnitCore exits with status 1.
 */
package ru.ok.tracer.extras.sample

import android.os.Looper
import android.util.Log
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class TracerSampleExample {

    @Test
    fun run() {
        ShadowLog.stream = System.out
        val context = RuntimeEnvironment.getApplication()
        TracerSampleManager.add("Say Hello") { Log.i("Tracer.Example", "Hello") }
        TracerSampleManager.add("hello", "Say Hello By Id") { Log.i("Tracer.Example", "Hello from ${it.packageName}") }
        TracerSampleManager.actions.forEach {
            val reason = (it as? TracerSampleManager.UnavailableAction)?.let { action -> "\tunavailable: ${action.reason}" }
            println("${it.id}\t${it.label}${reason.orEmpty()}")
        }
        System.getProperty("ids").orEmpty().split(',').filter { it.isNotBlank() }.forEach { id ->
            println("== $id")
            try {
                TracerSampleManager.executeById(context, id)
            } catch (t: RuntimeException) {
                // Only the manager's own errors are printed; any other throw crashes the app.
                if (t !is IllegalStateException && t !is NoSuchElementException) throw t
                println("$id threw $t" + t.cause?.let { cause -> ", caused by $cause" }.orEmpty())
            }
            shadowOf(Looper.getMainLooper()).idle()
        }
    }
}
