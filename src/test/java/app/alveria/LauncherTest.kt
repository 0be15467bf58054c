/*
 * Drives LauncherActivity under Robolectric the way a user would: it clicks visible texts, answers
 * the document picker and reads the screen's views. It covers playing and quitting, error texts,
 * importing the game archive, settings reaching the game's environment and config, driver import
 * and removal, and the update offer. Work runs on other threads while the Choreographer is paused,
 * so until alternates fake looper time with real sleeps. launcher holds the current activity
 * controller, so open and tearDown can close it. Session is global, and tearDown stops any session
 * a test left running so the next test starts stopped.
 */
package app.alveria

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ScrollView
import android.widget.TextView
import app.alveria.controller.ControllerView
import app.alveria.host.Host
import app.alveria.host.ReleaseServer
import app.alveria.host.Screen
import app.alveria.ui.BarView
import app.alveria.ui.Dropdown
import app.alveria.ui.Factorio
import app.alveria.ui.dpi
import com.termux.x11.MainActivity
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FilterInputStream
import java.io.SequenceInputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import java.util.concurrent.CountDownLatch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.fakes.BaseCursor
import org.robolectric.shadows.ShadowChoreographer

@RunWith(RobolectricTestRunner::class)
class LauncherTest {
    private val app: Application = Host.prepare()
    private val paths = Paths(app)
    private val main = shadowOf(Looper.getMainLooper())
    /**
     * The controller of the launcher now open, or null before the first open.
     */
    private var launcher: ActivityController<LauncherActivity>? = null

    init {
        // The stage's frames come as the clock moves on, not all at once.
        ShadowChoreographer.setPaused(true)
    }

    @After
    fun tearDown() {
        // Its Session listener goes with it, so later tests' sessions don't reach this launcher
        launcher?.pause()?.stop()?.destroy()
        // Stops only a session the test left running, so tests that already stopped theirs are not
        // stopped twice.
        if (Session.state != Session.State.STOPPED) stopTestSession()
    }

    /** Opens the launcher by name, as the installer and the game screen do, after closing the last one. */
    private fun open(): Activity {
        launcher?.pause()?.stop()?.destroy()
        // Each round sets up a fresh activity from an intent naming the class, then runs 100 ms of
        // looper time so its first frames are drawn.
        return Robolectric.buildActivity(LauncherActivity::class.java, Intent().setClassName(app, "app.alveria.LauncherActivity"))
            .setup().also { launcher = it; main.idleFor(Duration.ofMillis(100)) }.get()
    }

    /** Runs the main looper until [done], for at most 20 s. */
    private fun until(what: String, done: () -> Boolean) {
        // The deadline uses real time because the awaited work runs on other threads. Each round
        // gives 50 ms of looper time and 10 ms of real time, and a timeout lists what the screen
        // shows.
        val deadline = System.currentTimeMillis() + 20_000
        while (!done()) {
            check(System.currentTimeMillis() < deadline) { "No $what; on screen: ${Screen.texts()}" }
            main.idleFor(Duration.ofMillis(50))
            Thread.sleep(10)
        }
    }

