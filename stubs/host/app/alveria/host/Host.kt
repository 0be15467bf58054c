/*
 * Host stand-in for what a device's package installer and kernel give the app and Robolectric
 * leaves unset: the native library directory (this build's target/native: this machine's glibc
 * loader as libld-linux.so and the JNI libraries), the process id, and, where a job asks for one,
 * a debuggable build.
 */
package app.alveria.host

import android.app.Application
import android.content.pm.ApplicationInfo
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
        return app
    }
}
