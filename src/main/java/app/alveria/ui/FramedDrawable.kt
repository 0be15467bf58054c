/*
 * Paints a panel frame behind a view. When GuiSprites.get returns a sheet, draw() paints one of
 * three sprite frames over the whole bounds, picked by sunken and fill, with the corner size
 * scaled by density. Otherwise it paints a flat frame color, the fill inset by the border and a
 * shaded strip along the inner top edge. onBoundsChange must run before a flat draw, because it
 * sets the rectangles and the gradient that draw() reuses.
 */
package app.alveria.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.drawable.Drawable
import kotlin.math.roundToInt

/** Panel frame: drawn from the GUI sprite sheet when it is available, otherwise painted flat with a top shade. */
class FramedDrawable(context: Context, private val fill: Int, private val sunken: Boolean) : Drawable() {
    private val app = context.applicationContext
    private val density = context.resources.displayMetrics.density
    private val sprite = Paint(Paint.FILTER_BITMAP_FLAG)
    private val whole = RectF()
    private val border = context.dp(4f)
    private val depth = context.dp(6f)
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val inner = RectF()
    private var shade: LinearGradient? = null

    override fun onBoundsChange(bounds: Rect) {
        whole.set(bounds)
        inner.set(bounds.left + border, bounds.top + border, bounds.right - border, bounds.bottom - border)
        // Gradient coordinates are absolute, so the shade is rebuilt whenever the bounds move. The
        // raised case has equal start and end colors, so it gives a flat faint white tint.
        shade = if (sunken)
            // A sunken well shadows its whole depth: heavy at the lip, thinning to nothing.
            LinearGradient(0f, inner.top, 0f, inner.top + depth, 0x99000000.toInt(), 0x00000000, Shader.TileMode.CLAMP)
        else
            LinearGradient(0f, inner.top, 0f, inner.top + depth / 3f, 0x12FFFFFF, 0x12FFFFFF, Shader.TileMode.CLAMP)
    }

    override fun getPadding(padding: Rect): Boolean {
        // Padding equals the border rounded to whole pixels, so content sits inside the frame.
        val n = border.roundToInt()
        padding.set(n, n, n, n)
        return true
    }

    override fun draw(canvas: Canvas) {
        val ui = GuiSprites.get(app)
        // Only a sunken frame over INSET_DARK gets the deep frame. Any other fill under a sunken
        // frame gets the shallow one.
        if (ui != null) {
            (if (!sunken) ui.frame else if (fill == Factorio.INSET_DARK) ui.deepFrame else ui.shallowFrame)
                .draw(canvas, whole, GuiSheet.CORNER * density, sprite)
            return
        }
        // The paint is shared with the shade pass, so its shader is cleared first. Otherwise the
        // last gradient would tint the solid fills.
        paint.shader = null
        paint.color = Factorio.FRAME
        canvas.drawRect(bounds, paint)
        paint.color = fill
        canvas.drawRect(inner, paint)
        paint.shader = shade
        // This strip has the same height the gradient was built for: the full depth when sunken, a
        // third of it when raised.
        canvas.drawRect(inner.left, inner.top, inner.right, inner.top + if (sunken) depth else depth / 3f, paint)
    }

    /**
     * Alpha and color filters are ignored.
     */
    override fun setAlpha(alpha: Int) = Unit
    override fun setColorFilter(colorFilter: ColorFilter?) = Unit

    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
