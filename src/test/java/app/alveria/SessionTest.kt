/*
 * Runs real game sessions against the stub game and checks what Session starts, writes and
 * reports. Each test starts a session through startTestSession and drives Session's calls. It then
 * reads back the game's log, the config file, /proc entries or the states a listener recorded. The
 * listener appends Session.state on every call, so the exact order of transitions can be asserted
 * once the main looper is idled. tearDown detaches it and stops any session a test leaves running,
 * so the next test starts from STOPPED.
 */
package app.alveria

import android.app.Application
import android.os.Looper
import app.alveria.host.Host
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SessionTest {
    private val app: Application = Host.prepare()
    private val paths = Paths(app)
    private val heard = mutableListOf<Session.State>()
    /**
     * The state is recorded at the time of each call rather than just counting calls, so heard
     * lists every transition the session announced.
     */
    private val listener: () -> Unit = { heard += Session.state }

    @After
    fun tearDown() {
        Session.removeListener(listener)
        if (Session.state != Session.State.STOPPED) stopTestSession()
    }

    private fun gameLog() = File(paths.logs, "game.log").readText()

    private fun awaitLog(text: String) {
        val deadline = System.currentTimeMillis() + 10_000
        // Polls every 50 ms for up to ten seconds, since the game writes its log from its own
        // process; if the text never comes, the final assert prints the whole log.
        while (text !in gameLog() && System.currentTimeMillis() < deadline) Thread.sleep(50)
        assertTrue(gameLog(), text in gameLog())
    }

    /**
     * Reads Session's private static gamePid by reflection; getInt(null) works only because the
     * field is static.
     */
    private fun gamePid() = Session::class.java.getDeclaredField("gamePid").apply { isAccessible = true }.getInt(null)

    private fun awaitProcState(pid: Int, states: String) {
        val deadline = System.currentTimeMillis() + 2_000
        // The state letter follows the last ") " because the command name in parentheses may
        // itself contain spaces or brackets.
        fun state() = File("/proc/$pid/stat").readText().substringAfterLast(") ")[0]
        while (state() !in states && System.currentTimeMillis() < deadline) Thread.sleep(20)
        assertTrue(state() in states)
    }

    @Test
    fun startRunsTheGame() {
        File(paths.gameData, "saves").mkdirs()
        val save = File(paths.gameData, "saves/base.zip").apply { writeText("save") }
        // A half-written temporary save sits beside a real one: after start the temporary file is
        // gone and the real save is kept.
        val temporary = File(paths.gameData, "saves/base.tmp.zip").apply { writeText("half") }
        Settings.setDriver(app, Drivers.CPU)
        Settings.setDriverOptions(app, "MESA_GL_VERSION_OVERRIDE=4.5 junk")
        Settings.setFpsCounter(app, true)
        Session.addListener(listener)
        startTestSession(app)
        // Idling the main looper delivers the listener calls Session posts there, so heard is
        // checked only afterwards.
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(Session.State.RUNNING, Session.state)
        assertEquals(listOf(Session.State.RUNNING), heard)
        assertTrue(save.exists())
        assertFalse(temporary.exists())
        // The game binary's path in the process's cmdline shows that the recorded pid belongs to
        // the game.
        assertTrue(paths.gameBinary.path in File("/proc/${gamePid()}/cmdline").readText())
        awaitLog("Initialised OpenGL")
        val log = gameLog()
        for (line in listOf("argv 1 --config", "env LIBGL_ALWAYS_SOFTWARE=1", "env GALLIUM_DRIVER=llvmpipe",
                "env MESA_GL_VERSION_OVERRIDE=4.5", "env GALLIUM_HUD=simple,fps", "env TZ=UTC", "env SDL_VIDEO_DRIVER=x11",
                "env SDL_VIDEO_X11_SCALING_FACTOR=0.27", "env SDL3_DYNAMIC_API=${paths.lib}/libSDL3.so.0"))
            // Each expected argument or environment line is matched as a substring of the log,
            // with the line itself as the failure message.
            assertTrue(line, line in log)
        val config = paths.config.readText()
        assertTrue(config.startsWith("; version=13\n") && "custom-proportional-ui-scale=1.25" in config)
    }

    @Test
    fun startWritesConfig() {
        paths.config.parentFile!!.mkdirs()
        // The prior config has an unrelated section plus existing graphics and interface keys, so
        // the test can check what is kept, changed and merged.
        paths.config.writeText("; version=13\n[other]\nfoo=1\n\n[graphics]\nshow-smoke=true\ngraphics-quality=low\n\n[interface]\nui-scale-mode=auto\n")
        File(paths.files, "drivers/panvk-1").mkdirs()
        File(paths.files, "drivers/panvk-1/driver.json").writeText("""{"name": "PanVK", "detail": "test"}""")
        Settings.setDriver(app, "panvk-1")
        Settings.setLightGraphics(app, true)
        startTestSession(app)
        stopTestSession()
        val light = paths.config.readText()
        for (line in listOf("[other]\nfoo=1\n", "read-data=${paths.game}/data\n", "write-data=${paths.gameData}\n",
                "input-method=game-controller", "graphics-quality=high", "gpu-accelerated-compression=false",
                "gpu-accelerated-mipmap-compression=false", "show-smoke=false", "show-fog=false", "ui-scale-mode=auto"))
            assertTrue(line, line in light)
        // A single [graphics] header shows the existing section was updated in place, not appended
        // a second time.
        assertEquals(1, Regex("\\[graphics]").findAll(light).count())
        assertFalse("custom-proportional-ui-scale" in light)

        Settings.setLightGraphics(app, false)
        startTestSession(app)
        stopTestSession()
        val undone = paths.config.readText()
        // With light graphics off, keys it had set to false read true again, and show-smoke still
        // appears only once.
        assertTrue("show-smoke=true" in undone && "show-space-dust=true" in undone)
        assertEquals(1, Regex("show-smoke").findAll(undone).count())
    }

    @Test
    fun pauseResumeAndQuitLingeringGame() {
        // The stub game ignores SIGTERM here, so quitting has to go beyond the first signal.
        Settings.setDriverOptions(app, "STUB_IGNORE_SIGTERM=1")
        Session.addListener(listener)
        val looper = shadowOf(Looper.getMainLooper())
        startTestSession(app)
        looper.idle()
        val pid = gamePid()
        awaitLog("Initialised OpenGL")
        Session.pause()
        looper.idle()
        // "T" in /proc stat is the stopped state after pause; after resume, either running or
        // sleeping is accepted.
        awaitProcState(pid, "T")
        Session.resume()
        looper.idle()
        awaitProcState(pid, "RS")

        Session.quit()
        looper.idle()
        Thread.sleep(300)
        // 300 ms after quit the process is still alive, because it ignored the signal.
        assertTrue(File("/proc/$pid").exists())
        // Advancing the main looper's clock by ten seconds lets any delayed step Session posted
        // there run, and only then does the session reach STOPPED.
        looper.idleFor(Duration.ofSeconds(10))
        awaitStopped()
        assertEquals(listOf(Session.State.RUNNING, Session.State.PAUSED, Session.State.RUNNING,
                Session.State.QUITTING, Session.State.STOPPED), heard)
        // A game ended by quit is not recorded as a failure.
        assertNull(Session.lastFailure)
    }

    @Test
    fun failedGameSetsLastFailure() {
        Settings.setDriverOptions(app, "STUB_EXIT_STATUS=3")
        startTestSession(app)
        awaitStopped()
        // The stub game's exit status 3 comes back as lastFailure.
        assertEquals(3, Session.lastFailure)
    }

    @Test
    fun watchdogKillsWindowlessGame() {
        Settings.setDriverOptions(app, "STUB_NO_WINDOW=1")
        startTestSession(app)
        awaitStopped()
        // A game that never opens a window is ended and flagged through noWindow.
        assertTrue(Session.noWindow)
    }

    @Test
    fun runToolHasItsOwnLog() {
        Runtime.install(app)
        // The tool runs from the installed runtime; exit 0 and a non-empty log named after the
        // tool show its output went to a log of its own.
        assertEquals(0, Session.runTool(app, "alveria-probe").waitFor())
        assertTrue(File(paths.logs, "alveria-probe.log").readText().isNotBlank())
    }
}
