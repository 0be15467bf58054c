package app.alveria.controller

import android.app.Activity

// Placeholder until issue 8.
class PointerGestures {
    fun cancel() {}

    companion object {
        fun attach(activity: Activity, presses: PadPresses?, onLongPress: () -> Unit): PointerGestures? = null
    }
}
