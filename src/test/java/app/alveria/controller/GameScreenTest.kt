/*
 * Drives the game screen, MainActivity with its ControllerView, in a running test session, and
 * checks the pad input reaching a guest connected to the input bridge socket. Touches are built as
 * multi-finger MotionEvents from a map of finger ids to points. Control positions come from the
 * same frame geometry ControllerView uses, so taps land on default controls. The guest reads
 * 4-byte records without blocking, and expect decodes them into "button"/"axis" lines and matches
 * them in order, moving a cursor past each match so later expectations see only newer events.
 * Other tests cover the toolbar, the saved layout, hardware pads, keyboard mode, the save-preview
 * border and how the screen follows the session's state.
 */
package app.alveria.controller

import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.PointF
import android.graphics.drawable.BitmapDrawable
import android.hardware.input.InputManager
import android.os.Looper
import android.os.SystemClock
import android.view.HapticFeedbackConstants
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import android.widget.ImageView
import app.alveria.InputBridge
import app.alveria.LauncherActivity
import app.alveria.Paths
import app.alveria.Session
import app.alveria.Settings
import app.alveria.host.Host
import app.alveria.host.Screen
import app.alveria.startTestSession
import app.alveria.stopTestSession
import com.termux.x11.MainActivity
import com.termux.x11.R
import java.io.File
import java.net.StandardProtocolFamily
import java.net.UnixDomainSocketAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.channels.SocketChannel
import java.nio.file.Files
import java.time.Duration
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.InputDeviceBuilder
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@RunWith(RobolectricTestRunner::class)
class GameScreenTest {
    private lateinit var app: Application
    private lateinit var screen: MainActivity
    private lateinit var pad: ControllerView
    private val main get() = shadowOf(Looper.getMainLooper())
    /**
     * Kept sorted by id, so a finger's pointer index in each event is its rank among the fingers
     * down, matching the order of properties and coordinates.
     */
    private val fingers = sortedMapOf<Int, PointF>()
    private lateinit var guest: SocketChannel
    /**
     * A record split across reads stays at the buffer's start after compact until its remaining
     * bytes arrive.
     */
    private val bytes = ByteBuffer.allocate(1 shl 16).order(ByteOrder.LITTLE_ENDIAN)
    /**
     * Holds all decoded records of the test in arrival order; seen counts those already consumed
     * by earlier expect calls.
     */
    private val events = mutableListOf<String>()
    private var seen = 0

    @Before fun setUp() {
        app = Host.prepare()
        // This test's guest reads the input bridge, so the stand-in game is kept off it
        Settings.setDriverOptions(app, "ALVERIA_INPUT=")
        // Landscape qualifiers apply to every activity the test builds; at() relies on the frame
        // spanning the pad's width.
        RuntimeEnvironment.setQualifiers("+land")
    }

    @After fun tearDown() {
        // Closing the guest lets the next connect find the bridge free, since connect waits for it
        // to be disconnected.
        if (::guest.isInitialized) guest.close()
        if (Session.state != Session.State.STOPPED) stopTestSession()
    }

    /** The game screen of a running session, a guest reading the input bridge. */
    private fun open(): ActivityController<MainActivity> {
        // open may be called again while a session is still running; the guest connection is made
        // once per test and reused.
        if (Session.state == Session.State.STOPPED) startTestSession(app)
        if (!::guest.isInitialized) guest = connect()
        return Robolectric.buildActivity(MainActivity::class.java).setup().also {
            screen = it.get()
            // Exactly one ControllerView must be a direct child of the content frame, or single
            // throws.
            pad = screen.findViewById<FrameLayout>(android.R.id.content).let { c ->
                (0 until c.childCount).map(c::getChildAt).filterIsInstance<ControllerView>().single()
            }
        }
    }

    private fun await(what: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 5_000
        // Each loop advances the main looper by 20 ms of fake time and sleeps 10 ms of real time,
        // so both posted work and other threads make progress; after five real seconds it fails
        // and lists the events seen.
        while (!what()) {
            check(System.currentTimeMillis() < deadline) { "timed out; events: $events" }
            main.idleFor(Duration.ofMillis(20))
            Thread.sleep(10)
        }
    }

