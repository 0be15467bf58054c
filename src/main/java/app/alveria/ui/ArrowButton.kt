package app.alveria.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF

/**
 * A button drawn from sprite pieces: a pointed tip on the arrow's side, a
 * stretched middle, and a square cap on the other end.
 */
class ArrowButton(
    private val pointLeft: Bitmap,
    private val pointRight: Bitmap,
    private val middle: Bitmap,
    private val endLeft: List<Bitmap>,
    private val endRight: List<Bitmap>,
) {
    /**
     * Reused for every piece, so drawing allocates no rectangles.
     */
    private val cell = RectF()

    /**
     * All widths scale with the face height. At 64 px high, the tip is 24 px wide and each cap is
     * 8 px wide. With left true, the tip sits on the left and the cap on the right; otherwise the
     * sides swap.
     */
    fun draw(canvas: Canvas, face: RectF, left: Boolean, paint: Paint) {
        val cut = face.height() * CUT
        val cap = face.height() * CAP
        if (left) {
            put(canvas, pointLeft, face.left, face.top, face.left + cut, face.bottom, paint)
            put(canvas, middle, face.left + cut, face.top, face.right - cap, face.bottom, paint)
            end(canvas, endRight, face.right - cap, face, cap, paint)
        } else {
            end(canvas, endLeft, face.left, face, cap, paint)
            put(canvas, middle, face.left + cap, face.top, face.right - cut, face.bottom, paint)
            put(canvas, pointRight, face.right - cut, face.top, face.right, face.bottom, paint)
        }
    }

    /** A square cap on one end, from top, middle and bottom pieces. */
    private fun end(canvas: Canvas, pieces: List<Bitmap>, x: Float, face: RectF, c: Float, paint: Paint) {
        // pieces needs at least three bitmaps: top, middle and bottom. The top and bottom are
        // square; the middle stretches over the height minus two caps.
        put(canvas, pieces[0], x, face.top, x + c, face.top + c, paint)
        put(canvas, pieces[1], x, face.top + c, x + c, face.bottom - c, paint)
        put(canvas, pieces[2], x, face.bottom - c, x + c, face.bottom, paint)
    }

    private fun put(canvas: Canvas, bitmap: Bitmap, l: Float, t: Float, r: Float, b: Float, paint: Paint) {
        cell.set(l, t, r, b)
        canvas.drawBitmap(bitmap, null, cell, paint)
    }

    internal companion object {
        const val CUT = 24f / 64f     // tip width, relative to the height
        const val CAP = 8f / 64f      // end cap width, relative to the height
    }
}
