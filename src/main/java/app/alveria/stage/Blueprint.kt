/*
 * Draws an animated factory scene in a fixed 880 by 400 design space from a JSON plan that the
 * constructor parses once into belts, assemblers, labs, inserters, poles, wires and drones. Each
 * frame, draw stores the frame time and copies percent into progress, then paints the layers back
 * to front. Each entity's At feeds built and ghost, which give its solid opacity and its
 * dashed-outline opacity. In welcome mode these follow the clock. Otherwise they follow progress.
 * Belt items and inserter loads are switched on and off by per-tick character strings indexed
 * through loopTick. All drawing shares two Paint objects, so every helper resets the stroke state
 * it changes.
 */
package app.alveria.stage

import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PathMeasure
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader

import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.sin

import org.json.JSONObject

/**
 * An animated factory blueprint: belts carrying items, inserters swinging between them,
 * assemblers spinning, labs pulsing, drones flying, poles linked by wire, each fading in
 * from a dashed ghost as it is built.
 */
class Blueprint(plan: JSONObject, private val welcome: Boolean) : Drawing() {

    /**
     * Build timing for one entity: welcome is compared against the frame time, and imported
     * against progress. On import, built is (progress - imported) / 2 clamped to 0..1, so imported
     * 40 with progress 41 gives 0.5 and full opacity from 42.
     */
    private class At(json: JSONObject) {
        val welcome = json.getDouble("welcome").toFloat()
        val imported = json.getInt("import")
    }

    /**
     * One belt row at height y. Each entry of actors is one item slot: a negative value means the
     * slot has no feeder, and any other value indexes inserters. visible is indexed by the same
     * slot, then by loopTick, so each string needs at least period characters.
     */
    private class Belt(json: JSONObject) {
        val at = At(json)
        val item = json.getString("item")
        val y = json.getInt("y").toFloat()
        val direction = json.getInt("direction")
        val full = json.getBoolean("full")
        val actors = json.getJSONArray("actors").let { array -> IntArray(array.length()) { array.getInt(it) } }
        /** Per slot: char t is '1' when the slot's item shows during tick t. */
        val visible = json.getJSONArray("visible").let { array -> Array(array.length()) { array.getString(it) } }
    }

    /**
     * One inserter pivoting at cx, cy. The arm tip sits pick * 16 units below the pivot before
     * rotation, so a negative pick points it up. phase shifts this arm within the shared swing
     * cycle. holding is read by loopTick like the belt bitmaps.
     */
    private class Inserter(json: JSONObject) {
        val at = At(json)
        val cx = json.getInt("cx").toFloat()
        val cy = json.getInt("cy").toFloat()
        val pick = json.getInt("pick")
        val phase = json.getInt("phase")
        val item = json.getString("item")
        /** Char t is '1' while the arm carries an item during tick t. */
        val holding = json.getString("holding")
    }

    /**
     * Shared by three kinds of entity. Assemblers and labs treat x, y as the top-left corner of a
     * 48 by 48 body. Poles treat it as the center of an 8 by 8 square.
     */
    private class Box(json: JSONObject) {
        val at = At(json)
        val x = json.getInt("x").toFloat()
        val y = json.getInt("y").toFloat()
    }

    private class Wire(json: JSONObject) {
        val at = At(json)
        val path = Path().apply {
            val a = json.getJSONArray("a")
            val b = json.getJSONArray("b")
            val ax = a.getInt(0).toFloat()
            val ay = a.getInt(1).toFloat()
            val bx = b.getInt(0).toFloat()
            val by = b.getInt(1).toFloat()
            moveTo(ax, ay)
            // The control point sits at the midpoint pushed 9 units down, since y grows downward
            // on the canvas, so the curve dips between its ends.
            quadTo((ax + bx) / 2, (ay + by) / 2 + 9f, bx, by)   // a sagging wire
        }
    }

