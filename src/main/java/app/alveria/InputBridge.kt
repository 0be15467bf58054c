package app.alveria

import android.content.Context
import android.util.Log
import java.io.IOException
import java.io.OutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.Executors

/**
 * Pad input for the game, sent to the guest connected on [Paths.inputSocket].
 *
 * Each change is one 4-byte event, little-endian like AudioBridge's header: a byte kind (1 for
 * a button, 2 for an axis), a byte index (the [PadButton] or [PadAxis] ordinal, which follows
 * SDL3's gamepad numbering), then an int16 value (a button 1 down, 0 up; a stick axis
 * -32768..32767, a trigger 0..32767). With no guest connected, events are dropped.
 */
object InputBridge {
    private const val TAG = "AlveRia"
    private var started = false

    /** One thread writes, in order, so a guest slow to read never holds up the caller. */
    private val sender = Executors.newSingleThreadExecutor { Thread(it, "alveria-input-send").apply { isDaemon = true } }
    @Volatile private var guest: OutputStream? = null

    @Volatile var connected = false
        private set

    @Synchronized
    fun start(context: Context, paths: Paths) {
        if (started) return
        started = true
        serve(paths.inputSocket, "alveria-input") { client ->
            guest = client.outputStream
            connected = true
            try {
                // The guest sends nothing; reading tells when it has gone.
                val input = client.inputStream
                while (input.read() >= 0) {}
            } catch (e: IOException) {
                Log.w(TAG, "Input guest lost: $e")
            } finally {
                connected = false
                guest = null
            }
        }
    }

    fun button(button: PadButton, down: Boolean) = send(1, button.ordinal, if (down) 1 else 0)

    fun axis(axis: PadAxis, value: Int) = send(2, axis.ordinal, value)

    private fun send(kind: Int, index: Int, value: Int) {
        if (!connected) return
        val event = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN)
            .put(kind.toByte()).put(index.toByte())
            .putShort(value.coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt()).toShort())
            .array()
        sender.execute {
            try {
                guest?.write(event)
            } catch (e: IOException) {
                Log.w(TAG, "Input event dropped: $e")
            }
        }
    }
}
