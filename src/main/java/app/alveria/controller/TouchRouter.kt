package app.alveria.controller

import android.view.KeyEvent
import android.view.MotionEvent
import android.view.Window

/**
 * Wraps the game window's own callback: each finger goes to the on-screen pad first and stays
 * with it once claimed; the other fingers go to the gestures, or to the window's own callback
 * where there are none. Keys and generic motion go to the gamepads first.
 */
class TouchRouter(
    private val original: Window.Callback,
    private val view: ControllerView,
    private val gestures: PointerGestures?,
    private val key: (KeyEvent) -> Boolean,
    private val motion: (MotionEvent) -> Boolean,
    private val onBack: () -> Unit,
) : Window.Callback by original {

    /** The pointer ids the pad claimed when they landed, until they lift. */
    private val claimed = HashSet<Int>()

    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        val index = event.actionIndex
        val id = event.getPointerId(index)
        // Whether the finger this event is about is the pad's, judged before a lift forgets it.
        var mine = false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN ->
                if (view.pointerDown(id, event.getX(index), event.getY(index))) { claimed.add(id); mine = true }
            MotionEvent.ACTION_MOVE -> for (i in 0 until event.pointerCount) {
                val p = event.getPointerId(i)
                if (p in claimed) view.pointerMove(p, event.getX(i), event.getY(i))
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_POINTER_UP ->
                if (claimed.remove(id)) { view.pointerUp(id); mine = true }
            MotionEvent.ACTION_CANCEL -> { claimed.forEach(view::pointerUp); claimed.clear() }
        }
        if (mine) return true
        // The rest of the fingers, as a stream of their own.
        val rest = unclaimed(event) ?: return true
        val handled = if (gestures != null) gestures.touch(rest) else original.dispatchTouchEvent(rest)
        if (rest !== event) rest.recycle()
        return handled
    }

    /**
     * The event with only the fingers the pad does not hold, its action renumbered for them, or
     * null when none is left. Any claimed finger that is lifting was already removed.
     */
    private fun unclaimed(event: MotionEvent): MotionEvent? {
        val kept = (0 until event.pointerCount).filter { event.getPointerId(it) !in claimed }
        if (kept.size == event.pointerCount) return event
        if (kept.isEmpty()) return null
        val at = kept.indexOf(event.actionIndex)
        val action = when (event.actionMasked) {
            MotionEvent.ACTION_POINTER_DOWN -> if (kept.size == 1) MotionEvent.ACTION_DOWN
                else MotionEvent.ACTION_POINTER_DOWN or (at shl MotionEvent.ACTION_POINTER_INDEX_SHIFT)
            MotionEvent.ACTION_POINTER_UP -> if (kept.size == 1) MotionEvent.ACTION_UP
                else MotionEvent.ACTION_POINTER_UP or (at shl MotionEvent.ACTION_POINTER_INDEX_SHIFT)
            else -> event.actionMasked
        }
        val properties = kept.map { i -> MotionEvent.PointerProperties().also { event.getPointerProperties(i, it) } }
        val coords = kept.map { i -> MotionEvent.PointerCoords().also { event.getPointerCoords(i, it) } }
        return MotionEvent.obtain(
            event.downTime, event.eventTime, action, kept.size, properties.toTypedArray(), coords.toTypedArray(),
            event.metaState, event.buttonState, event.xPrecision, event.yPrecision, event.deviceId,
            event.edgeFlags, event.source, event.flags,
        )
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (key(event)) return true
        if (event.keyCode == KeyEvent.KEYCODE_BACK) {
            // Back acts when it lifts; its press is taken too, so nothing else sees half of it.
            if (event.action == KeyEvent.ACTION_UP && !event.isCanceled) onBack()
            return true
        }
        return original.dispatchKeyEvent(event)
    }

    override fun dispatchGenericMotionEvent(event: MotionEvent): Boolean =
        motion(event) || gestures?.scroll(event) == true || original.dispatchGenericMotionEvent(event)
}
