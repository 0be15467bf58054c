/*
 * Host stand-in for what a device's package installer and kernel give the app and Robolectric
 * leaves unset: the native library directory (this build's target/native: this machine's glibc
 * loader as libld-linux.so and the JNI libraries), the process id, and, where a job asks for one,
 * a debuggable build. A device's runtime also sets up its native graphics when it starts, where
 * Robolectric's does it on first use, on whatever thread that is (the stage's and the game
 * screen's builders draw off the main thread): it is done here first, on the main thread.
 */
package app.alveria.host

import android.app.Application
import android.content.pm.ApplicationInfo
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import app.alveria.R
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowProcess
import java.io.File

object Host {
    /** The Maven build folder (surefire passes it; the start command too). */
    val target = File(System.getProperty("alveria.target") ?: "target").absoluteFile

    fun prepare(debuggable: Boolean = false): Application {
        val app = RuntimeEnvironment.getApplication()
        app.applicationInfo.nativeLibraryDir = File(target, "native").path
        app.applicationInfo.flags = if (debuggable) app.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
            else app.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE.inv()
        ShadowProcess.setPid(ProcessHandle.current().pid().toInt())
        if (!graphicsReady) startGraphics(app)
        return app
    }

    private var graphicsReady = false

    private fun startGraphics(app: Application) {
        val bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)
        Canvas(bitmap).drawText("A", 0f, 8f, Paint().apply { typeface = app.resources.getFont(R.font.titillium_web_regular) })
        val png = File.createTempFile("host", ".png")
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        BitmapFactory.decodeFile(png.path)
        png.delete()
        graphicsReady = true
    }
}
