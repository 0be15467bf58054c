/*
 * Paints a stateful button, arrow button or checkbox face that reacts to pressed, hovered or
 * focused, checked and enabled states. onStateChange records those flags and invalidates, while
 * onBoundsChange precomputes the inset face, the caret box and the dark side gradient. draw uses
 * sprite frames whenever GuiSprites.get returns a sheet, choosing a row from the state flags;
 * otherwise it paints a vector face, clips the side wings and rims to the outline, then adds the
 * caret and checkmark. The outline path is cached by tip width and invalidated by onBoundsChange,
 * so bounds must be set before the first draw.
 */
package app.alveria.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.drawable.Drawable

/**
 * Beveled button drawable.  Uses the GUI sprite sheet's frames when it is
 * available; otherwise draws a vector face with a glow, a light top edge, a
 * shaded bottom edge and dark sides, with an optional arrow tip, dropdown
 * caret and checkmark.
 */
class BevelDrawable(
    context: Context,
    tone: Tone,
    private val arrow: Arrow = Arrow.NONE,
    private val width: Int = -1,
    private val height: Int = -1,
) : Drawable() {

    /**
     * In the vector path, draw shows a GREY tone as ORANGE while the button is pressed or lit.
     */
    var tone: Tone = tone
        set(value) { field = value; invalidateSelf() }

    /** Draws a ▾ affordance on the right edge, for dropdowns. */
    var caret: Boolean = false

    /** Draws as a checkbox rather than a button. */
    var checkmark: Boolean = false

    /** Paint for the sprite frames. */
    private val sprite = Paint(Paint.FILTER_BITMAP_FLAG)
    private val box = RectF()
    private val face = RectF()
    private val caretBox = RectF()

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var sides: LinearGradient? = null
    private val app = context.applicationContext
    private var pressed = false
    private var hovered = false
    private var enabled = true
    /**
     * onStateChange overwrites this from state_checked, so a value set directly lasts only until
     * the next state change.
     */
    var checked = false
        set(value) { field = value; invalidateSelf() }

    private val density = context.resources.displayMetrics.density
    private val glow = Paint(Paint.ANTI_ALIAS_FLAG)
    private val path = Path()
    /**
     * The tip width the cached path was built for; -1 matches no real tip, so the next outline
     * call rebuilds.
     */
    private var pathTip = -1f

    override fun onStateChange(state: IntArray): Boolean {
        val down = state.contains(android.R.attr.state_pressed)
        val hover = state.contains(android.R.attr.state_hovered) ||
                state.contains(android.R.attr.state_focused)
        val on = state.contains(android.R.attr.state_checked)
        val usable = state.contains(android.R.attr.state_enabled)
        // Returning false tells the framework nothing changed and no redraw is needed.
        if (down == pressed && hover == hovered && on == checked && usable == enabled) return false
        pressed = down; hovered = hover; checked = on; enabled = usable
        invalidateSelf(); return true
    }

    override fun onBoundsChange(bounds: Rect) {
        // A density of 2 gives a 6px inset on every side.
        val margin = MARGIN * density
        box.set(bounds)
        face.set(
            bounds.left + margin, bounds.top + margin,
            bounds.right - margin, bounds.bottom - margin,
        )
        // A 16dp square that ends 6dp inside the face's right edge and is centred vertically.
        caretBox.set(
            face.right - 22f * density, face.centerY() - 8f * density,
            face.right - 6f * density, face.centerY() + 8f * density,
        )
        // The face may have moved, so the cached outline is stale.
        pathTip = -1f
        // Dark wings at both ends of the face.
        val wing = 5f * density / face.width()
        sides = LinearGradient(
            face.left, 0f, face.right, 0f,
            intArrayOf(0x88000000.toInt(), 0, 0, 0x88000000.toInt()),
            floatArrayOf(0f, wing, 1f - wing, 1f),
            Shader.TileMode.CLAMP,
        )
    }

    /** The button with its ends cut or peaked, rebuilt only when the tip moves. */
    private fun outline(tip: Float): Path {
        // Only the tip is compared; face changes are covered by resetting pathTip in
        // onBoundsChange.
        if (tip == pathTip) return path
        pathTip = tip
        path.reset()
        when (arrow) {
            Arrow.NONE -> path.addRect(face, Path.Direction.CW)
            // The tip is the horizontal depth of the point, with its apex at the vertical centre
            // of the edge.
            Arrow.RIGHT -> path.apply {
                moveTo(face.left, face.top)
                lineTo(face.right - tip, face.top)
                lineTo(face.right, face.centerY())
                lineTo(face.right - tip, face.bottom)
                lineTo(face.left, face.bottom)
                close()
            }
            Arrow.LEFT -> path.apply {
                moveTo(face.left + tip, face.top)
                lineTo(face.right, face.top)
                lineTo(face.right, face.bottom)
                lineTo(face.left + tip, face.bottom)
                lineTo(face.left, face.centerY())
                close()
            }
        }
        return path
    }

    /** Sets the glow paint's fill and its shadow, lit in the tone's glow or dark. */
    private fun glow(fill: Int, on: Boolean) {
        glow.color = fill
        // With no offset, the shadow forms an even halo around the shape.
        glow.setShadowLayer(3f * density, 0f, 0f, if (on) tone.glow else 0xCC000000.toInt())
    }

    override fun draw(canvas: Canvas) {
        val sprites = GuiSprites.get(app)
        if (sprites != null) {
            drawSprites(canvas, sprites)
            return
        }

        // Vector fallback when no sprite sheet is available.
        val path = outline(TIP * density)
        // Hover lights the face only while the button is enabled and not pressed.
        val lit = hovered && !pressed && enabled
        val tone = if ((pressed || lit) && this.tone == Tone.GREY) Tone.ORANGE else this.tone
        this.glow(tone.face, lit)
        // The glow is drawn first so its shadow lies beneath the fill.
        canvas.drawPath(path, this.glow)

        paint.shader = null
        // The pressed and lit shades apply only to tones that started as non-grey. A grey button
        // therefore shows the plain orange face.
        paint.color = when {
            pressed && this.tone != Tone.GREY -> darken(tone.face)
            lit && this.tone != Tone.GREY -> tone.light
            else -> tone.face
        }
        canvas.drawPath(path, paint)

        // The clip keeps the wings and rims inside a pointed outline, and the restore removes it
        // before the caret is drawn.
        canvas.save()
        canvas.clipPath(path)
        paint.shader = sides
        canvas.drawRect(face, paint)
        paint.shader = null

        val rim = 2f * density
        // A dark top rim while pressed makes the face look sunk; the bottom rim is 1.5dp.
        paint.color = if (pressed) tone.dark else tone.light
        canvas.drawRect(face.left, face.top, face.right, face.top + rim, paint)
        paint.color = 0xCC000000.toInt()
        canvas.drawRect(face.left, face.bottom - rim * 0.75f, face.right, face.bottom, paint)
        canvas.restore()

        if (caret) {
            val size = 5.5f * density
            val cx = face.right - 14f * density
            // The triangle is 9dp wide and 5.5dp tall, raised by a third of its height.
            val cy = face.centerY() - size / 3f
            paint.color = 0xFF1E1E1E.toInt()
            val down = Path().apply {
                moveTo(cx - 9f * density / 2f, cy)
                lineTo(cx + 9f * density / 2f, cy)
                lineTo(cx, cy + size)
                close()
            }
            canvas.drawPath(down, paint)
        }

        if (checkmark && checked) {
            paint.color = 0xFF000000.toInt()
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = density * 3.2f
            paint.strokeCap = Paint.Cap.SQUARE
            // Both axes scale by width, so the mark fits a roughly square face.
            val w = face.width()
            val mark = Path().apply {
                moveTo(face.left + .22f * w, face.top + .52f * w)
                lineTo(face.left + .42f * w, face.top + .71f * w)
                lineTo(face.left + .79f * w, face.top + .31f * w)
            }
            canvas.drawPath(mark, paint)
            // The paint is shared with the next draw, so the fill style must be restored.
            paint.style = Paint.Style.FILL
        }
    }

    /** Draws the button or checkbox from the sprite sheet's frames. */
    private fun drawSprites(canvas: Canvas, sheet: GuiSheet) {
        // Disabled outranks pressed, and pressed outranks hovered.
        val row = when {
            !enabled -> GuiSheet.DISABLED
            pressed -> GuiSheet.PRESSED
            hovered -> GuiSheet.HOVERED
            else -> GuiSheet.IDLE
        }

        // Checkbox frames fill the whole bounds rather than the inset face.
        if (checkmark) {
            canvas.drawBitmap(sheet.checkbox[row], null, box, sprite)
            if (checked) canvas.drawBitmap(sheet.check, null, box, sprite)
            return
        }

        glow(0xFF000000.toInt(), row == GuiSheet.HOVERED)
        // ArrowButton.CUT matches the sprite tip so the glow follows its shape; for example, a
        // 64px-high face gives a 24px tip.
        canvas.drawPath(outline(if (arrow == Arrow.NONE) 0f else face.height() * ArrowButton.CUT), this.glow)

        if (arrow == Arrow.NONE) {
            sheet.button(tone, row).draw(canvas, face, GuiSheet.CORNER * density, sprite)
        } else {
            sheet.arrowButton(tone, row).draw(canvas, face, arrow == Arrow.LEFT, sprite)
        }

        if (caret) sheet.caret?.let { canvas.drawBitmap(it, null, caretBox, sprite) }
    }

    /**
     * The default of -1 means the drawable has no intrinsic size.
     */
    override fun getIntrinsicWidth() = width
    override fun getIntrinsicHeight() = height
    override fun setAlpha(alpha: Int) {}
    override fun setColorFilter(colorFilter: ColorFilter?) {}
    @Deprecated("Deprecated in Java")
    override fun getOpacity() = PixelFormat.TRANSLUCENT
    override fun isStateful() = true

    /**
     * Worked example: 0xF1A240 becomes red 197, green 132, blue 52, each truncated from the value
     * times 0.82.
     */
    private fun darken(c: Int): Int =
        Color.rgb(
            (Color.red(c) * 0.82f).toInt(),
            (Color.green(c) * 0.82f).toInt(),
            (Color.blue(c) * 0.82f).toInt(),
        )

    /**
     * Both constants are in dp and are multiplied by density where used.
     */
    companion object {
        const val MARGIN = 3f

        const val TIP = 12f
    }
}