    /**
     * begin and duration are in the same units as the frame time. The path array must hold at
     * least 8 numbers: a start point, two control points and an end point of one cubic curve. The
     * PathMeasure is built once so each frame only samples it.
     */
    private class Drone(json: JSONObject) {
        val duration = json.getDouble("duration")
        val begin = json.getDouble("begin")
        val measure: PathMeasure = Path().run {
            val values = json.getJSONArray("path").let { array -> FloatArray(array.length()) { array.getDouble(it).toFloat() } }
            moveTo(values[0], values[1])
            cubicTo(values[2], values[3], values[4], values[5], values[6], values[7])
            PathMeasure(this, false)
        }
    }

    /**
     * tick is time per logical tick. cycle is the inserter swing length in ticks, and period is
     * the wrap length for the bitmaps. speed is belt travel per tick and gap is the spacing
     * between slots. x0..x1 is the stretch items travel, and grab is a tick offset for the swing.
     */
    private val tick = plan.getDouble("tick")
    private val cycle = plan.getInt("cycle")
    private val period = plan.getInt("period")
    private val speed = plan.getDouble("speed")
    private val gap = plan.getInt("gap")
    private val x0 = plan.getInt("x0")
    private val x1 = plan.getInt("x1")
    private val grab = plan.getInt("grab")

    private val belts = plan.getJSONArray("belts").let { array ->
        (0 until array.length()).map { Belt(array.getJSONObject(it)) }
    }
    private val assemblers = plan.getJSONArray("assemblers").let { array ->
        (0 until array.length()).map { Box(array.getJSONObject(it)) }
    }
    private val labs = plan.getJSONArray("labs").let { array ->
        (0 until array.length()).map { Box(array.getJSONObject(it)) }
    }
    private val inserters = plan.getJSONArray("inserters").let { array ->
        (0 until array.length()).map { Inserter(array.getJSONObject(it)) }
    }
    private val poles = plan.getJSONArray("poles").let { array ->
        (0 until array.length()).map { Box(array.getJSONObject(it)) }
    }
    private val wires = plan.getJSONArray("wires").let { array ->
        (0 until array.length()).map { Wire(array.getJSONObject(it)) }
    }
    private val drones = plan.getJSONArray("drones").let { array ->
        (0 until array.length()).map { Drone(array.getJSONObject(it)) }
    }

    /**
     * Volatile so a value written on another thread is seen here. draw copies it into progress
     * once, so a whole frame uses one value.
     */
    @Volatile var percent = 0
    private var progress = 0
    private var time = 0.0

    // Reused paint objects and precomputed geometry.
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Both paints are shared by every draw method, so color, width, path effect and cap must be
     * set before each use.
     */
    private val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val path = Path()
    private val rect = RectF()
    private val pos = FloatArray(2)
    private val tan = FloatArray(2)
    /**
     * Built at absolute centers and index-aligned with assemblers, so drawAssembler looks them up
     * by k. itemGear and science are built around the origin because drawItem draws after
     * translating the canvas.
     */
    private val gearPaths = assemblers.map { gear(it.x + 24f, it.y + 24f, 11f, 8f, 8) }
    private val octagons = labs.map { octagon(it.x, it.y, 48f, 12f) }
    private val itemGear = gear(0f, 0f, 4.4f, 3.2f, 6)
    private val science = Path().apply {
        moveTo(-2.5f, -4f)
        lineTo(2.5f, -4f)
        lineTo(4f, 4f)
        lineTo(-4f, 4f)    // a flask, 8x8
        close()
    }
    /**
     * Caches dash effects by their on/off lengths, all with phase 0. The moving belt dash is not
     * cached because its phase changes every frame.
     */
    private val dashes = HashMap<Pair<Float, Float>, DashPathEffect>()

    override val fps = 60

