package app.alveria.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import kotlin.math.min

/**
 * 3x3 parts of one sprite: the corners keep a fixed size while the strips
 * around them and the centre stretch to fit.
 *
 * ```
 * +--------+--------+--------+
 * | corner | strip  | corner |
 * +--------+--------+--------+
 * | strip  | fill   | strip  |
 * +--------+--------+--------+
 * | corner | strip  | corner |
 * +--------+--------+--------+
 * ```
 */
class NineSlice(
  private val parts: List<Bitmap>,
) {
  private val cell = RectF()

  /**
   * Draws into [r] at a corner size of [corner] pixels, capped to half the
   * rectangle so opposite corners never overlap.
   */
  fun draw(
    canvas: Canvas,
    r: RectF,
    corner: Float,
    paint: Paint,
  ) {
    // Example: corner 8 in a 10x30 rect gives c = 5, so the middle column has zero width.
    val c = min(corner, min(r.width() / 2f, r.height() / 2f))
    val xs = floatArrayOf(r.left, r.left + c, r.right - c, r.right)
    val ys = floatArrayOf(r.top, r.top + c, r.bottom - c, r.bottom)
    // parts must hold nine bitmaps in row-major order, from top-left to bottom-right.
    for (k in 0 until 9) {
      val col = k % 3
      val row = k / 3
      cell.set(xs[col], ys[row], xs[col + 1], ys[row + 1])
      canvas.drawBitmap(parts[k], null, cell, paint)
    }
  }
}
