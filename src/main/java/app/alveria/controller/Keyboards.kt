package app.alveria.controller

import android.content.Context
import android.hardware.input.InputManager
import android.view.InputDevice

/** Physical keyboards. */
object Keyboards {
    /** Whether a physical alphabetic keyboard is attached. */
    fun connected(context: Context): Boolean {
        val input = context.getSystemService(InputManager::class.java) ?: return false
        return input.inputDeviceIds.any { id ->
            val device = input.getInputDevice(id) ?: return@any false
            !device.isVirtual && device.sources and InputDevice.SOURCE_KEYBOARD == InputDevice.SOURCE_KEYBOARD &&
                device.keyboardType == InputDevice.KEYBOARD_TYPE_ALPHABETIC
        }
    }
}