    override fun draw(canvas: Canvas, width: Int, height: Int, time: Double) {
        this.time = time
        this.progress = percent
        canvas.save()
        // cover gets the view size and the W by H design size before anything is drawn. The
        // save/restore pair around the frame undoes its canvas changes.
        cover(canvas, width, height, W, H)
        canvas.drawRect(0f, 0f, W, H, background)
        grid(canvas, 16, 0.09f)
        grid(canvas, 64, 0.18f)
        for (belt in belts) drawBelt(canvas, belt)
        assemblers.forEachIndexed { k, box -> drawAssembler(canvas, box, k) }
        labs.forEachIndexed { k, box -> drawLab(canvas, box, k) }
        for (inserter in inserters) drawInserter(canvas, inserter)
        // A pole on the same row as the pole before it is joined to it by the next wire.
        var w = 0
        poles.forEachIndexed { i, pole ->
            drawPole(canvas, pole)
            if (i > 0 && poles[i - 1].y == pole.y) drawWire(canvas, wires[w++])
        }
        for (drone in drones) drawDrone(canvas, drone)
        canvas.drawRect(0f, 0f, W, H, vignette)
        canvas.restore()
    }

    /** Build-out appearance 0..1: on welcome it races over time, on import it follows progress. */
    private fun built(at: At): Float =
        if (welcome) CubicBezier.EASE_OUT(((time - at.welcome - 0.8) / 0.45).toFloat())
        else ((progress - at.imported) / 2f).coerceIn(0f, 1f)

    /** The blueprint ghost 0..1: wireframe just before an entity is placed, and while rebuilding. */
    private fun ghost(at: At): Float {
        // Over a 1.1-unit window from at.welcome, the ghost eases in during the first 25%, holds,
        // then eases out during the last 25%. Since built starts 0.8 after at.welcome (g ≈ 0.73),
        // the solid body appears while the outline is still full. Then the outline fades from g =
        // 0.75 while the body rises until 1.25.
        if (welcome) {
            val g = ((time - at.welcome) / 1.1).toFloat()
            if (g <= 0f || g >= 1f) return 0f
            return when {
                g < 0.25f -> CubicBezier.EASE_OUT(g / 0.25f)
                g < 0.75f -> 1f
                else -> 1f - CubicBezier.EASE_OUT((g - 0.75f) / 0.25f)
            }
        }
        // On import the ghost fades as the entity is built.
        return 1f - built(at)
    }

    /** The logical tick, wrapped to the tile's period, for reading plan bitmaps. */
    private fun loopTick(): Int = (floor(time / tick).toLong() % period).toInt()

    /**
     * Draws the dashed ghost rails, then returns early until built is positive. After that come
     * the 16-unit belt body, its edges, the moving center dash and the items.
     */
    private fun drawBelt(canvas: Canvas, belt: Belt) {
        val y = belt.y
        val g = ghost(belt.at)
        if (g > 0f) {
            dashed(GHOST, g, 1f, 5f, 4f)
            canvas.drawLine(0f, y - 8f, W, y - 8f, stroke)
            canvas.drawLine(0f, y + 8f, W, y + 8f, stroke)
        }
        val b = built(belt.at)
        if (b <= 0f) return
        fill(BELT, b)
        canvas.drawRect(0f, y - 8f, W, y + 8f, fill)
        solid(LINE, b, 1.2f)
        canvas.drawLine(0f, y - 8f, W, y - 8f, stroke)
        canvas.drawLine(0f, y + 8f, W, y + 8f, stroke)
        solid(AMBER, 0.3f * b, 9f)
        // The pattern 2 on and 10 off repeats every 12 units, and the phase term moves it one full
        // pattern per 0.4 time units. For a negative direction, the line is drawn from W to 0 so
        // the dashes travel the other way.
        stroke.pathEffect = DashPathEffect(floatArrayOf(2f, 10f), (12 * (1 - frac(time / 0.4))).toFloat())
        if (belt.direction > 0) canvas.drawLine(0f, y, W, y, stroke) else canvas.drawLine(W, y, 0f, y, stroke)
        stroke.pathEffect = null

        // Computed once so every slot on this belt reads the same bitmap column.
        val loopTick = loopTick()
        val span = x1 - x0
        for (slot in belt.actors.indices) {
            val actor = belt.actors[slot]
            // Example: a feeder half built (fed 0.5), a bitmap showing '0' and full set gives
            // presence 0.5 * 0 + 0.5 * 1 = 0.5, so the item is half faded.
            val presence = if (actor < 0) {
                if (belt.full) 1f else 0f    // no feeder: the belt's full flag decides
            } else {
                val fed = built(inserters[actor].at)
                val visible = if (belt.visible[slot][loopTick] == '1') 1f else 0f
                // Before its feeder is built the full flag decides; once built, the feeder's
                // bitmap takes over. In between, the two blend.
                fed * visible + (1 - fed) * (if (belt.full) 1f else 0f)
            }
            if (presence <= 0f) continue
            // Each slot starts gap * slot along the span and moves speed units per tick, wrapped
            // by span. With gap 40, slot 2, speed 2 and time / tick = 30, d = 80 + 60 = 140. That
            // places the item at x0 + 140, or at x1 - 140 for a reversed belt.
            val d = (gap * slot + speed * time / tick) % span
            val x = if (belt.direction > 0) x0 + d else x1 - d
            canvas.save()
            canvas.translate(x.toFloat(), y)
            drawItem(canvas, belt.item, presence.coerceAtMost(1f) * b)
            canvas.restore()
        }
    }

