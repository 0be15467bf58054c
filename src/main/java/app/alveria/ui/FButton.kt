/*
 * Makes a text button whose background is a BevelDrawable that also holds its tone. The init block
 * turns off caps, the press animation, font padding and every minimum size, so only the label and
 * padding set the button's size. An arrow adds extra padding on the side it points to.
 */
package app.alveria.ui

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.widget.Button

open class FButton(
    context: Context,
    label: CharSequence,
    tone: Tone = Tone.GREY,
    arrow: Arrow = Arrow.NONE,
    size: Float = 16f,
) : Button(context) {

    protected val bevel = BevelDrawable(context, tone, arrow)

    var tone: Tone
        get() = bevel.tone
        set(value) { bevel.tone = value }

    init {
        background = bevel
        text = label
        isAllCaps = false
        stateListAnimator = null
        minHeight = 0
        minimumHeight = 0
        minWidth = 0
        minimumWidth = 0
        includeFontPadding = false
        gravity = Gravity.CENTER
        setTextColor(Color.BLACK)
        // The weight comes from the constructor's tone (600 for grey, 700 otherwise), so setting
        // tone later leaves the typeface unchanged.
        typeface = Factorio.font(context, if (tone == Tone.GREY) 600 else 700)
        textSize = size
        val inset = dpi(context, 16)
        val toward = dpi(context, 12)
        // With an inset of 16 and a toward of 12, a LEFT arrow gives 28 on the start side and 16
        // on the end side.
        setPadding(
            inset + if (arrow == Arrow.LEFT) toward else 0,
            0,
            inset + if (arrow == Arrow.RIGHT) toward else 0,
            0,
        )
    }

    // Without GUI sprites a disabled button is dimmed as a whole; with them only
    // its label turns grey.
    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        val textured = GuiSprites.get(context) != null
        alpha = if (enabled || textured) 1f else 0.45f
        setTextColor(if (enabled || !textured) Color.BLACK else 0xFFB3B3B3.toInt())
    }
}
