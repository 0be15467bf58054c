package app.alveria.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.view.View

/**
 * A horizontal progress bar: a dark track with a top shade, and a fill with a
 * light top edge and a dark bottom edge.
 */
class BarView(context: Context) : View(context) {

    private val paint = Paint()

    /** Fullness in [0,1]. */
    var fraction = 0f
        set(value) {
            // Values outside the range are clamped, so 1.5 draws a full bar and -0.2 an empty one.
            field = value.coerceIn(0f, 1f)
            invalidate()
        }

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat()
        val h = height.toFloat()
        // Both edges of the fill are 3 dp tall; the track's top shade is 2 dp.
        val hl = dp(context, 3f)

        paint.color = 0xFF141314.toInt()
        canvas.drawRect(0f, 0f, w, h, paint)

        paint.color = 0xE6000000.toInt()
        canvas.drawRect(0f, 0f, w, dp(context, 2f), paint)

        val filled = w * fraction
        // With nothing filled, only the track and its shade show.
        if (filled <= 0f) return
        paint.color = 0xFFF1A240.toInt()
        canvas.drawRect(0f, 0f, filled, h, paint)
        paint.color = 0xFFF9CF91.toInt()
        canvas.drawRect(0f, 0f, filled, hl, paint)
        paint.color = 0xFF7A4A10.toInt()
        canvas.drawRect(0f, h - hl, filled, h, paint)
    }
}