    /** A small item: plate, gear, or else a science pack. */
    private fun drawItem(canvas: Canvas, item: String, alpha: Float) {
        // Any item name other than plate or gear falls through to the science flask.
        when (item) {
            "plate" -> {
                fill(0xFFDDE9F7.toInt(), alpha)
                canvas.drawRect(-4f, -3f, 4f, 3f, fill)
            }
            "gear" -> {
                fill(0xFFB9C9DC.toInt(), alpha)
                canvas.drawPath(itemGear, fill)
                fill(0xFF0E2238.toInt(), alpha)
                canvas.drawCircle(0f, 0f, 1.3f, fill)
            }
            else -> {
                fill(AMBER, alpha)
                canvas.drawPath(science, fill)
            }
        }
    }

    /**
     * k is the assembler's index, used to pick its precomputed gear path and to offset its
     * rotation and light phase.
     */
    private fun drawAssembler(canvas: Canvas, a: Box, k: Int) {
        val cx = a.x + 24f
        val cy = a.y + 24f
        val g = ghost(a.at)
        if (g > 0f) {
            dashed(GHOST, g, 1f, 4f, 3f)
            canvas.drawRect(a.x, a.y, a.x + 48f, a.y + 48f, stroke)
            dashed(GHOST, g, 1f, 3f, 3f)
            canvas.drawPath(gearPaths[k], stroke)
        }
        val b = built(a.at)
        if (b <= 0f) return
        fill(BODY, b)
        canvas.drawRect(a.x, a.y, a.x + 48f, a.y + 48f, fill)
        solid(LINE, b, 1.5f)
        canvas.drawRect(a.x, a.y, a.x + 48f, a.y + 48f, stroke)
        solid(LINE, 0.4f * b, 1f)
        canvas.drawRect(a.x + 5f, a.y + 5f, a.x + 43f, a.y + 43f, stroke)
        // A gear turning once every six seconds, phase-offset by index.
        canvas.save()
        // The offset 0.7 * k keeps neighboring gears out of step. For k = 0 at time 3, frac(0.5)
        // of a turn is applied.
        canvas.rotate((360.0 * frac((time + 0.7 * k) / 6.0)).toFloat(), cx, cy)
        solid(LINE, b, 1.4f)
        canvas.drawPath(gearPaths[k], stroke)
        fill(LINE, b)
        canvas.drawCircle(cx, cy, 3f, fill)
        canvas.restore()
        // A pulsing light in the corner.
        fill(AMBER, b * pulse(time + k * 0.9, 2.4, 0.3f, 1f))
        canvas.drawRect(a.x + 39f, a.y + 5f, a.x + 44f, a.y + 10f, fill)
    }

