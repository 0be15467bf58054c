/*
 * The app's start in this host: the stand-in download server serves the stand-in game data, the
 * setting points the installer's native helper at it, and Robolectric creates the application from
 * the manifest and launches its MAIN/LAUNCHER activity. The start chooses the edition and starts
 * the download, printing the texts on the screen at each step, and writes a PNG of the finished
 * download to target/start.png. Run by the README's start command; not one of the tests.
 */
package app.alveria.host

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import android.os.Looper
import java.io.File

@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        val app = Host.prepare()
        DownloadServer().use { server ->
            System.setProperty("alveria.manifest.base", server.base)
            val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
            @Suppress("UNCHECKED_CAST")
            val main = Class.forName(launcher.component!!.className) as Class<Activity>
            val activity = Robolectric.buildActivity(main, Intent(launcher)).setup().get()
            println("== ${activity::class.java.name} ==")
            show("What do you want to play?")
            (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 0, 0)
            show("Start Download")
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            show("Ready!")
            val png = File(Host.target, "start.png")
            Screen.png(png)
            println("Screen written to $png")
            var next: Intent? = null
            until { next = shadowOf(activity).nextStartedActivity; next != null }
            println("== then ${next?.component?.className} ==")
        }
    }

    /** Runs the main looper until [text] is on the screen, then prints the screen. */
    private fun show(text: String) {
        until { text in Screen.texts() }
        println("-- ${Screen.texts().joinToString(" | ")}")
    }

    /** Runs the main looper until [done] or 20 s pass. */
    private fun until(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        while (!done() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }
}
