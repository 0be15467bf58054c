package app.alveria

import android.app.Application
import android.os.Looper
import app.alveria.host.Host
import java.io.File
import org.robolectric.Shadows.shadowOf

/*
 * Game sessions for tests. /system/bin/app_process can't exist here, so a live `sleep` stands in
 * for the running X server (set as Session's xServer, with its socket file made): startX then
 * returns at once, and everything after it runs as in the app.
 */

/** Copies the stand-in game (built into target/stub-game) into filesDir/game. */
fun installStubGame(app: Application) {
    val paths = Paths(app)
    File(Host.target, "stub-game").copyRecursively(paths.game, overwrite = true)
    paths.gameBinary.setExecutable(true)
}

/** Starts a session with the runtime and the stand-in game installed. */
fun startTestSession(app: Application) {
    Runtime.install(app)
    val paths = Paths(app)
    if (!paths.gameBinary.exists()) installStubGame(app)
    paths.xSocket.parentFile!!.mkdirs()
    paths.xSocket.createNewFile()
    Session::class.java.getDeclaredField("xServer").apply { isAccessible = true }
        .set(null, ProcessBuilder("sleep", "600").start())
    Session.start(app)
}

/** Waits (a short poll with a deadline) until the session is back to STOPPED, its listeners told. */
fun awaitStopped() {
    val deadline = System.currentTimeMillis() + 15_000
    while (Session.state != Session.State.STOPPED && System.currentTimeMillis() < deadline) Thread.sleep(50)
    // The game's exit is handled under Session's lock, which it holds until the listeners' call is posted
    synchronized(Session) {}
    shadowOf(Looper.getMainLooper()).idle()
    check(Session.state == Session.State.STOPPED) { "The session didn't stop" }
}

/** Quits the session and waits until it has stopped. */
fun stopTestSession() {
    Session.quit()
    awaitStopped()
}