    private fun drawLab(canvas: Canvas, l: Box, k: Int) {
        val cx = l.x + 24f
        val cy = l.y + 24f
        val g = ghost(l.at)
        if (g > 0f) {
            dashed(GHOST, g, 1f, 4f, 3f)
            canvas.drawPath(octagons[k], stroke)
        }
        val b = built(l.at)
        if (b <= 0f) return
        fill(BODY, b)
        canvas.drawPath(octagons[k], fill)
        solid(LINE, b, 1.5f)
        canvas.drawPath(octagons[k], stroke)
        solid(LINE, 0.5f * b, 1f)
        canvas.drawCircle(cx, cy, 13f, stroke)
        // Same pulse as the assembler light but on a 3.0-unit period between 0.35 and 0.95, offset
        // 0.8 per lab.
        fill(CYAN, b * pulse(time + k * 0.8, 3.0, 0.35f, 0.95f))
        canvas.drawCircle(cx, cy, 7f, fill)
    }

    private fun drawInserter(canvas: Canvas, s: Inserter) {
        val cx = s.cx
        val cy = s.cy
        val tip = s.cy + (s.pick * 16)
        val g = ghost(s.at)
        if (g > 0f) {
            dashed(GHOST, g, 1f, 3f, 2f)
            canvas.drawRect(cx - 6f, cy - 6f, cx + 6f, cy + 6f, stroke)
        }
        val b = built(s.at)
        if (b <= 0f) return
        val swing = swing(s)   // turns about the pivot
        // Reads the same tick column as the belt bitmaps, so a load on the arm can line up with an
        // item on a belt.
        val carrying = s.holding[loopTick()] == '1'
        fill(0x266EA0E6, b)
        canvas.drawRect(cx - 6f, cy - 6f, cx + 6f, cy + 6f, fill)
        solid(LINE, b, 1f)
        canvas.drawRect(cx - 6f, cy - 6f, cx + 6f, cy + 6f, stroke)
        canvas.save()
        // Everything until restore rotates with the arm, including a carried item, which is
        // translated to the tip so it follows the swing.
        canvas.rotate(swing, cx, cy)
        solid(AMBER, b, 2.5f)
        // The round cap is reset to BUTT right after because solid does not reset the cap on the
        // shared stroke paint.
        stroke.strokeCap = Paint.Cap.ROUND
        canvas.drawLine(cx, cy, cx, tip.toFloat(), stroke)
        stroke.strokeCap = Paint.Cap.BUTT
        solid(AMBER, b, 2f)
        canvas.drawLine(cx - 4f, tip.toFloat(), cx + 4f, tip.toFloat(), stroke)
        if (carrying) {
            canvas.translate(cx, tip.toFloat())
            drawItem(canvas, s.item, b)
        }
        canvas.restore()
        fill(LINE, b)
        canvas.drawCircle(cx, cy, 2.5f, fill)
    }

    /** Arm angle in degrees through the cycle: rest, swing over, dwell, swing back, rest. */
    private fun swing(s: Inserter): Float {
        // The frame time is shifted by (grab + phase - cycle) ticks and divided by one cycle's
        // length. For example, cycle 20, tick 0.05, grab 5 and phase 0 shift the time by -15
        // ticks, or -0.75.
        val local = frac((time - (grab + s.phase - cycle) * tick) / (cycle * tick)).toFloat()
        // Shares of the cycle: 12% at rest, 33% swinging to 180 degrees, 17% dwelling, 33%
        // swinging back, 5% at rest.
        return when {
            local < 0.12f -> 0f
            local < 0.45f -> 180f * SWING((local - 0.12f) / 0.33f)
            local < 0.62f -> 180f
            local < 0.95f -> 180f * (1f - SWING((local - 0.62f) / 0.33f))
            else -> 0f
        }
    }

    /**
     * A pole is an 8 by 8 square centered on x, y with a cross through it.
     */
    private fun drawPole(canvas: Canvas, p: Box) {
        val g = ghost(p.at)
        if (g > 0f) {
            dashed(GHOST, g, 1f, 2f, 2f)
            canvas.drawRect(p.x - 4f, p.y - 4f, p.x + 4f, p.y + 4f, stroke)
        }
        val b = built(p.at)
        if (b <= 0f) return
        fill(0x336EA0E6, b)
        canvas.drawRect(p.x - 4f, p.y - 4f, p.x + 4f, p.y + 4f, fill)
        solid(LINE, b, 1f)
        canvas.drawRect(p.x - 4f, p.y - 4f, p.x + 4f, p.y + 4f, stroke)
        solid(LINE, b, 0.8f)
        canvas.drawLine(p.x - 4f, p.y - 4f, p.x + 4f, p.y + 4f, stroke)
        canvas.drawLine(p.x + 4f, p.y - 4f, p.x - 4f, p.y + 4f, stroke)
    }