    /**
     * A guest on the input bridge. It listens once per process, in the files of the test that started it
     * first, where this test's game does not look; its socket is found among this process's listening ones.
     */
    private fun connect(): SocketChannel {
        // A guest from an earlier test must be gone before a new one is looked for.
        await { !InputBridge.connected }
        // Collects the link targets of this process's open descriptors, which include
        // "socket:[inode]" for each socket it owns.
        val mine = File("/proc/self/fd").listFiles()!!.mapNotNull { runCatching { Files.readSymbolicLink(it.toPath()).toString() }.getOrNull() }
        // Picks the /proc/net/unix row that has eight fields, a flags column marking a listening
        // socket, an inode among this process's sockets and a path ending in /alveria-input; that
        // path is the address to connect to.
        val path = File("/proc/net/unix").readLines().map { it.trim().split(Regex(" +")) }
            .first { it.size == 8 && it[3] == "00010000" && "socket:[${it[6]}]" in mine && it[7].endsWith("/alveria-input") }[7]
        return SocketChannel.open(StandardProtocolFamily.UNIX).apply {
            connect(UnixDomainSocketAddress.of(path))
            // Non-blocking, so reads in expect return at once when no data is waiting.
            configureBlocking(false)
            await { InputBridge.connected }
        }
    }

    /** Waits until the guest has read events starting with [lines], in this order, among the new ones. */
    private fun expect(vararg lines: String) = await {
        guest.read(bytes)
        bytes.flip()
        // Each record is 4 bytes: a type byte where 1 means button and anything else axis, an
        // index byte, and a little-endian signed short value, giving lines such as "button 0 1" or
        // "axis 5 32767".
        while (bytes.remaining() >= 4) events += "${if (bytes.get().toInt() == 1) "button" else "axis"} ${bytes.get()} ${bytes.short}"
        bytes.compact()
        var i = 0
        // Lines match by prefix, as a subsequence of the new events with others allowed between
        // them, so "axis 0 3276" also matches "axis 0 32767"; when the last line matches at
        // position n, seen moves just past it.
        events.drop(seen).forEachIndexed { n, got ->
            if (i < lines.size && got.startsWith(lines[i]) && ++i == lines.size) seen += n + 1
        }
        i == lines.size
    }

    /** The height of the pad's frame, worked out as ControllerView does. */
    private fun frame() = minOf(pad.height.toFloat(), pad.width / 2.2f, pad.resources.displayMetrics.density * 480f)

    /** A control's place from its default fractions (the frame spans the width here). */
    private fun at(fx: Float, fy: Float) = PointF(fx * pad.width, pad.height - frame() + fy * frame())

    /** The [i]th of the toolbar's [n] keys. */
    private fun tool(i: Int, n: Int) = (frame() * 0.085f).let { s -> PointF(pad.width / 2f + (i - n / 2f + 0.5f) * s, frame() * 0.025f + s / 2) }

    private fun touch(action: Int, id: Int, p: PointF? = null) {
        p?.let { fingers[id] = it }
        // The index is the finger's rank by id after its point is stored, so a new finger is
        // counted in its own event.
        val index = fingers.keys.indexOf(id)
        val many = fingers.size > 1
        // Example: finger 0 alone gives ACTION_DOWN with index 0; finger 1 going down while 0 is
        // held makes two fingers, so POINTER_DOWN with index 1 in the pointer-index bits; moves
        // keep ACTION_MOVE.
        val masked = when (action) {
            MotionEvent.ACTION_DOWN -> if (many) MotionEvent.ACTION_POINTER_DOWN else action
            MotionEvent.ACTION_UP -> if (many) MotionEvent.ACTION_POINTER_UP else action
            else -> action
        } or (index shl MotionEvent.ACTION_POINTER_INDEX_SHIFT)
        val props = fingers.keys.map { MotionEvent.PointerProperties().apply { this.id = it; toolType = MotionEvent.TOOL_TYPE_FINGER } }
        val coords = fingers.values.map { MotionEvent.PointerCoords().apply { x = it.x; y = it.y } }
        val now = SystemClock.uptimeMillis()
        screen.window.decorView.dispatchTouchEvent(MotionEvent.obtain(now, now, masked, fingers.size, props.toTypedArray(),
            coords.toTypedArray(), 0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0))
        // The finger is removed only after dispatch, so its up event still carries it and its
        // coordinates.
        if (action == MotionEvent.ACTION_UP) fingers.remove(id)
    }

    private fun down(id: Int, p: PointF) = touch(MotionEvent.ACTION_DOWN, id, p)
    private fun move(id: Int, p: PointF) = touch(MotionEvent.ACTION_MOVE, id, p)
    private fun up(id: Int) = touch(MotionEvent.ACTION_UP, id)
    private fun tap(p: PointF) { down(0, p); up(0) }
    private fun PointF.plus(dx: Float, dy: Float = 0f) = PointF(x + dx, y + dy)

