package app.alveria

import android.content.Context

// Placeholder until issue 7.
object InputBridge {
    @Volatile var connected = false
        private set

    fun start(context: Context, paths: Paths) {}
    fun button(button: PadButton, down: Boolean) {}
    fun axis(axis: PadAxis, value: Int) {}
}