    /**
     * Wires have no ghost outline. They appear only as their At builds.
     */
    private fun drawWire(canvas: Canvas, w: Wire) {
        val b = built(w.at)
        if (b <= 0f) return
        solid(AMBER, 0.55f * b, 1f)
        canvas.drawPath(w.path, stroke)
    }

    private fun drawDrone(canvas: Canvas, d: Drone) {
        // The distance along the curve is the fraction of (time - begin) / duration through frac,
        // scaled by the path length. pos and tan are reused arrays, filled with the point and its
        // direction.
        d.measure.getPosTan(frac((time - d.begin) / d.duration).toFloat() * d.measure.length, pos, tan)
        // The tangent's angle in degrees turns the drone to face along its path.
        val heading = Math.toDegrees(atan2(tan[1], tan[0]).toDouble()).toFloat()
        canvas.save()
        // The shadow is drawn first at an offset of 16, 22 from the body, so the body covers it.
        canvas.translate(pos[0] + 16f, pos[1] + 22f)
        canvas.rotate(heading)
        fill(0x47000000, 1f)
        rect.set(-8f, -5f, 8f, 5f)
        canvas.drawOval(rect, fill)
        canvas.restore()
        canvas.save()
        canvas.translate(pos[0], pos[1])
        canvas.rotate(heading)
        fill(LINE, 1f)
        rect.set(-6f, -4.5f, 6f, 4.5f)
        canvas.drawRoundRect(rect, 2f, 2f, fill)
        solid(LINE, 1f, 1f)
        // Four rotor rings, one at each corner (plus or minus 6, plus or minus 6) of the body.
        for (arm in intArrayOf(-6, 6)) for (end in intArrayOf(-6, 6)) canvas.drawCircle(arm.toFloat(), end.toFloat(), 3.2f, stroke)
        fill(AMBER, 1f)
        // The amber dot at +6 on x marks the front, which faces the direction of travel after the
        // rotation.
        canvas.drawCircle(6f, 0f, 1.6f, fill)
        canvas.restore()
    }

    /**
     * Lines start at 0 and repeat every step while below W or H. The 0.25 offset shifts each line
     * off the exact integer coordinate.
     */
    private fun grid(canvas: Canvas, step: Int, alpha: Float) {
        solid(GRID, alpha, 0.5f)
        var x = 0
        while (x < W) {
            canvas.drawLine(x + 0.25f, 0f, x + 0.25f, H, stroke)
            x += step
        }
        var y = 0
        while (y < H) {
            canvas.drawLine(0f, y + 0.25f, W, y + 0.25f, stroke)
            y += step
        }
    }

    private fun fill(color: Int, alpha: Float) {
        fill.color = withAlpha(color, alpha)
    }

    /**
     * Clears any path effect, so a line drawn after dashed is not still dashed.
     */
    private fun solid(color: Int, alpha: Float, width: Float) {
        stroke.color = withAlpha(color, alpha)
        stroke.strokeWidth = width
        stroke.pathEffect = null
    }

    private fun dashed(color: Int, alpha: Float, width: Float, on: Float, off: Float) {
        solid(color, alpha, width)
        // getOrPut builds one effect per distinct on/off pair and reuses it on later frames.
        stroke.pathEffect = dashes.getOrPut(on to off) { DashPathEffect(floatArrayOf(on, off), 0f) }
    }

    /**
     * Scales the color's own alpha byte rather than replacing it. LINE (alpha 0xFF) at 0.5 gives
     * 127, while BODY (alpha 0x1A = 26) at 0.5 gives 13. ushr keeps the top byte unsigned.
     */
    private fun withAlpha(color: Int, alpha: Float): Int =
        (((color ushr 24) * alpha.coerceIn(0f, 1f)).toInt() shl 24) or (color and 0x00FFFFFF)

