package app.alveria.stage

import android.graphics.Canvas
import kotlin.math.max

// A procedural drawing that the stage shows as one of its scenes.
abstract class Drawing {

	// When the drawing was first shown; -1 until then.
	var born = -1L

	/**
	 * Stage redraws a still scene at the highest fps among its layers. At 0, a still scene is not
	 * redrawn.
	 */
	abstract val fps: Int

	abstract fun draw(canvas: Canvas, width: Int, height: Int, time: Double)

	// Scales a w×h artwork so that it covers the whole canvas, centred.
	protected fun cover(canvas: Canvas, width: Int, height: Int, w: Float, h: Float) {
		// The larger factor fills both sides and crops the other. For example, 100×100 art on
		// 1080×1920 scales by 19.2 and shifts x by -420.
		val scale = max(width / w, height / h)
		canvas.translate((width - w * scale) / 2f, (height - h * scale) / 2f)
		canvas.scale(scale, scale)
	}

	open fun release() {}
}
