package app.alveria.stage

import android.content.Context
import android.graphics.Canvas
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.Choreographer
import android.view.View
import app.alveria.Paths
import org.json.JSONObject
import kotlin.concurrent.thread
import kotlin.math.floor

// Draws the app's animated scenes on a canvas, cross-fading between them, paced by the Choreographer.
class Stage(context: Context, private val paths: Paths) : View(context), Choreographer.FrameCallback {

	enum class Scene { WELCOME, IMPORT, FACTORY }

	private val main = Handler(Looper.getMainLooper())
	private val drawings = HashMap<Scene, Drawing>()
	private val layers = ArrayList<Layer>()
	private val layerPaint = Paint()
	private val matrix = ColorMatrix()
	private val brightness = ColorMatrix()
	private var wanted: Triple<Scene, Float, Float>? = null
	private var loadingFactory = false
	private var factoryFailed = false
	private var percent = 0
	private var running = false
	private var released = false
	private var lastTick = -1L

	init {
		// The stage's own background, behind every scene.
		setBackgroundColor(BACKGROUND)
		// Hidden from accessibility, together with everything in it.
		setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS)
	}

	// Puts a scene on stage. The previous one is not removed: it fades out while the new one fades
	// in, against the same background, so that there is never a moment during which nothing is there.
	fun show(scene: Scene, dim: Float = 1f, saturate: Float = 1f) {
		wanted = Triple(scene, dim, saturate)
		val now = SystemClock.uptimeMillis()

		// The topmost layer that is not fading out.
		val top = layers.lastOrNull()?.takeIf { it.hiddenAt < 0 }
		// Returns while the factory is loading. Because wanted is already set, the loader can show
		// it later.
		val drawing = drawing(scene) ?: return

		if (top != null && top.drawing === drawing) {
			// It is already there. Only the filter changes, eased from where it is now.
			if (top.dim != dim || top.saturate != saturate) {
				// Starts from the current eased values, so a change made mid-transition does not
				// jump.
				top.from = dimNow(top, now)
				top.fromSaturate = saturateNow(top, now)
				top.filterAt = now
				top.dim = dim
				top.saturate = saturate
			}
			return
		}

		// The previous scene starts fading out and is dropped by doFrame after FADE_MS.
		top?.hiddenAt = now
		// A drawing is in at most one layer. A fading copy is replaced by a fresh fade-in on top.
		layers.removeAll { it.drawing === drawing }
		layers.add(Layer(drawing, dim, saturate).apply {
			shownAt = now
			filterAt = now
		})
		// Set only once, so a drawing's clock keeps running across re-shows.
		if (drawing.born < 0) drawing.born = now
		invalidate()
	}

	// The import's progress, passed on to its blueprint.
	fun progress(value: Int) {
		percent = value
		(drawings[Scene.IMPORT] as? Blueprint)?.percent = value
	}

	fun pause() {
		running = false
		Choreographer.getInstance().removeFrameCallback(this)
	}

	fun resume() {
		if (running) return
		running = true
		// Resetting lastTick makes the first frame after resume redraw.
		lastTick = -1
		Choreographer.getInstance().postFrameCallback(this)
	}

	fun release() {
		released = true
		pause()
		drawings.values.forEach { it.release() }
		drawings.clear()
		layers.clear()
	}

	private fun drawing(scene: Scene): Drawing? {
		drawings[scene]?.let { return it }
		return when (scene) {
			Scene.WELCOME, Scene.IMPORT ->
				Blueprint(JSONObject(context.assets.open("stage/blueprint.json").bufferedReader().use { it.readText() }), scene == Scene.WELCOME)
					.also {
						if (scene == Scene.IMPORT) it.percent = percent
						drawings[scene] = it
					}
			Scene.FACTORY -> {
				// When the factory can't be built, the welcome blueprint stands in.
				if (factoryFailed) return drawing(Scene.WELCOME)
				// Returning null while the factory is loading prevents a second build thread.
				if (loadingFactory) return null

				loadingFactory = true
				// The factory is built off the main thread; it is shown once it exists.
				val dir = paths.game.resolve("data/base/graphics")
				val json = context.assets.open("stage/factory-sim.json").bufferedReader().use { it.readText() }
				thread(name = "alveria-stage") {
					val built = runCatching { Factory(JSONObject(json), dir) }
						.onFailure { Log.w(TAG, "The factory can't be drawn: $it") }
						.getOrNull()
					// drawings, layers and the flags are only touched on the main thread.
					main.post {
						loadingFactory = false
						// A factory built after release() is released at once and never kept.
						if (released) {
							built?.release()
							return@post
						}
						if (built != null) drawings[Scene.FACTORY] = built
						else factoryFailed = true
						// If the factory is still the wanted scene, show it now.
						wanted?.let { (scene, dim, saturate) -> if (scene == Scene.FACTORY) show(scene, dim, saturate) }
					}
				}
				null
			}
		}
	}

	override fun onAttachedToWindow() {
		super.onAttachedToWindow()
		resume()
	}

	override fun onDetachedFromWindow() {
		pause()
		super.onDetachedFromWindow()
	}

	override fun doFrame(frameTimeNanos: Long) {
		if (!running) return
		val now = SystemClock.uptimeMillis()

		// Layers whose fade-out has finished are dropped.
		layers.removeAll { it.hiddenAt >= 0 && now - it.hiddenAt > FADE_MS }

		// While a fade or a filter change runs, redraw at full rate; otherwise at the fastest
		// drawing's own rate.
		val moving = layers.any { now - it.shownAt < FADE_MS || it.hiddenAt >= 0 || now - it.filterAt < FADE_MS }
		// At 1000 fps the tick changes every millisecond, so every frame redraws.
		val fps = if (moving) 1000 else layers.maxOfOrNull { it.drawing.fps } ?: 0

		if (fps > 0) {
			// Throttle to the drawing's clock.
			val tick = now * fps / 1000
			if (tick != lastTick) {
				lastTick = tick
				invalidate()
			}
		}
		// Keeps the callback chain going until pause() removes it.
		Choreographer.getInstance().postFrameCallback(this)
	}

	override fun onDraw(canvas: Canvas) {
		val now = SystemClock.uptimeMillis()

		for (layer in layers) {
			val shown = ease((now - layer.shownAt) / FADE_MS.toFloat())
			// Fade-in times fade-out. ease() clamps, so both factors stay in 0..1.
			val alpha = shown * (if (layer.hiddenAt < 0) 1f else 1f - ease((now - layer.hiddenAt) / FADE_MS.toFloat()))
			if (alpha <= 0f) continue

			val dim = dimNow(layer, now)
			val sat = saturateNow(layer, now)
			val adjusting = dim != 1f || sat != 1f
			val t = (now - layer.drawing.born) / 1000.0

			// A fully opaque, unfiltered layer is drawn straight onto the canvas.
			if (alpha < 1f || adjusting) {
				// The fade and the filter are one offscreen layer, composited back onto the stage.
				layerPaint.alpha = (alpha * 255).toInt()
				layerPaint.colorFilter = if (adjusting) filter(dim, sat) else null
				canvas.saveLayer(null, layerPaint)
				layer.drawing.draw(canvas, width, height, t)
				canvas.restore()
			} else {
				layer.drawing.draw(canvas, width, height, t)
			}
		}
	}

	private fun dimNow(layer: Layer, now: Long): Float {
		val eased = ease(((now - layer.filterAt) / FADE_MS.toFloat()).coerceIn(0f, 1f))
		return mix(layer.from, layer.dim, eased)
	}

	private fun saturateNow(layer: Layer, now: Long): Float {
		val eased = ease(((now - layer.filterAt) / FADE_MS.toFloat()).coerceIn(0f, 1f))
		return mix(layer.fromSaturate, layer.saturate, eased)
	}

	private fun filter(dim: Float, saturate: Float): ColorMatrixColorFilter {
		// setSaturation overwrites the whole matrix, so the reused matrix never accumulates. The
		// RGB scale is then applied after it, leaving alpha alone.
		matrix.setSaturation(saturate)
		brightness.setScale(dim, dim, dim, 1f)
		matrix.postConcat(brightness)

		return ColorMatrixColorFilter(matrix)
	}

	private class Layer(val drawing: Drawing, var dim: Float, var saturate: Float) {
		var shownAt = 0L
		var hiddenAt = -1L
		var filterAt = 0L
		/**
		 * A new layer starts at its target filter, so nothing is eased.
		 */
		var from = dim
		var fromSaturate = saturate
	}

	private companion object {
		private const val BACKGROUND = 0xFF091726.toInt()
		private const val FADE_MS = 800L
		private const val TAG = "AlveRiaStage"

		// cubic-bezier(0.25,0.1,0.25,1): the easing on both the fade and the filter.
		private val EASE = CubicBezier(0.25f, 0.1f, 0.25f, 1f)

		private fun ease(t: Float) = EASE(t.coerceIn(0f, 1f))

		private fun mix(a: Float, b: Float, t: Float) = a + (b - a) * t
	}
}

/**
 * The fractional part, always in [0,1). For example, frac(-0.25) is 0.75.
 */
fun frac(x: Double) = x - floor(x)
