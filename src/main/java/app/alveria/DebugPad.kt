/*
 * Handles an exported debug broadcast, registered only on debuggable builds, that either launches
 * a named tool through Session or turns string extras into gamepad button and axis events for
 * InputBridge, replying through the broadcast result.
 */
package app.alveria

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.os.Handler
import android.os.Looper
import androidx.core.content.ContextCompat

/**
 * Lets automation drive the pad of a debuggable build over `adb`.
 * Its receiver is exported, so it is registered only when the app is debuggable.
 */
object DebugPad : BroadcastReceiver() {
    private const val ACTION = "app.alveria.debug.PAD"
    private val handler = Handler(Looper.getMainLooper())

    fun registerIfDebuggable(context: Context) {
        if (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE == 0) return
        ContextCompat.registerReceiver(
            context, this, IntentFilter(ACTION), ContextCompat.RECEIVER_EXPORTED)
    }

    override fun onReceive(context: Context, intent: Intent) {
        // Tool launches.
        intent.getStringExtra("run")?.let { tool ->
            require(tool.matches(Regex("[a-z0-9-]+"))) { "Tool names are plain words" }
            Session.runTool(context, tool)
            resultData = "started $tool"
            return
        }
        intent.getStringExtra("tap")?.let {
            // Names are uppercased before the enum lookup; an unknown name makes valueOf throw.
            val button = PadButton.valueOf(it.uppercase())
            InputBridge.button(button, true)
            // A tap presses now and releases 120 ms later on the main looper.
            handler.postDelayed({ InputBridge.button(button, false) }, 120)
        }
        intent.getStringExtra("press")?.let {
            InputBridge.button(PadButton.valueOf(it.uppercase()), true)
        }
        intent.getStringExtra("release")?.let {
            InputBridge.button(PadButton.valueOf(it.uppercase()), false)
        }
        intent.getStringExtra("axis")?.let {
            InputBridge.axis(PadAxis.valueOf(it.uppercase()), intent.getIntExtra("value", 0))
        }
        // The reply reflects only whether a gamepad is connected, not whether any pad extra was
        // present.
        resultData = if (InputBridge.connected) "sent" else "gamepad not connected"
    }
}
