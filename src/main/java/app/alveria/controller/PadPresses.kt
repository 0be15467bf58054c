package app.alveria.controller

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import app.alveria.InputBridge
import app.alveria.PadAxis
import app.alveria.PadButton
import kotlin.math.max
import kotlin.math.sign

/**
 * Turns presses made on the screen into pad presses, each held for at least [MIN_HOLD_MS] so the game can see it,
 * and turns zoom notches into right-trigger plus D-pad pulses.
 */
class PadPresses {

    /**
     * Net count of notches not yet played: positive means up, negative down, so opposite notches
     * cancel.
     */
    private var pending = 0
    private var zooming = false
    private val handler = Handler(Looper.getMainLooper())
    private val pressedAt = HashMap<PadButton, Long>()

    fun hold(button: PadButton) {
        // Cancel a release still queued for this button.
        handler.removeCallbacksAndMessages(button)
        InputBridge.button(button, true)
        pressedAt[button] = SystemClock.uptimeMillis()
    }

    /**
     * Lets go no sooner than [MIN_HOLD_MS] after the press was taken.
     */
    fun release(button: PadButton) {
        // Pressed at 1000 and released at 1010, the button lets go at 1050. With no press on
        // record, the floor lies in the past and it lets go at once.
        val floor = (pressedAt.remove(button) ?: 0L) + MIN_HOLD_MS
        handler.postAtTime({ InputBridge.button(button, false) }, button, max(floor, SystemClock.uptimeMillis()))
    }

    fun tap(button: PadButton) {
        hold(button)
        release(button)
    }

    fun zoom(notches: Int) {
        pending += notches
        // Only one chain of notches runs at a time; later notches join pending.
        if (!zooming) nextZoom()
    }

    /**
     * Plays one pending notch: right trigger held with D-pad up for positive notches, down for negative,
     * then released, and the next notch after a short gap.
     */
    private fun nextZoom() {
        if (pending == 0) {
            zooming = false
            return
        }
        zooming = true
        val button = if (pending > 0) PadButton.DPAD_UP else PadButton.DPAD_DOWN
        // Steps pending one toward zero: 3 becomes 2, -2 becomes -1.
        pending -= pending.sign
        InputBridge.axis(PadAxis.RIGHT_TRIGGER, 32767)
        InputBridge.button(button, true)
        // Each notch takes 50 ms held plus a 40 ms gap, so three notches take about 270 ms.
        handler.postDelayed({
            InputBridge.button(button, false)
            InputBridge.axis(PadAxis.RIGHT_TRIGGER, 0)
            handler.postDelayed({ nextZoom() }, 40L)
        }, 50L)
    }

    companion object {
        // Long enough to span one frame at 60 Hz, which is around 16 ms.
        private const val MIN_HOLD_MS = 50L
    }
}
