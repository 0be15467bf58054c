package app.alveria

import android.content.Intent
import app.alveria.controller.OnScreenController
import com.termux.x11.LorieApp
import com.termux.x11.MainActivity

class AlveRiaApp : LorieApp() {

    override fun onCreate() {
        super.onCreate()
        // Set up once per process, after LorieApp's own setup.
        OnScreenController.install(this)
        DebugPad.registerIfDebuggable(this)
    }

    override fun onBroadcastReceive(intent: Intent) {
        // Announce on the screen log when the X server is started.
        if (intent.action == "com.termux.x11.CmdEntryPoint.ACTION_START") ScreenLog.announcement()
        // LorieApp still gets every broadcast after the announcement.
        super.onBroadcastReceive(intent)
    }

    // Deliberately does nothing instead of LorieApp's handling.
    override fun onActivityResumed(activity: MainActivity) {}
}
