package app.alveria.stage

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapRegionDecoder
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RadialGradient
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.os.Build

import java.io.File
import java.io.FileNotFoundException

import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.sin

import org.json.JSONArray
import org.json.JSONObject

/**
 * Animated factory backdrop: a precomputed simulation read from [sim], drawn with the sprite sheets
 * found under [graphics].
 */
class Factory(sim: JSONObject, graphics: File) : Drawing() {

	override val fps = FPS

	private val w = sim.getInt("W")
	private val h = sim.getInt("H")
	/**
	 * Tile size in pixels; positions given in tiles are multiplied by it.
	 */
	private val t = sim.getInt("T").toFloat()
	private val frames = sim.getInt("frames")
	private val cycle = sim.getInt("cycle")
	private val speed = sim.getInt("speed")
	private val gap = sim.getInt("gap")
	private val ground = sim.getJSONArray("ground").ints()
	private val assemblers = sim.getJSONArray("assemblers").floats()
	private val labs = sim.getJSONArray("labs").floats()
	private val poles = sim.getJSONArray("poles").let { pole -> (0 until pole.length()).map { pole.getJSONArray(it).floats() } }
	private val asmStart = sim.getJSONArray("asmStart").ints()
	private val labStart = sim.getJSONArray("labStart").ints()
	private val robots = sim.getJSONArray("robots").let { r -> (0 until r.length()).map { r.getJSONArray(it).floats() } }
	private val inserters = sim.getJSONArray("inserters").let { i -> (0 until i.length()).map { Inserter(i.getJSONObject(it)) } }
	private val belts = sim.getJSONObject("belts").let { b -> b.keys().asSequence().associateWith { Belt(b.getJSONObject(it)) } }

	private val grass = band(graphics, "terrain/grass-1.png", 320, 256)
	private val amBase = read(graphics, "entity/assembling-machine-2/assembling-machine-2-base.png")
	private val amAnim = read(graphics, "entity/assembling-machine-2/assembling-machine-2-anim.png")
	private val amShadow = read(graphics, "entity/assembling-machine-2/assembling-machine-2-shadow.png")
	private val lab = read(graphics, "entity/lab/lab.png")
	private val labPatch = read(graphics, "entity/lab/lab-integration.png")
	private val labShadow = read(graphics, "entity/lab/lab-shadow.png")
	private val belt = band(graphics, "entity/transport-belt/transport-belt.png", 0, 256)
	private val pole = read(graphics, "entity/small-electric-pole/small-electric-pole.png")
	private val platform = read(graphics, "entity/inserter/inserter-platform.png")
	private val arm = read(graphics, "entity/inserter/inserter-hand-base.png")
	private val handOpen = read(graphics, "entity/inserter/inserter-hand-open.png")
	private val handClosed = read(graphics, "entity/inserter/inserter-hand-closed.png")
	private val robot = read(graphics, "entity/construction-robot/construction-robot.png")
	private val robotShadow = read(graphics, "entity/construction-robot/construction-robot-shadow.png")
	private val icons = mapOf(
		"plate" to read(graphics, "icons/iron-plate.png"),
		"gear" to read(graphics, "icons/iron-gear-wheel.png"),
		"science" to read(graphics, "icons/automation-science-pack.png"),
	)

	private val sheets = listOf(grass, amBase, amAnim, amShadow, lab, labPatch, labShadow, belt, pole, platform, arm, handOpen, handClosed, robot, robotShadow) + icons.values