    /**
     * Depth-first, with each view before its children; the first screen root is the default.
     */
    private fun views(view: View = Screen.roots().first()): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())

    private fun shown(text: String) = Screen.texts().any { it.startsWith(text) }
    /**
     * The error is the first TextView painted in Factorio.ERROR, or null when none is.
     */
    private fun error() = Screen.roots().flatMap(::views).filterIsInstance<TextView>().find { it.currentTextColor == Factorio.ERROR }?.text?.toString()

    private fun click(text: String) {
        // The last shown match is taken, so a text in a later root or deeper view beats an earlier
        // one with the same start. With no match, last throws NoSuchElementException.
        Screen.roots().flatMap(::views).filterIsInstance<TextView>().last { it.isShown && it.text.startsWith(text) }.performClick()
        main.idleFor(Duration.ofMillis(100))
    }

    /** Opens the dropdown showing [current] and picks [option] in its list. */
    private fun choose(current: String, option: String) {
        click(current)
        click(option)
    }

    /** Answers the document picker the launcher opened with [uri]. */
    private fun pick(activity: Activity, uri: Uri) {
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.action)
        // The picked document goes back to the activity as a successful result for the same
        // request.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    /** A document with its size from its provider, whose reading stops at [held] bytes until [gate] opens. */
    private fun document(bytes: ByteArray, held: Int, gate: CountDownLatch): Uri {
        val uri = Uri.parse("content://documents/game.tar.xz")
        // The first held bytes can be read at once; any read of the rest blocks until gate counts
        // down.
        val rest = object : FilterInputStream(ByteArrayInputStream(bytes, held, bytes.size - held)) {
            override fun read(b: ByteArray, off: Int, len: Int) = gate.await().let { super.read(b, off, len) }
        }
        shadowOf(app.contentResolver).registerInputStream(uri, SequenceInputStream(ByteArrayInputStream(bytes, 0, held), rest))
        // The cursor reports the whole length for any column asked, which gives the import a size
        // to measure progress against.
        shadowOf(app.contentResolver).setCursor(uri, object : BaseCursor() {
            override fun moveToFirst() = true
            override fun getLong(column: Int) = bytes.size.toLong()
            override fun close() = Unit
        })
        return uri
    }

    /** Stands in for the running X server, as startTestSession does, so that Play's Session.start goes on. */
    private fun standInX() = Session::class.java.getDeclaredField("xServer").apply { isAccessible = true }
        .set(null, ProcessBuilder("sleep", "600").start())

    private fun started(activity: Activity) = shadowOf(activity).nextStartedActivity

    /**
     * The command's output goes to the test's own console, and any exit status other than 0 fails
     * the test.
     */
    private fun run(vararg command: String) = assertEquals(0, ProcessBuilder(*command).inheritIO().start().waitFor())

    @Test
    fun playsQuitsAndTellsWhatWentWrong() {
        Settings.setCheckForUpdates(app, false)
        installStubGame(app)
        var activity = open()
        // The factory screenshot waits until no thread named alveria-stage is alive.
        until("factory") { Thread.getAllStackTraces().keys.none { it.name == "alveria-stage" } }
        main.idleFor(Duration.ofSeconds(1))
        Screen.png(File(Host.target, "launcher-factory.png"))
        assertFalse(shown("Quit"))

        standInX()
        click("Play")
        // Play is expected to reach a RUNNING session, finish the launcher and start MainActivity.
        until("game screen") { Session.state == Session.State.RUNNING && activity.isFinishing }
        assertEquals(MainActivity::class.java.name, started(activity).component!!.className)
        assertTrue(Runtime.isInstalled(app))

        activity = open()
        click("Quit")
        // Quit is expected to bring the session to STOPPED and remove the Quit button.
        until("stop") { Session.state == Session.State.STOPPED && !shown("Quit") }
        assertTrue(shown("Play"))

        // Each stub option makes the game end in a different way, paired with the error text the
        // reopened launcher must show for it.
        for ((options, told) in listOf("STUB_EXIT_STATUS=3" to "The game stopped with exit status 3.",
                "STUB_NO_WINDOW=1" to "The game couldn't open a window with this driver.")) {
            Settings.setDriverOptions(app, options)
            standInX()
            click("Play")
            until("exit") { activity.isFinishing && Session.state == Session.State.STOPPED }
            activity = open()
            assertEquals(told, error())
        }
    }

    @Test
    fun importsTheGameArchive() {
        Settings.setCheckForUpdates(app, false)
        val archive = File(app.cacheDir, "game.tar.xz")
        // tar -J compresses the stub-game folder under Host.target with xz.
        run("tar", "-C", Host.target.path, "-cJf", archive.path, "stub-game")
        // Keeps the first half of the archive's bytes, so it ends partway through.
        val damaged = File(app.cacheDir, "damaged.tar.xz").apply { writeBytes(archive.readBytes().let { it.copyOf(it.size / 2) }) }
        val activity = open()
        main.idleFor(Duration.ofSeconds(1))
        Screen.png(File(Host.target, "launcher-welcome.png"))

        click("Import the game")
        pick(activity, Uri.fromFile(damaged))
        until("error") { error() != null }
        // A failed import leaves no game directory behind.
        assertFalse(paths.game.exists())

        click("Import the game")
        val gate = CountDownLatch(1)
        // Half the archive is held back, so progress can be seen above zero while reading is
        // stuck.
        pick(activity, document(archive.readBytes(), archive.length().toInt() / 2, gate))
        val bar = views().filterIsInstance<BarView>().single()
        until("progress") { bar.fraction > 0f }
        main.idleFor(Duration.ofSeconds(1))
        Screen.png(File(Host.target, "launcher-import.png"))
        assertTrue(shown("Importing the game"))
        gate.countDown()
        until("play") { shown("Play") }
        // Once the gate opens the rest is read, and the imported game binary must be executable.
        assertTrue(paths.gameBinary.canExecute())
    }

    @Test
    fun controlsReachTheGame() {
        Settings.setCheckForUpdates(app, false)
        installStubGame(app)
        // A dense screen offers five resolutions, more than their list shows at once
        RuntimeEnvironment.setQualifiers("+xxhdpi")
        open()
        choose("CPU", "Freedreno")
        choose("High", "Medium")
        choose("None", "10 dp")
        choose("60 fps", "30 fps")
        // The largest entry in resolutionScales(app) is chosen, picked from the list that opens on
        // the current percentage.
        val scale = Settings.resolutionScales(app).last()
        choose("${Settings.resolutionScale(app)}%", "$scale%")
        // Moved through with the dpad, the list keeps the highlighted resolution in view
        val resolution = views().filterIsInstance<Dropdown>().single { it.text == "$scale%" }
        // ENTER opens the list, then four steps down and three up, each sent as a press and a
        // release with 300 ms of looper time between keys.
        for (code in listOf(KeyEvent.KEYCODE_ENTER) + List(4) { KeyEvent.KEYCODE_DPAD_DOWN } + List(3) { KeyEvent.KEYCODE_DPAD_UP }) {
            resolution.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
            resolution.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
            main.idleFor(Duration.ofMillis(300))
            // The last ScrollView is the open list; computeScroll lets a running smooth scroll
            // reach its position before scrollY is read.
            val list = Screen.roots().flatMap(::views).filterIsInstance<ScrollView>().last().apply { computeScroll() }
            // Rounds with no hovered row are skipped rather than failed.
            val row = views(list).singleOrNull { it.isHovered } ?: continue
            assertTrue("${row.top}..${row.bottom} under ${list.scrollY}", row.top >= list.scrollY && row.bottom <= list.scrollY + list.height)
        }
        // Back closes the open list before the other controls are clicked.
        resolution.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        click("Light graphics")
        click("Frame-rate counter")
        views().filterIsInstance<EditText>().single().setText("MESA_DEBUG=1")
        Screen.png(File(Host.target, "launcher-controls.png"))

        standInX()
        click("Edit controls")
        // Edit controls also starts a session, so the test waits until the game has logged OpenGL
        // set up.
        until("game") { Session.state == Session.State.RUNNING && "Initialised OpenGL" in File(paths.logs, "game.log").readText() }
        val log = File(paths.logs, "game.log").readText()
        // The factor is the natural scale divided by the chosen one, printed with two decimals and
        // a dot as separator, so a natural scale twice the chosen one gives 2.00.
        val factor = "%.2f".format(java.util.Locale.ROOT, Settings.naturalResolutionScale(app) / scale)
        // Each line ties a choice above to the environment: Freedreno to the kgsl override, the
        // frame-rate counter to the HUD, and the typed text taken as it stands.
        for (line in listOf("env MESA_LOADER_DRIVER_OVERRIDE=kgsl", "env GALLIUM_HUD=simple,fps", "env MESA_DEBUG=1",
                "env SDL_VIDEO_X11_SCALING_FACTOR=$factor"))
            assertTrue(line, line in log)
        val config = paths.config.readText()
        // Medium comes from the quality dropdown, and show-smoke=false follows the Light graphics
        // click.
        assertTrue(config, "graphics-quality=medium" in config && "show-smoke=false" in config)
        assertEquals("30\n", paths.frameRate.readText())

        // MainActivity is built from the intent the launcher started, so it gets the same extras.
        val screen = Robolectric.buildActivity(MainActivity::class.java, started(launcher!!.get())).setup().get()
        // The 10 dp choice is expected as the left margin of lorieView.
        assertEquals(screen.dpi(10), (screen.lorieView.layoutParams as ViewGroup.MarginLayoutParams).leftMargin)
        val pad = views(screen.window.decorView).filterIsInstance<ControllerView>().single()
        // Reads the private editing flag, which should be on because the screen was opened through
        // Edit controls.
        assertTrue(ControllerView::class.java.getDeclaredField("editing").apply { isAccessible = true }.getBoolean(pad))
    }

    /** A minimal arm64 ELF library: one PT_LOAD over the file and a PT_DYNAMIC naming [needed]. */
    private fun driver(vararg needed: String): ByteArray {
        // The string table starts with a NUL, so the first name sits at offset 1. A version text
        // follows the names, and the driver test later expects to see it as Turnip 25.1.0.
        val strings = "\u0000${needed.joinToString("\u0000")}\u0000Mesa 25.1.0\u0000".toByteArray()
        // There is one 16-byte dynamic entry per needed name, plus a string-table entry and a
        // closing zero entry. For two names that is 16 × 4 = 64 bytes.
        val entries = 16L * (needed.size + 2)
        // The 64-byte ELF header and two 56-byte program headers come first, then the dynamic
        // entries, then the strings. For libc.so.6 and libm.so.6 that is 64 + 112 + 64 + 33 = 273
        // bytes.
        val size = 64 + 2 * 56 + entries + strings.size
        val dynamic = 64 + 2 * 56L
        return ByteBuffer.allocate(size.toInt()).order(ByteOrder.LITTLE_ENDIAN).apply {
            // The identity bytes give the magic, 64-bit class, little-endian data and version 1;
            // position(16) leaves the rest of the 16-byte identity zero.
            put(byteArrayOf(0x7F, 'E'.code.toByte(), 'L'.code.toByte(), 'F'.code.toByte(), 2, 1, 1)).position(16)
            // Shared-object type, AArch64 machine, program headers at offset 64 and no section
            // headers; position(64) leaves the remaining header fields zero.
            putShort(3).putShort(183).putInt(1).putLong(0).putLong(64).putLong(0).putInt(0).putShort(64).putShort(56).putShort(2).position(64)
            // The single load segment maps the whole file at address 0, so every virtual address
            // equals its file offset.
            putInt(1).putInt(4).putLong(0).putLong(0).putLong(0).putLong(size).putLong(size).putLong(0)
            // The dynamic segment sits at offset 176 with the same value as its address, sized to
            // the entries and aligned to 8.
            putInt(2).putInt(4).putLong(dynamic).putLong(dynamic).putLong(dynamic).putLong(entries).putLong(entries).putLong(8)
            // Each needed entry points into the string table, and the offset moves on by the
            // name's length plus its NUL. libc.so.6 lands at 1 and libm.so.6 at 11.
            needed.fold(1L) { offset, name -> putLong(1).putLong(offset); offset + name.length + 1 }
            // The string-table entry's address equals the strings' file offset because of the load
            // mapping, and the zero pair after it ends the list.
            putLong(5).putLong(dynamic + entries).putLong(0).putLong(0)
            put(strings)
        }.array()
    }

    @Test
    fun importsChoosesAndRemovesDrivers() {
        Settings.setCheckForUpdates(app, false)
        installStubGame(app)
        val activity = open()
        val bare = File(app.cacheDir, "libvulkan_freedreno.so").apply { writeBytes(driver("libc.so")) }
        click("Import a driver")
        pick(activity, Uri.fromFile(bare))
        // A library that needs libc.so is refused with the Android-build message.
        until("error") { error() == "That driver is built for Android, not Linux: it can't load here" }

        // A Linux build needing only glibc's libraries, which the runtime has
        val folder = File(app.cacheDir, "driver").apply { mkdirs() }
        File(folder, "libvulkan_freedreno.so").writeBytes(driver("libc.so.6", "libm.so.6"))
        val archive = File(app.cacheDir, "turnip.tar.gz")
        // Archiving "." puts the library at the archive's root rather than inside a folder.
        run("tar", "-C", folder.path, "-czf", archive.path, ".")
        click("Import a driver")
        pick(activity, Uri.fromFile(archive))
        until("driver") { shown("Turnip 25.1.0") }
        assertTrue(Drivers.imported(app))
        // After the import the sprite quality is expected to be high.
        assertEquals("high", Settings.spriteQuality(app))

        standInX()
        click("Play")
        val log = File(paths.logs, "game.log")
        until("game") { Session.state == Session.State.RUNNING && "Initialised OpenGL" in log.readText() }
        // The game's log must show VK_DRIVER_FILES pointing at icd.json in the imported driver's
        // library folder.
        assertTrue("env VK_DRIVER_FILES=${File(Drivers.libraries(app), "icd.json")}\n" in log.readText())
        stopTestSession()
        open()
        click("Remove it")
        assertTrue(shown("CPU") && !shown("Turnip") && !shown("Remove it"))
        assertEquals(Drivers.CPU, Drivers.chosen(app))
        // After removal, three drivers are expected to remain in the list, with CPU chosen.
        assertEquals(3, Drivers.all(app).size)
        // The tuneables follow the CPU driver it falls back to
        assertEquals("medium", Settings.spriteQuality(app))
        assertTrue(Settings.lightGraphics(app))
        assertEquals(Settings.startingResolutionScale(app), Settings.resolutionScale(app))
    }

    @Test
    fun offersAndInstallsAnUpdate() {
        val server = ReleaseServer("1.1", listOf("Faster start"), File(Host.target, "app.apk").readBytes())
        server.redirect()
        val checksum = server.checksum
        // The checksum is set to 64 zeros so the first download fails its check; the real one is
        // put back before the second try.
        server.checksum = "0".repeat(64)
        open()
        until("offer") { shown("Update to 1.1") }
        assertTrue(shown("Version 1.1 is out.\n1.1\n• Faster start"))
        Screen.png(File(Host.target, "launcher-update.png"))

        click("Update to 1.1")
        until("refusal") { error() == "The download doesn't match the release's checksum" }

        server.checksum = checksum
        click("Update to 1.1")
        // A session of the package installer for this app, committed: its answer is on its way.
        until("install") { shadowOf(app).broadcastIntents.any { it.action == "app.alveria.UPDATE_INSTALLED" } }
        // Exactly one installer session should exist, and it must be for this app's package.
        assertEquals(app.packageName, app.packageManager.packageInstaller.allSessions.single().appPackageName)

        open()
        // After the install, the reopened launcher still offers the update but no longer shows the
        // release text.
        assertTrue(shown("Update to 1.1") && !shown("Version 1.1"))
    }
}
