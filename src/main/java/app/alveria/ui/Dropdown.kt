package app.alveria.ui

import android.content.Context
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.os.SystemClock
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.ScrollView

/**
 * The label always shows the selected option, and a tap opens a popup list below the button.
 */
class Dropdown(
    context: Context,
    private val options: List<CharSequence>,
    private val onSelect: (Int) -> Unit,
) : FButton(context, "", size = 15f) {

    var selected: Int = -1
        set(value) {
            field = value
            // An index of -1 or past the end shows an empty label rather than throwing.
            text = options.getOrNull(value) ?: ""
        }

    private var popup: PopupWindow? = null
    private var scroll: ScrollView? = null
    private val items = ArrayList<FButton>()
    private var highlight = -1
    // A tap on the button while the popup is open first dismisses the popup, then
    // still arrives here as a click. Each DOWN is stamped; a click whose DOWN came
    // at or before the popup closed only closed it and must not reopen it.
    // Keyboard clicks leave touchDown at -1, so they always open.
    private var touchDown = -1L
    private var closedAt = -1L

    init {
        bevel.caret = true
        gravity = Gravity.START or Gravity.CENTER_VERTICAL
        setPadding(dpi(context, 14), 0, dpi(context, 30), 0)
        setOnClickListener {
            val reopen = touchDown >= 0 && closedAt >= touchDown
            // Cleared after every click, so a later keyboard click is never judged by a stale
            // touch stamp.
            touchDown = -1L
            if (!reopen) open()
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            // downTime uses the uptimeMillis clock, as closedAt does, so the two compare directly.
            MotionEvent.ACTION_DOWN -> touchDown = event.downTime
            MotionEvent.ACTION_CANCEL -> touchDown = -1L
        }
        return super.onTouchEvent(event)
    }

    private fun open() {
        val frame = stack(context, Factorio.PANEL, false, 2, 2)

        val inner = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            showDividers = LinearLayout.SHOW_DIVIDER_MIDDLE
            dividerDrawable = frame.dividerDrawable
        }
        frame.addView(
            ScrollView(context).apply { addView(inner) }.also { scroll = it },
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f),
        )

        // Not focusable, so keys keep reaching this button and onKeyDown drives the list.
        val window = PopupWindow(frame, width, ViewGroup.LayoutParams.WRAP_CONTENT, false)
        items.clear()
        options.forEachIndexed { index, option ->
            val item = FButton(context, option, if (index == selected) Tone.ORANGE else Tone.GREY, size = 15f).apply {
                gravity = Gravity.START or Gravity.CENTER_VERTICAL
                setPadding(dpi(context, 14), 0, dpi(context, 14), 0)
                setOnClickListener { window.dismiss(); selected = index; onSelect(index) }
                items += this
                inner.addView(this, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpi(context, 40)))
            }
        }

        // Fit the panel below the button, shrinking it to what fits.
        val loc = IntArray(2).also { getLocationInWindow(it) }
        // Room from the button's bottom to the root's bottom, less a 12dp margin; e.g. root
        // 2000px, top 1500px, height 120px, margin 36px gives 344px.
        val below = rootView.height - loc[1] - height - dpi(context, 12)
        // An unspecified height yields the full height of every row, to compare against the room
        // below.
        frame.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED)
        if (frame.measuredHeight > below) {
            // Never shorter than 130dp, even where less room remains.
            window.height = below.coerceAtLeast(dpi(context, 130))
            // Keep the scroll bar visible — see [keepScrollBar].
            keepScrollBar(scroll!!)
            // Let the list grow a little wider so nothing sits under the bar.
            window.width = width + scroll!!.paddingRight
            // Rows have no top or height until the popup lays out. This centres the selected row:
            // a 400px view and a 120px row scroll to the row's top minus 140.
            scroll!!.post {
                items.getOrNull(selected)?.let { kept ->
                    scroll!!.scrollTo(0, kept.top - (scroll!!.height - kept.height) / 2)
                }
            }
        }

        window.isOutsideTouchable = true
        // Stamp the dismissal so a tap on the button that merely closes the popup
        // is not mistaken for a fresh tap to reopen it (see [touchDown]).
        window.setOnDismissListener { closedAt = SystemClock.uptimeMillis() }
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        window.showAsDropDown(this, 0, dpi(context, 2))   // 2dp gap under the button
        popup = window
        // Touch opens with nothing highlighted; keyboard/dpad with the current
        // selection.
        highlight(if (isFocused) selected.coerceAtLeast(0) else -1)
    }

    private fun highlight(index: Int) {
        highlight = index
        items.forEachIndexed { i, item -> item.isHovered = i == index }
        // Before layout a row's height is 0, so no scrolling is attempted.
        items.getOrNull(index)?.takeIf { it.height > 0 }?.let {
            scroll?.requestChildRectangleOnScreen(it, Rect(0, 0, it.width, it.height), false)
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        val window = popup?.takeIf { it.isShowing } ?: return super.onKeyDown(keyCode, event)
        when (keyCode) {
            KeyEvent.KEYCODE_DPAD_UP -> { highlight((highlight - 1).coerceAtLeast(0)); return true }
            // On an empty list lastIndex is -1, so nothing becomes highlighted.
            KeyEvent.KEYCODE_DPAD_DOWN -> { highlight((highlight + 1).coerceAtMost(items.lastIndex)); return true }
            KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_SPACE -> {
                // With no highlight, confirming only closes the popup.
                items.getOrNull(highlight)?.performClick() ?: window.dismiss()
                return true
            }
            KeyEvent.KEYCODE_BUTTON_B, KeyEvent.KEYCODE_BACK -> { window.dismiss(); return true }
            // Swallowed so focus cannot leave the button while the list is open.
            KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT -> return true
        }
        return super.onKeyDown(keyCode, event)
    }
}