	private val paint = Paint(Paint.FILTER_BITMAP_FLAG)
	private val shade = Paint(Paint.FILTER_BITMAP_FLAG).apply { alpha = 140 }
	private val line = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeWidth = 3f }
	private val src = Rect()
	private val dst = RectF()

	// The wire paths never change, so they are built once.
	private val wires = wires()

	override fun draw(canvas: Canvas, width: Int, height: Int, time: Double) {
		canvas.drawColor(0xFF201810.toInt())

		canvas.save()
		cover(canvas, width, height, w.toFloat(), h.toFloat())
		// Frame index wraps every `frames` frames; at 30 fps a time of 2.5 s gives frame 75.
		drawFrame(canvas, (floor(time * FPS).toLong() % frames).toInt())
		canvas.restore()

		// A soft vignette darkens the edges of the picture.
		canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), vignette(width, height))
	}

	private fun drawFrame(c: Canvas, f: Int) {
		// Ground: grass tiles over the whole stage
		var i = 0
		// Row-major order, one ground entry per 256-px tile. Each entry picks a column of the
		// grass band.
		for (y in 0 until h step 256) for (x in 0 until w step 256) {
			draw(c, grass, ground[i] * 256, 0, 256, 256, x.toFloat(), y.toFloat(), 256f, 256f, paint)
			i++
		}

		// Shadows, laid before anything else stands on them.
		for (x in assemblers) put(c, amShadow, 0, 0, 54, 160, x, 3.5f, 45.5f, 0.5f, shade)
		for (x in labs) put(c, labShadow, 0, 0, 242, 136, x, 11.5f, 13f, 11f, shade)

		// Belts: the scrolling belt sprite, then the items on it that are in view
		for ((row, item) in listOf(0 to "gear", 0 to "plate", 1 to "science")) {
			val b = belts.getValue(item)
			// The belt sheet has 16 frames per row. Stepping two frames at a time repeats every 8
			// frames, and the science belt uses the second row.
			val phase = row * 16 + (f * 2) % 16
			for (x in -1 until 29) frame(c, belt, 128, 128, 16, phase, .5f + x, b.y)
			for (k in b.first until b.first + b.slots.size) {
				val x = beltX(b, k, f)
				// Items more than 40 px beyond either edge are skipped.
				if (x <= -40 || x >= w + 40f || !present(b, k, f)) continue
				// mod keeps negative slot indices at 0 or 1, so odd slots sit a quarter tile below
				// the row and even slots above it.
				icon(c, item, x / t, b.y + if (k.mod(2) != 0) .25f else -.25f)
			}
		}

		// Machines, inserter platforms and poles, drawn in order of their y so nearer ones overlap
		// farther ones.
		val bodies = ArrayList<Pair<Float, () -> Unit>>()
		for ((i, x) in assemblers.withIndex()) bodies += 3.5f to {
			put(c, amBase, 0, 0, 200, 188, x, 3.5f, 0f, 2.5f)
			// Advances two animation frames every three frames over a 64-frame sheet, so frame 30
			// shows asmStart + 20.
			frame(c, amAnim, 148, 158, 8, (asmStart[i] + f * 2 / 3) % 64, x, 3.5f, 1.5f, -15.5f)
		}
		for ((i, x) in labs.withIndex()) bodies += 11.5f to {
			put(c, labPatch, 0, 0, 242, 162, x, 11.5f, 0f, 15.5f)
			// 33 lab frames spread over 96 frames; at f = 96 the animation is back at labStart.
			frame(c, lab, 194, 174, 11, (labStart[i] + (f * 33) / 96) % 33, x, 11.5f, 0f, 1.5f)
		}
		for (a in inserters) bodies += a.y to { frame(c, platform, 105, 79, 4, if (a.south) 0 else 2, a.x, a.y, 1.5f, 6.5f) }
		for (p in poles) bodies += p[1] to { put(c, pole, 0, 0, 72, 220, p[0], p[1], 0f, -21f) }
		// sortedBy is stable, so bodies at the same y keep the order assemblers, labs, inserters,
		// poles.
		bodies.sortedBy { it.first }.forEach { it.second() }

		for (a in inserters) {
			val swing = swingOf(f, a.phase)
			// One character per frame, so the string must be at least `frames` long.
			val holding = a.holding[f] == '1'
			val side = if (a.south) -1 else 1
			val arc = swing * PI
			// Reach is 1.2 tiles with the arm fully back (swing 0) and 1 tile at swing 1.
			val reach = (1.2f - swing * .2f) * t
			val ax = a.x * t + 2f
			val ay = a.y * t - 8f
			val hx = (ax + sin(arc) * reach * .9).toFloat()
			// At swing 1 cos is -1, so the hand sits on the pickup side; at swing 0 it is on the
			// opposite side.
			val hy = (a.y * t + side * cos(arc) * reach).toFloat()
			val mx = (ax + hx) / 2f
			// The elbow is lifted 0.42 tiles above the midpoint so the arm bends upward.
			val my = (ay + hy) / 2f - t * .42f
			segment(c, arm, ax, ay, mx, my, 16f)
			segment(c, if (holding) handClosed else handOpen, hx, hy, mx, my, 36f)
			if (holding) icon(c, a.item, hx / t, hy / t, 26)
		}

		// The translucent, offset colour comes first so that shadow lies under the opaque wire.
		for (path in wires) for ((colour, px, py) in WIRE_COLOURS) {
			line.color = colour
			c.save(); c.translate(px, py); c.drawPath(path, line); c.restore()
		}

		// Construction robots flying across the stage, bobbing as they go.
		for (r in robots) {
			val dir = r[0].toInt()
			val baseY = r[1]
			val travel = (f.toFloat() / frames + r[2]) % 1f
			// Direction 12 flies leftward. Both ways start and end 3 tiles off-stage so the sprite
			// never pops in.
			val sx = if (dir == 12) w + 3 * t - travel * (w + 6 * t) else travel * (w + 6 * t) - 3 * t
			// The bob is 3 px high and repeats every 48 frames.
			val bob = (3.0 * sin((f / 48.0 + r[2]) * (2 * PI))).toFloat()
			frame(c, robotShadow, 104, 49, 16, dir, sx / t, baseY, 33.5f, 18.75f, shade)
			// The robot sheet is one row of 66×76 cells picked by direction, at y = 76.
			put(c, robot, dir * 66, 76, 66, 76, sx / t, baseY - .9f + bob / t, 0f, -4.5f)
		}
	}

	/** Whether the item is on the belt at that position - slots alternate empty/filled between flips. */
	private fun present(belt: Belt, k: Int, f: Int): Boolean {
		// Slot entry 0 is the starting state (1 means on) and the rest are ascending flip frames,
		// so [1, 10, 25] is on before frame 10, off for 10 to 24 and on again from 25. A slot
		// outside the array is never present.
		var on = belt.slots.getOrNull(k - belt.first)?.let { it[0] == 1 } ?: return false
		var x = 1
		// Stops at the first flip later than f, so the flip frames must be in ascending order.
		while (x < belt.slots[k - belt.first].size && belt.slots[k - belt.first][x] <= f) { on = !on; x++ }
		return on
	}

	private fun beltX(belt: Belt, k: Int, f: Int): Float {
		val x = (k * gap + speed * f).toFloat()
		// A direction of zero or less mirrors the position so items run right to left.
		return if (belt.direction > 0) x else w - x
	}

	// The arm's swing through the cycle: back over 20 frames, a 4-frame pause, out again over
	// 20 frames, then at rest.
	private fun swingOf(f: Int, phase: Int): Float {
		// A cycle shorter than 44 frames never reaches the rest state.
		val local = (f + phase) % cycle
		return when {
			local < 20 -> 1f - smooth(local / 20f)
			local < 24 -> 0f
			local < 44 -> smooth((local - 24) / 20f)
			else -> 1f
		}
	}

	/**
	 * Blit sprite [sx],[sy] size [sw]×[sh] of [sheet], centred on tile [cx],[cy] shifted by twice
	 * [ox],[oy] pixels, drawn at [dw]×[dh] and snapped to whole pixels.
	 */
	private fun put(c: Canvas, sheet: Bitmap, sx: Int, sy: Int, sw: Int, sh: Int, cx: Float, cy: Float, ox: Float = 0f, oy: Float = 0f, p: Paint = paint, dw: Int = sw, dh: Int = sh) {
		// Offsets are doubled, so callers give them at half scale.
		val px = t * cx + ox * 2
		val py = t * cy + oy * 2
		// Adding .5 before floor rounds to the nearest pixel.
		val x = floor(px - dw / 2f + .5f)
		val y = floor(py - dh / 2f + .5f)
		draw(c, sheet, sx, sy, sw, sh, x, y, dw.toFloat(), dh.toFloat(), p)
	}

	/** Frame [index] of a sheet laid out [line] frames to a row in [fw]×[fh] cells. */
	private fun frame(c: Canvas, sheet: Bitmap, fw: Int, fh: Int, line: Int, index: Int, cx: Float, cy: Float, ox: Float = 0f, oy: Float = 0f, p: Paint = paint) =
		put(c, sheet, (index % line) * fw, (index / line) * fh, fw, fh, cx, cy, ox, oy, p)

	private fun draw(c: Canvas, sheet: Bitmap, sx: Int, sy: Int, sw: Int, sh: Int, x: Float, y: Float, dw: Float, dh: Float, p: Paint) {
		src.set(sx, sy, sx + sw, sy + sh)
		dst.set(x, y, x + dw, y + dh)
		c.drawBitmap(sheet, src, dst, p)
	}

	private fun icon(c: Canvas, name: String, cx: Float, cy: Float, size: Int = 32) {
		val sheet = icons.getValue(name)
		// The 32-px icon sits at x = 64 of the sheet. Other sizes scale the 64-px image.
		if (size == 32) put(c, sheet, 64, 0, 32, 32, cx, cy) else put(c, sheet, 0, 0, 64, 64, cx, cy, dw = size, dh = size)
	}

	/** A sprite stretched from one end to the other, rotated so it runs along the segment. */
	private fun segment(c: Canvas, sheet: Bitmap, ax: Float, ay: Float, bx: Float, by: Float, width: Float) {
		val dy = ay - by
		val dx = ax - bx
		// A floor of 4 px keeps a near-zero segment visible.
		val len = max(4f, hypot(dx, dy))
		c.save()
		c.translate((ax + bx) / 2f, (ay + by) / 2f)
		// Rotate the sprite's up axis (0,-1) onto the segment
		c.rotate((atan2(dx, -dy) * 180f / PI).toFloat())
		dst.set(-width / 2f, -len / 2f, width / 2f, len / 2f)
		c.drawBitmap(sheet, null, dst, paint)
		c.restore()
	}

	/**
	 * The hanging wires: the top band runs from x = -1.5 through the poles standing at y = 3.5 to
	 * x = 29.5, the second band joins the poles below y = 10. Each span sags in a parabola.
	 */
	private fun wires(): List<Path> {
		val bands = listOf(
			listOf(floatArrayOf(-1.5f, 3.5f)) + poles.filter { it[1] == 3.5f } + listOf(floatArrayOf(29.5f, 3.5f)),
			poles.filter { it[1] > 10 },
		)
		val paths = ArrayList<Path>()
		for (band in bands) {
			// Wires hang 114 px above each pole's base point.
			val xy = band.map { it[0] * t to it[1] * t - 114f }
			for ((a, b) in xy.zip(xy.drop(1))) {
				val path = Path()
				for (x in 0..40) {
					val u = x / 40f
					// Each span starts and ends 14 px in from the pole centres.
					val px = 14f + a.first + (b.first - a.first - 28f) * u
					// The sag peaks at u = 0.5 with 120 × 0.25 = 30 px.
					val py = a.second + (b.second - a.second) * u + 120f * u * (1f - u)
					if (x == 0) path.moveTo(px, py) else path.lineTo(px, py)
				}
				paths += path
			}
		}
		return paths
	}

	// Rebuilt only when the size changes.
	private var vignetteSize = 0L
	private var vignette: Paint? = null

	private fun vignette(width: Int, height: Int): Paint {
		// Width fills the high 32 bits and height the low ones, so one Long compares both.
		val size = width.toLong() shl 32 or height.toLong()
		var vignette = this.vignette
		if (size != vignetteSize || vignette == null) {
			vignetteSize = size
			val cx = width * .6f
			val cy = .4f * height
			// The radius reaches from the centre to the far corner horizontally. The matrix then
			// squashes it to 0.6 of the height.
			val radius = cx * SQRT2
			val gradient = RadialGradient(
				cx, cy, radius,
				intArrayOf(0x201810, 0x201810, 0xB3201810.toInt()), floatArrayOf(0f, .4f, 1f), Shader.TileMode.CLAMP,
			)
			// Scale the circle vertically so the falloff follows the card's proportions.
			gradient.setLocalMatrix(Matrix().apply { setScale(1f, .6f * height * SQRT2 / radius, cx, cy) })
			vignette = Paint().apply { shader = gradient }
			this.vignette = vignette
		}
		return vignette
	}

	/**
	 * Every sheet is recycled, so drawing after release fails.
	 */
	override fun release() = sheets.forEach(Bitmap::recycle)

	/** An inserter: its place, pickup side, item, phase in the cycle and per-frame holding flags. */
	private class Inserter(json: JSONObject) {
		val x = json.getDouble("x").toFloat()
		val y = json.getDouble("y").toFloat()
		val south = json.getString("pickup") == "south"
		val item = json.getString("item")
		val phase = json.getInt("phase")
		val holding = json.getString("holding")
	}

	/** A belt: its row, direction, first slot index and each slot's initial state and flip frames. */
	private class Belt(json: JSONObject) {
		val y = json.getDouble("y").toFloat()
		val direction = json.getInt("direction")
		val first = json.getInt("first")
		val slots = json.getJSONArray("slots").let { s -> Array(s.length()) { i -> s.getJSONArray(i).ints() } }
	}

	private companion object {
		const val FPS = 30

		val WIRE_COLOURS = listOf(
			Triple(0x4F1E1810, 44f, 150f),
			Triple(0xFF965C34.toInt(), 0f, 0f),
		)

		const val SQRT2 = 1.4142135f

		fun JSONArray.ints() = IntArray(length()) { getInt(it) }

		fun JSONArray.floats() = FloatArray(length()) { getDouble(it).toFloat() }

		/** A whole PNG taken at face value: no density scaling, so the pixels arrive exactly as authored. */
		fun read(graphics: File, path: String) =
			BitmapFactory.decodeFile(File(graphics, path).path, BitmapFactory.Options().apply { inScaled = false }) ?: throw FileNotFoundException(path)

		/** A horizontal band [top] to [top] + [height] of a sheet, decoded without loading the whole image. */
		fun band(graphics: File, path: String, top: Int, height: Int): Bitmap {
			val file = File(graphics, path)
			if (!file.isFile) throw FileNotFoundException(path)
			// Android 12 and later take the one-argument factory; older versions need the
			// deprecated overload.
			val decoder = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
				BitmapRegionDecoder.newInstance(file.path)
			} else {
				@Suppress("DEPRECATION")
				BitmapRegionDecoder.newInstance(file.path, false)
			})!!
			try {
				val crop = Rect(0, top, decoder.width, top + height)
				// The decoder is recycled whether the region decodes or throws.
				return decoder.decodeRegion(crop, null) ?: throw FileNotFoundException(path)
			} finally {
				decoder.recycle()
			}
		}

		/**
		 * Smoothstep: runs from 0 to 1 with zero slope at both ends, and 0.5 maps to 0.5.
		 */
		fun smooth(x: Float) = x * x * (3f - 2f * x)
	}
}