    /**
     * The first half of each period eases from low up to high, and the second half eases back
     * down, so the value rises and falls smoothly.
     */
    private fun pulse(t: Double, seconds: Double, low: Float, high: Float): Float {
        val p = frac(t / seconds).toFloat()
        val wave = if (p < 0.5f) CubicBezier.EASE_IN_OUT(p * 2) else 1f - CubicBezier.EASE_IN_OUT((p - 0.5f) * 2)
        return low + (high - low) * wave
    }

    private companion object {
        const val W = 880f
        const val H = 400f
        const val GRID = 0xFF78AAE6.toInt()
        const val LINE = 0xFFCFE3FF.toInt()
        const val BELT = 0xD9142840.toInt()
        const val BODY = 0x1A6E9EE6
        const val AMBER = 0xFFF1A240.toInt()
        const val CYAN = 0xFF7DCAED.toInt()
        const val GHOST = 0x8C8CBEFF.toInt()
        /**
         * A symmetric ease used for both directions of the inserter swing.
         */
        val SWING = CubicBezier(0.45f, 0f, 0.55f, 1f)

        /**
         * Places teeth * 4 points evenly around the circle. In each group of four, points 1 and 2
         * lie on the outer radius and 0 and 3 on the inner, forming one tooth. Eight teeth give 32
         * points 11.25 degrees apart.
         */
        fun gear(cx: Float, cy: Float, outer: Float, inner: Float, teeth: Int): Path =
            Path().apply {
                val n = teeth * 4
                for (i in 0 until n) {
                    val angle = 2 * Math.PI * i / n
                    val radius = if (i % 4 == 1 || i % 4 == 2) outer else inner
                    val px = (cx + radius * cos(angle)).toFloat()
                    val py = (cy + radius * sin(angle)).toFloat()
                    if (i == 0) moveTo(px, py) else lineTo(px, py)
                }
                close()
            }

        /**
         * A square of side s with each corner cut off cut units along both edges. Labs use 48 and
         * 12.
         */
        fun octagon(x: Float, y: Float, s: Float, cut: Float): Path = Path().apply {
            moveTo(x + cut, y)
            lineTo(x + s - cut, y)
            lineTo(x + s, y + cut)
            lineTo(x + s, y + s - cut)
            lineTo(x + s - cut, y + s)
            lineTo(x + cut, y + s)
            lineTo(x, y + s - cut)
            lineTo(x, y + cut)
            close()
        }

        /** A circular gradient stretched to an ellipse, centered at the given point. */
        fun elliptical(cx: Float, cy: Float, rx: Float, ry: Float, colors: IntArray, stops: FloatArray?): RadialGradient =
            RadialGradient(cx, cy, rx, colors, stops, Shader.TileMode.CLAMP).apply {
                // Scales y by ry / rx about the center, so the circle of radius rx becomes an
                // ellipse of height ry. The background gets 300 / 660.
                setLocalMatrix(Matrix().apply { setScale(1f, ry / rx, cx, cy) })
            }
    }

    /** Still scene, cached: a radial gradient backdrop. */
    private val background = Paint().apply {
        // Centered at 440, 200, the middle of the 880 by 400 design space.
        shader = elliptical(440f, 200f, 660f, 300f, intArrayOf(0xFF143352.toInt(), 0xFF091726.toInt()), null)
    }

    /** A vignette: shaded center, clear ring at 60%, darkest at the edges. */
    private val vignette = Paint().apply {
        // Stops: shaded from the center to 35%, fading to fully clear at 60%, then darkening to
        // the strongest alpha at the edge.
        shader = elliptical(
            440f, 200f, 616f, 280f,
            intArrayOf(0x8C050C14.toInt(), 0x8C050C14.toInt(), 0x00050C14, 0x99050C14.toInt()),
            floatArrayOf(0f, 0.35f, 0.6f, 1f),
        )
    }
}
