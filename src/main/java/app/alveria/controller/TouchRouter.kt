package app.alveria.controller

import android.view.KeyEvent
import android.view.MotionEvent
import android.view.Window

// Placeholder until issue 8.
class TouchRouter(
    original: Window.Callback,
    view: ControllerView,
    gestures: PointerGestures?,
    key: (KeyEvent) -> Boolean,
    motion: (MotionEvent) -> Boolean,
    onBack: () -> Unit,
) : Window.Callback by original