    /**
     * Reads the layout the editor saved in the "controller" preferences, or an empty JSON object
     * when none is stored.
     */
    private fun layout() = JSONObject(app.getSharedPreferences("controller", 0).getString("layout-edges", "{}")!!)

    @Test fun padSendsItsInputThroughTheBridge() {
        open()
        Screen.png(File(Host.target, "Screen.png"))
        // at() puts a control at fx of the width and at fy of the frame below the frame's top,
        // which lies frame() above the bottom; frame() is the smallest of the height, width / 2.2
        // and 480 dp.
        val stick = at(0.100f, 0.700f)
        down(0, stick)
        // The stick is dragged one frame height to the right; the expected prefix "axis 0 3276"
        // accepts any value starting with those digits.
        move(0, stick.plus(frame()))
        // A second finger on A while the first steers the stick.
        down(1, at(0.885f, 0.895f))
        up(1)
        up(0)
        // The stick's value, the second finger's press and release of button 0, and the stick's
        // return to 0 must arrive in this order.
        expect("axis 0 3276", "button 0 1", "button 0 0", "axis 0 0")
        // This tap lands 0.08 frame heights above the control's default point; it and the next tap
        // must show as button 11, then axis 5 going to 32767 and back to 0.
        tap(at(0.245f, 0.880f).plus(0f, -frame() * 0.08f))
        tap(at(0.925f, 0.420f))
        expect("button 11 1", "button 11 0", "axis 5 32767", "axis 5 0")
    }

    @Test fun toolbarAndLayoutEditor() {
        open()
        val input = shadowOf(app.getSystemService(InputMethodManager::class.java))
        // tool(i, n) centres the keys on the pad's middle, each 0.085 of the frame wide: with n =
        // 3, key 1 sits at width / 2 and keys 0 and 2 one key width to either side. Here key 1
        // shows the soft keyboard and a second tap hides it.
        tap(tool(1, 3))
        assertTrue(input.isSoftInputVisible)
        tap(tool(1, 3))
        assertFalse(input.isSoftInputVisible)
        tap(tool(2, 3))
        // Hiding is saved at once in the layout; while hidden the toolbar has a single key,
        // tool(0, 1), which shows the pad again.
        assertTrue(layout().getBoolean("hidden"))
        tap(tool(0, 1))
        assertFalse(layout().getBoolean("hidden"))

        // The first key opens the layout editor, whose toolbar has seven keys.
        tap(tool(0, 3))
        // Drag A, pinch the left stick wider, take X off and put it back, B off; A smaller then bigger twice.
        val a = at(0.885f, 0.895f)
        down(0, a); move(0, a.plus(-20f)); up(0)
        val stick = at(0.100f, 0.700f)
        // The two fingers start 20 px apart and end 30 px apart, a ratio of 1.5, which the saved
        // LS scale shows.
        down(0, stick.plus(-10f)); down(1, stick.plus(10f)); move(1, stick.plus(20f)); up(1); up(0)
        tap(at(0.827f, 0.765f)); tap(tool(1, 7)); tap(tool(0, 7))
        // This point is on the pad's centre line, about 1.85 key widths below the toolbar's top
        // margin and under its row of keys.
        tap(PointF(pad.width / 2f, frame() * (0.025f + 0.085f * 1.85f)))
        tap(at(0.943f, 0.765f)); tap(tool(1, 7))
        // One step smaller and two bigger leave A at 1.1 in the saved layout.
        tap(a.plus(-20f)); tap(tool(2, 7)); tap(tool(3, 7)); tap(tool(3, 7))
        tap(tool(4, 7))
        tap(tool(6, 7))
        // Only A and LS are stored under controls, so X, taken off and put back, leaves no entry;
        // the third value of each is its scale, and B is listed under removed.
        val saved = layout()
        assertEquals(1.0, saved.getDouble("opacity"), 0.01)
        assertEquals("[\"B\"]", saved.getJSONArray("removed").toString())
        val controls = saved.getJSONObject("controls")
        assertEquals(setOf("A", "LS"), controls.keys().asSequence().toSet())
        assertEquals(1.1, controls.getJSONArray("A").getDouble(2), 0.01)
        assertEquals(1.5, controls.getJSONArray("LS").getDouble(2), 0.01)

        // The next screen reloads it; an editor asked for opens there, and reset and done put back the default.
        Settings.requestLayoutEditor(app)
        open()
        assertEquals(1f, pad.alpha)
        // After reset and done, the pad's alpha reads 0.8 and the saved controls are empty again.
        tap(tool(5, 7)); tap(tool(6, 7))
        assertEquals(0.8f, pad.alpha)
        assertEquals(0, layout().getJSONObject("controls").length())
    }

