package app.alveria.controller

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.HapticFeedbackConstants
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import app.alveria.LauncherActivity
import app.alveria.ScreenLog
import app.alveria.Session
import app.alveria.Settings
import app.alveria.ui.displayCompat
import com.termux.x11.MainActivity
import java.util.WeakHashMap
import kotlin.math.abs

/**
 * Adds the on-screen controller, gestures, gamepad handling and input routing to Termux:X11's game screen.
 */
object OnScreenController : Application.ActivityLifecycleCallbacks {

    /**
     * Keyed weakly by activity so these maps never keep a finished screen alive; the keys of views
     * are the game screens still set up.
     */
    private val views = WeakHashMap<Activity, ControllerView>()
    private val gestures = WeakHashMap<Activity, PointerGestures>()
    private val pads = WeakHashMap<Activity, Gamepads>()
    private val borders = WeakHashMap<Activity, GameBorder>()

    /** The game screen that is in front, as opposed to one merely alive. Only this one may bring up the launcher. */
    private var resumed: Activity? = null

    fun install(app: Application) {
        app.registerActivityLifecycleCallbacks(this)

        // When the session stops, go back to the launcher and close every game screen.
        Session.addListener {
            if (Session.state != Session.State.STOPPED) return@addListener
            // Only the screen in front opens the launcher, so a screen left in the background does
            // not push it over another app.
            resumed?.let { it.startActivity(Intent(it, LauncherActivity::class.java)) }
            // Copies the keys first, so entries removed as screens are destroyed cannot disturb
            // the loop.
            views.keys.toList().forEach { it.finish() }
        }
    }

    override fun onActivityPostCreated(activity: Activity, savedInstanceState: Bundle?) {
        if (activity !is MainActivity) return

        // The game already ended; go back to the launcher instead of showing the game screen.
        if (Session.state == Session.State.STOPPED) {
            ScreenLog.add("game screen opened after the game ended; back to the launcher")
            activity.startActivity(Intent(activity, LauncherActivity::class.java))
            activity.finish()
            return
        }

        val keyboard = Session.keyboard

        val view = ControllerView(activity, keyboard)
        activity.addContentView(view, ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
        ))
        view.onKeyboard = { activity.lorieView.toggleKeyboardVisible() }

        // Screen presses become pad presses only when the session is not in keyboard mode. Attach
        // may return null, and then no gestures are tracked.
        val gestures = PointerGestures.attach(
            activity, if (keyboard) null else PadPresses()
        ) { if (Settings.vibration(activity)) view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS) }
        gestures?.let { this.gestures[activity] = it }

        val pads = Gamepads(activity, { activity.startActivity(Intent(activity, LauncherActivity::class.java)) }) {
            // Tells the overlay whether a hardware pad is in use.
            view.padInHand = it
        }
        this.pads[activity] = pads
        // Pads see key events before Termux:X11 does.
        takeKeysFirst(activity, pads::key)
        // Wraps the window's existing callback rather than replacing it, so events the router does
        // not take still reach it.
        activity.window.callback = TouchRouter(
            activity.window.callback, view, gestures,
            pads::key, pads::motion, { activity.startActivity(Intent(activity, LauncherActivity::class.java)) })
        views[activity] = view
        borders[activity] = GameBorder(activity)
        ScreenLog.add("game screen opened")
        watchConnection(activity)
    }

    /**
     * Logs once whether the game screen connected within 20 s, polling every 250 ms.
     */
    private fun watchConnection(activity: MainActivity) {
        val since = SystemClock.uptimeMillis()
        val watch = Handler(Looper.getMainLooper())
        watch.post(object : Runnable {
            override fun run() {
                // Stops polling once the screen is gone.
                if (activity.isDestroyed) return
                if (activity.lorieView.connected()) {
                    ScreenLog.add("game screen connected")
                } else if (SystemClock.uptimeMillis() - since > 20_000) {
                    ScreenLog.add("game screen still not connected after 20 s; the announcement " +
                        if (ScreenLog.announced) "arrived" else "never arrived")
                } else {
                    watch.postDelayed(this, 250)
                }
            }
        })
    }

    override fun onActivityStarted(activity: Activity) {
        if (activity is MainActivity) {
            // Pairs with the pause in onActivityStopped.
            Session.resume()
            views[activity]?.reload()
        }
    }

    override fun onActivityResumed(activity: Activity) {
        if (activity is MainActivity) {
            resumed = activity
            applyRefreshRate(activity)
            borders[activity]?.apply()
            if (Settings.takeLayoutEditorRequest(activity)) views[activity]?.startEditing()
        }
    }

    /**
     * Picks the display mode at the current resolution whose refresh rate is nearest to 60 Hz.
     */
    private fun applyRefreshRate(activity: Activity) {
        val display = activity.displayCompat() ?: return
        val current = display.mode
        // Only modes at the current size qualify, so the resolution never changes. Of 48, 90 and
        // 120 Hz, 48 wins: 12 from 60 against 30.
        val mode = display.supportedModes
            .filter { it.physicalWidth == current.physicalWidth && it.physicalHeight == current.physicalHeight }
            .minByOrNull { abs(it.refreshRate - 60f) } ?: return
        activity.window.attributes = activity.window.attributes.apply { preferredDisplayModeId = mode.modeId }
    }

    /**
     * Lets [look] see the game screen's key events first; only keys it doesn't consume reach the original listener.
     *
     * mLorieKeyListener is private, so it is reached by reflection.
     */
    private fun takeKeysFirst(activity: MainActivity, look: (KeyEvent) -> Boolean) = runCatching {
        val field = MainActivity::class.java.getDeclaredField("mLorieKeyListener")
        field.isAccessible = true
        val original = field.get(activity) as View.OnKeyListener
        // A consumed key stops here; the original listener never sees it.
        val outer = View.OnKeyListener { v, code, event ->
            look(event) || original.onKey(v, code, event)
        }
        field.set(activity, outer)
        // The view keeps its own reference to the listener, so it is replaced there too.
        activity.lorieView.setOnKeyListener(outer)
    }.onFailure {
        // Not fatal: controller buttons then reach Termux:X11 as keys.
        Log.w("AlveRia", "Controller buttons may reach Termux:X11 as keys", it)
    }

    override fun onActivityPaused(activity: Activity) {
        // Compared by identity, so a screen resumed meanwhile stays the front one.
        if (resumed === activity) resumed = null
        // Let go of anything still held.
        views[activity]?.releaseAll()
        gestures[activity]?.cancel()
        pads[activity]?.release()
    }

    /**
     * Pauses the session when the game screen goes to the background, if the setting asks for it.
     */
    override fun onActivityStopped(activity: Activity) {
        if (activity !is MainActivity) return
        if (Settings.pauseInBackground(activity)) Session.pause()
    }

    override fun onActivityDestroyed(activity: Activity) {
        views.remove(activity)
        gestures.remove(activity)
        pads.remove(activity)?.close()
        borders.remove(activity)
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
}
