/*
 * Runs the input, debug and audio bridges under Robolectric and acts as their guest by connecting
 * to their Unix-domain sockets, which it finds through /proc. It then checks the bytes or log
 * lines that come out. Pad input from ControllerView, PadPresses and DebugPad broadcasts is read
 * back as 4-byte records and compared in order. Bridges are shared by every test in the process,
 * so each guest waits for the previous one to leave first. waitFor polls in real time for work on
 * other threads, while idle and pad move the main looper's fake clock.
 */
package app.alveria

import android.app.Activity
import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Looper
import app.alveria.controller.ControllerView
import app.alveria.controller.PadPresses
import app.alveria.host.Host
import java.io.File
import java.net.StandardProtocolFamily
import java.net.UnixDomainSocketAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.channels.SocketChannel
import java.nio.file.Files
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class BridgesTest {

    @Test
    fun padInputReachesTheGuestInOrder() {
        val app = Host.prepare(debuggable = true)
        Paths(app).tmp.mkdirs()
        InputBridge.start(app, Paths(app))
        DebugPad.registerIfDebuggable(app)
        // A guest from an earlier test may still be leaving.
        waitFor { !InputBridge.connected }
        // With no guest on the socket, the pad reports that text instead of "sent", so the press
        // reaches nothing.
        assertEquals("gamepad not connected", pad(app, "press" to "south"))

        // use closes the channel at the end of the block, which is how the bridge sees the guest
        // leave.
        guest("alveria-input").use { guest ->
            waitFor { InputBridge.connected }
            // The frame is the view's height, 440, and its width, 968: A sits at (0.885, 0.895)
            // of it, the left stick at (0.100, 0.700) with a travel of 0.28 × 440 / 2.
            val view = ControllerView(app, false)
            // Laying the view out at 968 × 440 gives it the size that the fractions above are
            // measured against, so A is touched at about (856.7, 393.8).
            view.layout(0, 0, 968, 440)
            view.pointerDown(0, 0.885f * 968, 0.895f * 440)
            view.pointerUp(0)
            view.pointerDown(1, 0.1f * 968, 0.7f * 440)
            // The move is 200 px right, far past the stick's travel of 0.28 × 440 / 2 = 61.6 px,
            // so the expected LEFT_X is the full 32767.
            view.pointerMove(1, 0.1f * 968 + 200, 0.7f * 440)
            // Lifting the stick is expected to send both axes back to 0: LEFT_X 0, then LEFT_Y 0.
            view.pointerUp(1)
            val presses = PadPresses()
            presses.tap(PadButton.WEST)
            // The expected list shows zoom(1) as RIGHT_TRIGGER at full plus DPAD_UP, with the
            // tap's WEST release landing between their presses and releases.
            presses.zoom(1)
            // Releases that wait on time only come once the fake clock moves, so 200 ms of looper
            // time is run before the 11 records are read.
            idle(200)
            assertEquals(listOf("SOUTH 1", "SOUTH 0", "LEFT_X 32767", "LEFT_X 0", "LEFT_Y 0",
                "WEST 1", "RIGHT_TRIGGER 32767", "DPAD_UP 1", "WEST 0", "DPAD_UP 0", "RIGHT_TRIGGER 0"),
                guest.events(11))
        }

        // A guest that comes back is served again.
        waitFor { !InputBridge.connected }
        guest("alveria-input").use { guest ->
            waitFor { InputBridge.connected }
            assertEquals("sent", pad(app, "tap" to "north"))
            assertEquals("sent", pad(app, "press" to "east"))
            assertEquals("sent", pad(app, "release" to "east"))
            // An axis value arrives as a signed 16-bit number, so -32768 is the low end of the
            // range.
            assertEquals("sent", pad(app, "axis" to "left_y", "value" to -32768))
            idle(150)
            // The tap's release is the last record, after the press, release and axis that were
            // sent after it, because it waits on the clock that idle(150) moves.
            assertEquals(listOf("NORTH 1", "EAST 1", "EAST 0", "LEFT_Y -32768", "NORTH 0"), guest.events(5))
        }
    }

    @Test
    fun debugPadListensOnlyInADebuggableBuildAndRunsTools() {
        val app = Host.prepare(debuggable = false)
        DebugPad.registerIfDebuggable(app)
        // In a build that is not debuggable the pad registers nothing, so the ordered broadcast
        // gets no answer and pad returns null.
        assertNull(pad(app, "press" to "south"))
        Host.prepare(debuggable = true)
        // The same app is registered again, now that the host reports a debuggable build.
        DebugPad.registerIfDebuggable(app)
        Runtime.install(app)
        assertEquals("started alveria-probe", pad(app, "run" to "alveria-probe"))
        val log = File(Paths(app).logs, "alveria-probe.log")
        // The tool runs on its own and writes to logs/alveria-probe.log, so the test polls until
        // the log holds its Mesa line.
        waitFor { log.exists() && "alveria-probe: Mesa" in log.readText() }
        assertThrows(IllegalArgumentException::class.java) {
            // onReceive is called directly rather than through a broadcast, so a run name that
            // climbs out of its folder reaches the test as IllegalArgumentException.
            DebugPad.onReceive(app, Intent().putExtra("run", "../bin/alveria-probe"))
        }
    }

    @Test
    fun audioBridgePlaysAGuestsStreamAndDropsOthers() {
        val app = Host.prepare()
        Paths(app).tmp.mkdirs()
        AudioBridge.start(Paths(app))
        // Bytes that don't start with an audio stream header are dropped with a log line, and the
        // guest closes right after writing them.
        guest("alveria-audio").use { it.write(ByteBuffer.wrap("RIFF0000".repeat(4).toByteArray())) }
        waitFor { ShadowLog.getLogsForTag("AlveRia").any { "Not an SDL audio stream" in it.msg } }

        // The next guest is served: a track at its rate and channel count plays its samples.
        guest("alveria-audio").use { guest ->
            val stream = ByteBuffer.allocate(12 + 4 * 2 * 2048).order(ByteOrder.LITTLE_ENDIAN)
            // The 12-byte header is a tag, then the rate and the channel count as little-endian
            // ints. The rest, 4 × 2 × 2048 = 16384 bytes, is filled with 4096 floats of 0.25.
            stream.put("FAB1".toByteArray()).putInt(22050).putInt(1)
            while (stream.hasRemaining()) stream.putFloat(0.25f)
            stream.flip()
            // A channel write may take only part of the buffer, so it repeats until everything is
            // sent.
            while (stream.hasRemaining()) guest.write(stream)
            waitFor { ShadowLog.getLogsForTag("AlveRia").any { it.msg.startsWith("Audio: 22050 Hz, 1 channels") } }
            waitFor { playing() }
        }
        // Once the guest closes, the bridge's thread is expected to leave play.
        waitFor { !playing() }
    }

    /** The bridge's thread is inside the play loop, past the track's start. */
    private fun playing() = Thread.getAllStackTraces().entries.any { (thread, frames) ->
        thread.name == "alveria-audio" && frames.any { it.className == AudioBridge::class.java.name && it.methodName == "play" }
    }

    /**
     * A guest on the bridge's socket. Bridges start once per process, in the files of whichever
     * test came first, so the socket is found among this process's listening ones.
     */
    private fun guest(name: String): SocketChannel {
        var path: String? = null
        waitFor {
            // Each entry in /proc/self/fd is a link, and socket links read "socket:[inode]".
            // Entries that can't be read are skipped, and the inodes are kept.
            val mine = File("/proc/self/fd").listFiles()!!
                .mapNotNull { runCatching { Files.readSymbolicLink(it.toPath()).toString() }.getOrNull() }
                .filter { it.startsWith("socket:[") }.map { it.removeSurrounding("socket:[", "]") }.toSet()
            // /proc/net/unix rows split into eight fields when a path is present. Field 3 =
            // 00010000 marks a listening socket, field 6 is the inode and field 7 the path. A row
            // is taken only if it is this process's own socket and its path ends in the bridge's
            // name.
            path = File("/proc/net/unix").readLines().map { it.trim().split(Regex(" +")) }
                .firstOrNull { it.size == 8 && it[3] == "00010000" && it[6] in mine && it[7].endsWith("/$name") }?.get(7)
            path != null
        }
        return SocketChannel.open(StandardProtocolFamily.UNIX).apply { connect(UnixDomainSocketAddress.of(path)) }
    }

    private fun SocketChannel.events(count: Int): List<String> {
        // With the channel non-blocking, each read takes whatever has arrived, so waitFor keeps
        // reading until the buffer holds all 4 × count bytes.
        configureBlocking(false)
        val bytes = ByteBuffer.allocate(4 * count).order(ByteOrder.LITTLE_ENDIAN)
        waitFor { read(bytes); !bytes.hasRemaining() }
        bytes.flip()
        return List(count) {
            // A record is a kind byte, an index byte and a little-endian short. Kind 1 indexes
            // PadButton and kind 2 indexes PadAxis, so bytes 1, 0, 1, 0 read as "SOUTH 1" when
            // SOUTH is the first button.
            val kind = bytes.get().toInt()
            val index = bytes.get().toInt()
            "${if (kind == 1) PadButton.entries[index] else if (kind == 2) PadAxis.entries[index] else kind} ${bytes.short}"
        }
    }

    /** DebugPad's answer to an ordered broadcast, or null when nobody answered. */
    private fun pad(app: Application, vararg extras: Pair<String, Any>): String? {
        val intent = Intent("app.alveria.debug.PAD")
        // Int values stay Int extras; any other value must be a String, or the cast throws.
        for ((key, value) in extras) if (value is Int) intent.putExtra(key, value) else intent.putExtra(key, value as String)
        var answer: String? = null
        app.sendOrderedBroadcast(intent, null, object : BroadcastReceiver() {
            // The final receiver runs after every other receiver and reads whatever result text
            // they left. That text starts null, so null means nobody set it.
            override fun onReceive(context: Context, intent: Intent) { answer = resultData }
        }, null, Activity.RESULT_OK, null, null)
        // Running the main looper delivers the ordered broadcast before answer is read.
        shadowOf(Looper.getMainLooper()).idle()
        return answer
    }

    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun waitFor(condition: () -> Boolean) {
        // The deadline is 5 s in nanoseconds. The condition is checked every 5 ms, and failing to
        // meet it in time throws IllegalStateException "timed out".
        val deadline = System.nanoTime() + 5_000_000_000
        while (!condition()) {
            check(System.nanoTime() < deadline) { "timed out" }
            Thread.sleep(5)
        }
    }
}