    /**
     * These key events come from device 7 with a gamepad source, the device hardwarePadTakesOver
     * registers.
     */
    private fun padKey(action: Int, code: Int) = screen.window.decorView.dispatchKeyEvent(
        KeyEvent(0, 0, action, code, 0, 0, 7, 0, 0, InputDevice.SOURCE_GAMEPAD))

    /**
     * Robolectric's nextStartedActivity removes the intent it returns, so each check needs a
     * launch of its own, as after MODE and again after BACK.
     */
    private fun launched() = shadowOf(screen).nextStartedActivity?.component?.className == LauncherActivity::class.java.name

    @Test fun hardwarePadTakesOver() {
        val input = shadowOf(app.getSystemService(InputManager::class.java))
        // A device with gamepad and joystick sources under id 7 makes Gamepads.connected true once
        // the screen opens.
        input.addInputDevice(InputDeviceBuilder.newBuilder().setId(7).setName("pad").setSources(InputDevice.SOURCE_GAMEPAD or InputDevice.SOURCE_JOYSTICK).build())
        open()
        assertTrue(Gamepads.connected(app))
        padKey(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_B)
        // A button press from the hardware pad hands control to it.
        assertTrue(pad.padInHand)
        val coords = MotionEvent.PointerCoords().apply {
            setAxisValue(MotionEvent.AXIS_X, 1f); setAxisValue(MotionEvent.AXIS_GAS, 1f); setAxisValue(MotionEvent.AXIS_HAT_Y, -1f)
        }
        // A single joystick event from device 7 carries the X stick, gas and hat axes at once; the
        // guest must see button 1, axis 0 and axis 5 at full, and button 11.
        screen.window.decorView.dispatchGenericMotionEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1,
            arrayOf(MotionEvent.PointerProperties()), arrayOf(coords), 0, 0, 1f, 1f, 7, 0, InputDevice.SOURCE_JOYSTICK, 0))
        expect("button 1 1", "axis 0 32767", "axis 5 32767", "button 11 1")
        padKey(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_MODE)
        padKey(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_MODE)
        assertTrue(launched())
        padKey(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)
        padKey(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)
        assertTrue(launched())

        // The pad gone: what it held lets go and the on-screen pad comes back.
        input.removeInputDevice(7)
        // After the shadow drops the device, the listeners' message for device 7 is posted
        // directly through InputManagerGlobal, and idling the main looper delivers it to the
        // screen's listener.
        val global = ReflectionHelpers.callStaticMethod<Any>(Class.forName("android.hardware.input.InputManagerGlobal"), "getInstance")
        ReflectionHelpers.callInstanceMethod<Any>(global, "sendMessageToInputDeviceListenersLocked",
            ClassParameter.from(Int::class.java, 2), ClassParameter.from(Int::class.java, 7))
        main.idle()
        assertFalse(pad.padInHand)
        // Every input the hardware pad held is released: both buttons go up and both axes return
        // to 0.
        expect("button 1 0", "button 11 0", "axis 0 0", "axis 5 0")
    }

    @Test fun touchesOnTheGameBecomePadPresses() {
        open()
        val game = PointF(pad.width / 2f, pad.height / 2f)
        // A tap on the game area, away from the controls, shows as a press and release of button
        // 0.
        tap(game)
        expect("button 0 1", "button 0 0")
        down(0, game)
        // Holding past the long-press timeout, measured on the main looper's clock, makes the pad
        // perform long-press haptic feedback.
        main.idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100L))
        assertEquals(HapticFeedbackConstants.LONG_PRESS, shadowOf(pad).lastHapticFeedbackPerformed())
        up(0)
        expect("button 0 1", "button 0 0")
        // Spread two notches apart, while a finger holds A on the pad.
        down(2, at(0.885f, 0.895f))
        // A notch is 40 dp and finger 1 moves 2.5 notches outward, crossing two whole notches; the
        // expected lines hold two presses of button 11, around finger 2 holding A.
        val notch = app.resources.displayMetrics.density * 40f
        down(0, game.plus(-20f)); down(1, game.plus(20f)); move(1, game.plus(20f + notch * 2.5f)); up(1); up(0)
        up(2)
        expect("button 0 1", "axis 5 32767", "button 11 1", "button 0 0", "button 11 0",
            "axis 5 0", "axis 5 32767", "button 11 1", "button 11 0")
        val coords = MotionEvent.PointerCoords().apply { setAxisValue(MotionEvent.AXIS_VSCROLL, -1f) }
        // A mouse wheel event with vertical scroll -1 must show as axis 5 at 32767 and a press of
        // button 12.
        screen.window.decorView.dispatchGenericMotionEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_SCROLL, 1,
            arrayOf(MotionEvent.PointerProperties()), arrayOf(coords), 0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_MOUSE, 0))
        expect("axis 5 32767", "button 12 1")
    }

    @Test fun keyboardModeLeavesTouchesToTheXServer() {
        // An alphabetic keyboard device puts the screen in keyboard mode.
        shadowOf(app.getSystemService(InputManager::class.java)).addInputDevice(InputDeviceBuilder.newBuilder().setId(8)
            .setSources(InputDevice.SOURCE_KEYBOARD).setKeyboardType(InputDevice.KEYBOARD_TYPE_ALPHABETIC).build())
        open()
        var touches = 0
        // Replacing lorieView's touch listener counts every touch that reaches the X server's
        // view.
        screen.lorieView.setOnTouchListener { _, _ -> touches++; true }
        tap(at(0.885f, 0.895f))
        // Both the down and the up of a tap on the A spot reach lorieView, so the pad does not
        // take them.
        assertEquals(2, touches)
    }

    @Test fun borderShowsTheNewestSave() {
        val saves = File(Paths(app).gameData, "saves").apply { mkdirs() }
        for ((name, colour) in listOf("old" to 0xFF00FF00.toInt(), "new" to 0xFFFF0000.toInt())) {
            // Each save zip holds a 64×36 preview of one solid colour, green for old and red for
            // new.
            ZipOutputStream(File(saves, "$name.zip").outputStream()).use { zip ->
                zip.putNextEntry(ZipEntry("$name/preview.png"))
                Bitmap.createBitmap(IntArray(64 * 36) { colour }, 64, 36, Bitmap.Config.ARGB_8888)
                    .compress(Bitmap.CompressFormat.PNG, 100, zip)
            }
        }
        // The old save's time is set to 1000 ms after the epoch, so the freshly written new zip is
        // the newest.
        File(saves, "old.zip").setLastModified(1_000)
        Settings.setBorder(app, 10)
        val controller = open()
        val margin = (screen.lorieView.layoutParams as FrameLayout.LayoutParams).leftMargin
        // The border is given in dp and applied as a left margin of density × 10 rounded to
        // pixels.
        assertEquals(Math.round(app.resources.displayMetrics.density * 10), margin)
        val backdrop = screen.findViewById<FrameLayout>(R.id.frame).getChildAt(0) as ImageView
        // The backdrop image arrives after open returns, so the test waits for it.
        await { backdrop.drawable != null }
        // A red pixel shows that the newest save's preview fills the backdrop.
        assertEquals(0xFFFF0000.toInt(), (backdrop.drawable as BitmapDrawable).bitmap.getPixel(80, 20))

        // A destroyed screen leaves no border behind to keep it in memory
        controller.pause().stop().destroy()
        // Reads the private borders map of the OnScreenController object by reflection, where the
        // destroyed activity must no longer be a key.
        val borders = OnScreenController::class.java.getDeclaredField("borders").apply { isAccessible = true }.get(OnScreenController) as Map<*, *>
        assertFalse(screen in borders.keys)
    }

    @Test fun screenFollowsTheSession() {
        // Opened after the game ended, it goes back to the launcher.
        val late = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(LauncherActivity::class.java.name, shadowOf(late).nextStartedActivity.component!!.className)
        assertTrue(late.isFinishing)

        val controller = open()
        // The X server's start broadcast reaches the app and the screen log.
        app.sendBroadcast(Intent("com.termux.x11.CmdEntryPoint.ACTION_START"))
        main.idleFor(Duration.ofMillis(300))
        val log = File(Paths(app).logs, "screen.log").readText()
        assertTrue(log, "X server announced itself" in log && "game screen connected" in log)

        // Stopping the screen pauses the session and restarting it resumes; once
        // setPauseInBackground is off, stopping leaves the game running.
        controller.pause().stop()
        assertEquals(Session.State.PAUSED, Session.state)
        controller.start().resume()
        assertEquals(Session.State.RUNNING, Session.state)
        Settings.setPauseInBackground(app, false)
        controller.pause().stop()
        assertEquals(Session.State.RUNNING, Session.state)
        controller.start().resume()

        // Stopping the session makes the open screen start the launcher and finish.
        stopTestSession()
        assertTrue(launched())
        assertTrue(screen.isFinishing)
    }
}
