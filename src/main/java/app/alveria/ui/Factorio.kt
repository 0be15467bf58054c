/*
 * Holds the UI colour constants as packed ARGB ints and loads the app's font weights, keeping each
 * loaded Typeface in a cache keyed by weight so later calls reuse it.
 */
package app.alveria.ui

import android.content.Context
import android.graphics.Typeface
import app.alveria.R

/**
 * Factorio's panel palette and fonts.
 */
object Factorio {
    const val FRAME = -13752797   // frame edge
    const val PANEL = -13553615   // panel
    const val BAR = -941504       // title bar
    const val HEADING = -6464
    const val MUTED = -3555148
    const val TEXT = -1

    const val BODY = -14673904    // #201810
    const val ERROR = -25713      // #FF9B8F
    const val LINK = -8533267     // #7DCAED
    const val FAINT = -6055023

    const val INSET_LIGHT = -12500928   // #414040
    const val INSET_DARK = -14408924    // #242324

    private val cache = HashMap<Int, Typeface>()

    /**
     * Weights 600, 700 and 900 each get their own font. Any other weight, such as 400, loads the
     * regular font and is cached under that number.
     */
    fun font(context: Context, weight: Int): Typeface = cache.getOrPut(weight) {
        val res = when (weight) {
            600 -> R.font.titillium_web_semibold
            700 -> R.font.titillium_web_bold
            900 -> R.font.titillium_web_black
            else -> R.font.titillium_web_regular
        }
        context.resources.getFont(res)
    }
}
