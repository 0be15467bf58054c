/*
 * The app's start in this host: Robolectric creates the application from the manifest and launches
 * its MAIN/LAUNCHER activity, runs the main looper a while, prints the texts on the screen and
 * writes a PNG of it to target/start.png. Run by the README's start command; not one of the tests.
 */
package app.alveria.host

import android.app.Activity
import android.content.Intent
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import android.os.Looper
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        val app = Host.prepare()
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val main = Class.forName(launcher.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(main, Intent(launcher)).setup().get()
        repeat(50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
        println("== ${activity::class.java.name} ==")
        Screen.texts().forEach { println(it) }
        val png = File(Host.target, "start.png")
        Screen.png(png)
        println("Screen written to $png")
    }
}
