package app.alveria.controller

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.ViewConfiguration
import app.alveria.PadButton
import app.alveria.ui.dp
import kotlin.math.abs
import kotlin.math.hypot

/**
 * Touches on the game that the pad did not take, as pad presses: a tap taps SOUTH, a long press
 * holds it until lifted, and a two-finger pinch or a mouse wheel zooms.
 */
class PointerGestures private constructor(
    activity: Activity,
    private val presses: PadPresses,
    private val onLongPress: () -> Unit,
) {
    private val handler = Handler(Looper.getMainLooper())
    private val slop = ViewConfiguration.get(activity).scaledTouchSlop
    /** The finger travel that makes one zoom notch. */
    private val notch = activity.dp(NOTCH_DP)

    private var downX = 0f
    private var downY = 0f
    /** Whether lifting the finger still makes a tap: no move, no second finger, no hold. */
    private var tapping = false
    private var holding = false
    private var pinching = false
    /** The finger spread at the last notch. */
    private var spread = 0f
    /** Wheel travel short of a whole notch, kept for the next scroll. */
    private var wheel = 0f

    private val hold = Runnable {
        tapping = false
        holding = true
        presses.hold(PadButton.SOUTH)
        onLongPress()
    }

    /** Takes a touch stream holding only the pointers the pad left alone. */
    fun touch(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = event.x; downY = event.y
                tapping = true
                handler.postDelayed(hold, ViewConfiguration.getLongPressTimeout().toLong())
            }
            MotionEvent.ACTION_POINTER_DOWN -> {
                // A second finger makes a pinch, never a tap or a hold.
                handler.removeCallbacks(hold)
                tapping = false
                if (event.pointerCount == 2) { pinching = true; spread = spread(event) }
            }
            MotionEvent.ACTION_MOVE -> if (pinching && event.pointerCount >= 2) {
                // Spreading the fingers zooms in (positive notches), pinching them zooms out.
                val notches = ((spread(event) - spread) / notch).toInt()
                if (notches != 0) {
                    presses.zoom(notches)
                    spread += notches * notch
                }
            } else if (tapping && (abs(event.x - downX) > slop || abs(event.y - downY) > slop)) {
                // A drag is neither a tap nor a hold.
                handler.removeCallbacks(hold)
                tapping = false
            }
            MotionEvent.ACTION_POINTER_UP -> if (event.pointerCount <= 2) pinching = false
            MotionEvent.ACTION_UP -> {
                if (tapping) presses.tap(PadButton.SOUTH)
                cancel()
            }
            MotionEvent.ACTION_CANCEL -> cancel()
        }
        return true
    }

    /** Takes a mouse wheel's scroll as zoom notches, one a wheel step. */
    fun scroll(event: MotionEvent): Boolean {
        if (event.actionMasked != MotionEvent.ACTION_SCROLL) return false
        wheel += event.getAxisValue(MotionEvent.AXIS_VSCROLL)
        val notches = wheel.toInt()
        wheel -= notches
        if (notches != 0) presses.zoom(notches)
        return true
    }

    /** Lets go of a hold and forgets the gesture under way. */
    fun cancel() {
        handler.removeCallbacks(hold)
        if (holding) presses.release(PadButton.SOUTH)
        holding = false
        tapping = false
        pinching = false
    }

    private fun spread(event: MotionEvent) =
        hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1))

    companion object {
        private const val NOTCH_DP = 40f

        /** Null in keyboard mode, where there are no [presses] and touches stay the X server's. */
        fun attach(activity: Activity, presses: PadPresses?, onLongPress: () -> Unit): PointerGestures? =
            presses?.let { PointerGestures(activity, it, onLongPress) }
    }
}
