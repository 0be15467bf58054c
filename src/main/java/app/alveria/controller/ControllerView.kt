/*
 * Draws an on-screen game pad, turns the pointer events its caller passes to pointerDown,
 * pointerMove and pointerUp into InputBridge button and axis calls, and doubles as a layout
 * editor. Every control lives in the fixed list `all`, and `controls` is the shown subset, rebuilt
 * whenever a shown flag changes. Each Control carries its own touch state: pointer ids, stick
 * origin, d-pad bits and the last axis values sent. A touch goes first to the toolbar, then to the
 * add panel, then to the editor or a live control. Layouts go to shared preferences through save()
 * and come back through load().
 */
package app.alveria.controller

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Shader
import android.os.VibrationEffect
import android.os.Vibrator
import android.view.View
import app.alveria.InputBridge
import app.alveria.PadAxis
import app.alveria.PadButton
import app.alveria.Settings
import app.alveria.ui.Factorio
import app.alveria.ui.GuiSheet
import app.alveria.ui.GuiSprites
import app.alveria.ui.Tone
import kotlin.math.hypot
import org.json.JSONArray
import org.json.JSONObject

/**
 * The on-screen pad: draws the controls, turns touches into pad input, and
 * lets the layout be edited.
 *
 * The sticks float: a stick appears where the finger lands.
 */
class ControllerView(context: Context, private val keyboard: Boolean) : View(context) {

    /** True while another controller holds the game, so this must not claim pointers. */
    var padInHand = false
        set(value) {
            // Setting the same value again does nothing. When the change makes the pad step aside,
            // every held control is released so nothing stays pressed in the game; otherwise only
            // a redraw is needed because the toolbar changes.
            if (field == value) return
            field = value
            if (stepAside) releaseAll() else invalidate()
        }

    /** The pad stands aside for a real controller or the keyboard, except while editing. */
    private val stepAside: Boolean
        get() = (padInHand || keyboard) && !editing

    /**
     * Holds the layout JSON that save() writes and load() reads.
     */
    private val prefs = context.getSharedPreferences("controller", Context.MODE_PRIVATE)

    // A layout saved under the old key only gives its opacity and hidden state;
    // positions start from the default.
    private val layoutKey = "layout-edges"
    private val oldLayoutKey = "layout-hybrid"
    /**
     * Can be null when the system offers no vibrator service; haptic() then skips vibrating.
     */
    private val vibrator = context.getSystemService(Vibrator::class.java)

    /** Called when the keyboard tool is used. */
    var onKeyboard: () -> Unit = {}

    /**
     * While editing, touches move and resize controls instead of pressing them, and stepAside is
     * suspended so the editor works even with a controller or keyboard active.
     */
    private var editing = false
    /**
     * The add panel is open; pointerDown and onDraw only consult it while editing is also true.
     */
    private var adding = false
    /**
     * Hidden controls are neither drawn nor hit-tested; the toolbar then offers only SHOW.
     */
    private var hidden = false
    /**
     * Applied through setAlpha to the whole view, so the toolbar fades along with the controls.
     */
    private var opacity = DEFAULT_OPACITY

    /** The control being edited. */
    private var selected: Control? = null

    /** Which tool each finger is on, so the pad can act when it lifts. */
    private val toolPointers = HashMap<Int, Tool>()
    /** Which control each finger moves in the editor — two fingers resize. */
    private val drags = HashMap<Int, Control>()
    /**
     * Last position of each editor finger, keyed by pointer id. A one-finger drag moves by the
     * difference from it, and a pinch reads both fingers from it.
     */
    private val dragLast = HashMap<Int, Pair<Float, Float>>()
    /**
     * Captured when a second finger lands on the same control; the pinch scale is then
     * pinchStartScale × current spread ÷ pinchStartDistance.
     */
    private var pinchStartDistance = 0f
    private var pinchStartScale = 1f

    /**
     * Arguments are id, kind, label, defaultX, defaultY, size, button, axis, axisY, pill, name, so
     * the tenth flag marks pills (the shoulder buttons and triggers), not extra controls; none
     * here sets extra. Positions are fractions of the control's frame and size is a diameter as a
     * fraction of frame height. VIEW and MENU have defaultY below 0.2, so they count as byToolbar
     * and are anchored to the top centre.
     */
    private val all: List<Control> = listOf(
        Control("LS", Kind.STICK, "L", 0.100f, 0.700f, 0.280f, null, PadAxis.LEFT_X, PadAxis.LEFT_Y, false, "L stick"),
        Control("DPAD", Kind.DPAD, "", 0.245f, 0.880f, 0.200f, null, null, null, false, "D-pad"),
        Control("Y", Kind.BUTTON, "Y", 0.885f, 0.635f, 0.125f, PadButton.NORTH, null, null, false, "Y"),
        Control("A", Kind.BUTTON, "A", 0.885f, 0.895f, 0.130f, PadButton.SOUTH, null, null, false, "A"),
        Control("X", Kind.BUTTON, "X", 0.827f, 0.765f, 0.115f, PadButton.WEST, null, null, false, "X"),
        Control("B", Kind.BUTTON, "B", 0.943f, 0.765f, 0.115f, PadButton.EAST, null, null, false, "B"),
        Control("LB", Kind.BUTTON, "LB", 0.075f, 0.420f, 0.100f, PadButton.LEFT_SHOULDER, null, null, true, "LB"),
        Control("LT", Kind.TRIGGER, "LT", 0.170f, 0.420f, 0.085f, null, PadAxis.LEFT_TRIGGER, null, true, "LT"),
        Control("RB", Kind.BUTTON, "RB", 0.830f, 0.420f, 0.085f, PadButton.RIGHT_SHOULDER, null, null, true, "RB"),
        Control("RT", Kind.TRIGGER, "RT", 0.925f, 0.420f, 0.100f, null, PadAxis.RIGHT_TRIGGER, null, true, "RT"),
        // Centre: map (BACK) and menu (START).
        Control("VIEW", Kind.BUTTON, "", 0.4715f, 0.180f, 0.085f, PadButton.BACK, null, null, false, "Map"),
        Control("MENU", Kind.BUTTON, "", 0.5285f, 0.180f, 0.085f, PadButton.START, null, null, false, "Menu"),
        Control("RS", Kind.STICK, "R", 0.640f, 0.740f, 0.240f, null, PadAxis.RIGHT_X, PadAxis.RIGHT_Y, false, "R stick"),
        Control("L3", Kind.BUTTON, "L3", 0.215f, 0.560f, 0.085f, PadButton.LEFT_STICK, null, null, false, "L3"),
        Control("R3", Kind.BUTTON, "R3", 0.785f, 0.560f, 0.085f, PadButton.RIGHT_STICK, null, null, false, "R3"),
    )

    // What is on the pad now. The file only ever lists what differs from `all`,
    // so a control added later turns up without anyone's saved layout hiding it.
    private var controls: List<Control> = all.filter { it.shown }

    /**
     * load() must run before controls is rebuilt, because it sets the shown flags; setAlpha then
     * applies the opacity it read.
     */
    init {
        load()
        controls = all.filter { it.shown }
        setAlpha(opacity)
    }

    /**
     * Same steps as init, then a redraw so the new layout appears.
     */
    fun reload() {
        load()
        controls = all.filter { it.shown }
        setAlpha(opacity)
        invalidate()
    }

    /**
     * Releasing first keeps any held button or axis from staying active in the game once touches
     * start moving controls instead.
     */
    fun startEditing() {
        releaseAll()
        editing = true
        invalidate()
    }

    // --------------------------------------------------------------- touches

    fun pointerDown(id: Int, x: Float, y: Float): Boolean {
        // The toolbar is tested before stepAside and hidden so KEYBOARD and SHOW stay reachable. A
        // tool finger is only recorded here; the tool acts when the finger lifts.
        toolAt(x, y)?.let { tool ->
            toolPointers[id] = tool
            invalidate()
            return true
        }
        // Returning false leaves the pointer unclaimed.
        if (stepAside || hidden) return false
        // While choosing what to add, the panel above the pad answers first.
        if (editing && adding) {
            // rowAt returns -1 on a miss, and takeIf drops it so the touch falls through to the
            // control hit test.
            val spare = addable()
            rowAt(spare.map { it.name }, x, y).takeIf { it >= 0 }?.let { add(spare[it]); return true }
        }
        val hit = controlAt(x, y)
        if (editing) {
            if (hit != null) {
                // Checked before drags[id] is set. It is true only when another finger already
                // holds this same control, which turns the pair into a pinch.
                val joined = drags.values.any { it == hit }
                drags[id] = hit
                dragLast[id] = x to y
                if (joined) {
                    // Second finger: this pair now pinches.
                    val other = drags.entries.first { it.value == hit && it.key != id }
                    val (ox, oy) = dragLast.getValue(other.key)
                    pinchStartDistance = hypot((x - ox).toDouble(), (y - oy).toDouble()).toFloat()
                    pinchStartScale = hit.scale
                } else if (selected != hit) {
                    selected = hit
                    haptic(VibrationEffect.EFFECT_TICK)
                }
            } else {
                // Touching empty space in the editor clears the selection.
                selected = null
            }
            invalidate()
            return true
        }
        // On a live pad, a touch that misses every control is left unclaimed.
        val c = hit ?: return false
        // pointers keeps arrival order, so its first id is the driver that pointerMove follows.
        val wasClaimed = c.pointers.isNotEmpty()
        c.pointers.add(id)
        // Only the first finger on a control presses it; later ones are just tracked.
        if (wasClaimed) return true
        when (c.kind) {
            Kind.BUTTON -> {
                InputBridge.button(c.button!!, true)
                haptic(VibrationEffect.EFFECT_CLICK)
            }
            Kind.TRIGGER -> {
                // A trigger is all or nothing: full Short.MAX_VALUE on press and 0 on release.
                InputBridge.axis(c.axis!!, Short.MAX_VALUE.toInt())
                haptic(VibrationEffect.EFFECT_CLICK)
            }
            // Where the stick appears is where the stick is.
            Kind.STICK -> { c.originX = x; c.originY = y; c.knobX = x; c.knobY = y }
            // The d-pad can press a direction right away, from where the finger lands.
            Kind.DPAD -> updateDpad(c, x, y)
        }
        invalidate()
        return true
    }

    /**
     * Only a control's first pointer steers it. Buttons and triggers ignore motion, and a finger
     * the view never claimed finds no control and returns.
     */
    fun pointerMove(id: Int, x: Float, y: Float) {
        if (editing) {
            moveInEditor(id, x, y)
            return
        }
        val c = controls.firstOrNull { it.pointers.firstOrNull() == id } ?: return
        when (c.kind) {
            Kind.STICK -> updateStick(c, x, y)
            Kind.DPAD -> updateDpad(c, x, y)
            else -> return
        }
        invalidate()
    }

    fun pointerUp(id: Int) {
        // A tool acts on lift, wherever the finger is by then.
        toolPointers.remove(id)?.let { tool ->
            useTool(tool)
            return
        }
        // An editor finger only stops dragging here; pinch state stays until a new second finger
        // sets it again.
        drags.remove(id)?.let { dragLast.remove(id); return }

        val c = controls.firstOrNull { id in it.pointers } ?: return
        // Read before the id is removed, since removal changes which id comes first.
        val wasDriver = c.pointers.first() == id
        c.pointers.remove(id)
        // The last finger off releases the control.
        if (c.pointers.isEmpty()) {
            release(c)
            invalidate()
            return
        }
        // The lifting thumb was steering — hand the stick to the one still resting.
        if (wasDriver && (c.kind == Kind.STICK || c.kind == Kind.DPAD)) {
            release(c)
            c.originX = Float.NaN // settle around the holding thumb, not the one gone
            invalidate()
        }
    }

    /** Everything lets go — on another controller appearing, on hiding, on editing. */
    fun releaseAll() {
        toolPointers.clear()
        drags.clear()
        dragLast.clear()
        for (c in controls) {
            c.pointers.clear()
            release(c)
        }
        invalidate()
    }

    /**
     * Resetting sentX and sentY to the zero just sent keeps updateStick's change check in step
     * with what the game last received.
     */
    private fun release(c: Control) {
        when (c.kind) {
            Kind.BUTTON -> InputBridge.button(c.button!!, false)
            Kind.TRIGGER -> InputBridge.axis(c.axis!!, 0)
            Kind.STICK -> {
                c.sentX = 0; c.sentY = 0
                InputBridge.axis(c.axis!!, 0)
                InputBridge.axis(c.axisY!!, 0)
            }
            Kind.DPAD -> setDpad(c, 0)
        }
    }

    /** Where the knob belongs, from the finger's offset from where the stick began. */
    private fun knob(c: Control, x: Float, y: Float): Pair<Float, Float> {
        // A NaN origin, left by a hand-over in pointerUp, is replaced by this point, so the stick
        // re-centres under the remaining thumb.
        if (c.originX.isNaN()) { c.originX = x; c.originY = y }
        val travel = radius(c)
        var ox = x - c.originX
        var oy = y - c.originY
        val reach = hypot(ox.toDouble(), oy.toDouble()).toFloat()
        // The knob is clamped to the travel circle. For example, with travel 100 and an offset of
        // (120, 160), reach is 200, so the shrink is 0.5; the offset becomes (60, 80) and the
        // result is (0.6, 0.8).
        if (reach > travel) { val shrink = travel / reach; ox *= shrink; oy *= shrink }
        c.knobX = c.originX + ox; c.knobY = c.originY + oy
        return ox / travel to oy / travel
    }

    private fun updateStick(c: Control, x: Float, y: Float) {
        val (nx, ny) = knob(c, x, y)
        // Only send an axis when its value changed.
        val sx = (nx * Short.MAX_VALUE).toInt()
        val sy = (ny * Short.MAX_VALUE).toInt()
        if (sx != c.sentX) { c.sentX = sx; InputBridge.axis(c.axis!!, sx) }
        if (sy != c.sentY) { c.sentY = sy; InputBridge.axis(c.axisY!!, sy) }
    }

    private fun updateDpad(c: Control, x: Float, y: Float) {
        // Measured from the d-pad's drawn centre, not from where the finger landed.
        val dx = x - cx(c)
        val dy = y - cy(c)
        val reach = hypot(dx.toDouble(), dy.toDouble()).toFloat()
        // Inside the hub nothing is pressed — reaching for a direction must not
        // fire one.
        var state = 0
        // The hub is the inner 20% of the radius. Past it, reach is positive, so the divisions
        // below are defined.
        if (reach > radius(c) * 0.2f) {
            // Each ratio is the sine or cosine of the finger's angle. Straight right gives
            // dx/reach = 1 and dy = 0, which is RIGHT (8) alone. At 45°, both ratios are about
            // 0.707, above 0.38, so up-right sets UP|RIGHT = 9.
            if (dy / reach < -SIN_22) state = state or UP
            if (dy / reach > SIN_22) state = state or DOWN
            if (dx / reach < -SIN_22) state = state or LEFT
            if (dx / reach > SIN_22) state = state or RIGHT
        }
        setDpad(c, state)
    }

    private fun setDpad(c: Control, state: Int) {
        // XOR picks out only the bits that changed. Going from UP (1) to UP|RIGHT (9) gives
        // changed = 8, so only DPAD_RIGHT goes down and UP is not re-sent.
        val changed = c.dpad xor state
        if (changed == 0) return
        for ((bit, button) in DPAD_BUTTONS) {
            if (changed and bit != 0) InputBridge.button(button, state and bit != 0)
        }
        // A tick plays only when some direction was newly pressed; letting go is silent.
        if (state and changed != 0) haptic(VibrationEffect.EFFECT_TICK)
        c.dpad = state
    }

    // ----------------------------------------------------------------- edit

    private fun moveInEditor(id: Int, x: Float, y: Float) {
        // A finger that is not dragging anything, such as a tool finger, is ignored.
        val c = drags[id] ?: return
        // Every finger currently holding this control.
        val holding = drags.filter { it.value == c }
        if (holding.size >= 2) {
            // Pinch. Distance between the fingers sets the size, never the drift.
            dragLast[id] = x to y
            // Only the first two holders set the spread; a third finger is tracked but does not
            // count.
            val keys = holding.keys.toList()
            val a = dragLast.getValue(keys[0])
            val b = dragLast.getValue(keys[1])
            // A zero start distance (two fingers on one point) would divide by zero, so scaling
            // waits. For example, a start of 200 px at scale 1 becomes 1.5 at 300 px, and 500 px
            // would give 2.5, clamped to 1.8.
            if (pinchStartDistance > 0f) {
                val spread = hypot((a.first - b.first).toDouble(), (a.second - b.second).toDouble()).toFloat()
                c.scale = (pinchStartScale * spread / pinchStartDistance).coerceIn(MIN_SCALE, MAX_SCALE)
            }
        } else {
            // The centre moves by the finger's step and is clamped on screen, then turned back
            // into a frame fraction by inverting cx and cy. The horizontal clamp uses halfWidth,
            // so a pill stays on screen across its whole width.
            val (lx, ly) = dragLast.getValue(id)
            // The dragged control stays fully on screen.
            c.x = (onScreen(cx(c) + x - lx, halfWidth(c), width) - frameLeft(c)) / frameWidth()
            c.y = (onScreen(cy(c) + y - ly, radius(c), height) - frameTop(c)) / frame()
            dragLast[id] = x to y
        }
        invalidate()
    }

    private fun useTool(tool: Tool) {
        haptic(VibrationEffect.EFFECT_CLICK)
        when (tool) {
            // ADJUST is offered only outside the editor; releasing first means no held input
            // carries into editing.
            Tool.ADJUST -> { releaseAll(); adding = false; editing = true }
            Tool.KEYBOARD -> onKeyboard()
            // HIDE and SHOW save at once, so the hidden state persists even though the editor is
            // never entered.
            Tool.HIDE -> { releaseAll(); hidden = true; save() }
            Tool.SHOW -> { hidden = false; save() }
            Tool.ADD -> adding = !adding
            // Dropping this control's drags means a finger still on it stops moving it.
            Tool.REMOVE -> selected?.let { c ->
                c.shown = false
                drags.entries.removeAll { it.value == c }
                selected = null
                controls = all.filter { it.shown }
            }
            // Steps of 0.1 within 0.6 to 1.8; SMALLER and BIGGER do nothing with nothing selected.
            Tool.SMALLER -> selected?.let { it.scale = (it.scale - 0.1f).coerceIn(MIN_SCALE, MAX_SCALE) }
            Tool.BIGGER -> selected?.let { it.scale = (it.scale + 0.1f).coerceIn(MIN_SCALE, MAX_SCALE) }
            Tool.OPACITY -> {
                // Finds the first step at or above the current opacity, with a 0.01 allowance for
                // float error, and moves one step on, wrapping around. For example, 0.80 goes to
                // 1.0, and 1.0 wraps to 0.35. A loaded value above every step gives index -1,
                // which lands on 0.35.
                val at = OPACITIES.indexOfFirst { it >= opacity - 0.01f }
                opacity = OPACITIES[(at + 1) % OPACITIES.size]
                setAlpha(opacity)
            }
            // RESET, like the other editor tools, changes only memory; DONE is what saves.
            Tool.RESET -> {
                for (c in all) {
                    // Reset puts buttons back too — a control the owner took off
                    // the pad should not stay off it after asking for the default.
                    c.shown = !c.extra
                    c.x = c.defaultX; c.y = c.defaultY; c.scale = 1f
                }
                controls = all.filter { it.shown }
                selected = null; adding = false; opacity = DEFAULT_OPACITY
                setAlpha(opacity)
            }
            // The only way out of the editor, and the point where edits reach preferences.
            Tool.DONE -> {
                editing = false; adding = false; selected = null
                drags.clear(); dragLast.clear()
                save()
            }
        }
        invalidate()
    }

    /** Buttons the pad could show but does not. */
    private fun addable(): List<Control> = all.filter { !it.shown }

    /**
     * An added control returns at its default place and scale, not where it was before removal. It
     * is selected so SMALLER, BIGGER and REMOVE apply to it straight away.
     */
    private fun add(c: Control) {
        c.shown = true
        c.x = c.defaultX; c.y = c.defaultY; c.scale = 1f
        controls = all.filter { it.shown }
        selected = c
        adding = false
        haptic(VibrationEffect.EFFECT_CLICK)
        invalidate()
    }

    // ----------------------------------------------------------- geometry

    /** The pad fills the screen's height, and keeps this shape on a wide one. */
    private fun frame() = minOf(height.toFloat(), minOf(width / FRAME_ASPECT, resources.displayMetrics.density * FRAME_MAX_DP))

    private fun frameWidth() = frame() * FRAME_ASPECT

    /** Where a control's frame starts — which depends on which end of the screen it sits at. */
    private fun frameLeft(c: Control): Float = when {
        // Controls by the toolbar are anchored to the centre.
        c.byToolbar -> (width - frameWidth()) / 2f
        // Controls starting in the left half anchor to the left edge and the rest to the right
        // edge, so extra width goes between the two sides. With width 2400 and frame width 2376,
        // right-side frames start at x = 24.
        c.defaultX < 0.5f -> 0f
        else -> width - frameWidth()
    }

    /**
     * Controls by the toolbar hang from the top; the rest sit on the bottom edge.
     */
    private fun frameTop(c: Control): Float = when {
        c.byToolbar -> 0f
        else -> height - frame()
    }

    /**
     * Both centres are clamped by onScreen, so saved fractions can never place a control off
     * screen.
     */
    private fun cx(c: Control) = onScreen(frameLeft(c) + c.x * frameWidth(), halfWidth(c), width)
    private fun cy(c: Control) = onScreen(frameTop(c) + c.y * frame(), radius(c), height)
    /**
     * For example, LS has size 0.28; at scale 1 and frame 1080, the radius is 151.2 px.
     */
    private fun radius(c: Control) = c.size * c.scale * frame() / 2f

    /** How far a control reaches from its centre — a pill wider than its radius. */
    private fun halfWidth(c: Control) = if (c.pill) radius(c) * 2f else radius(c)

    /** A control always lies fully on screen — at the edge if held farther out. */
    private fun onScreen(at: Float, half: Float, size: Int): Float {
        // For example, with size 1000 and half 100, the centre is held in [100, 900]. When the
        // control is larger than the screen, both bounds become size/2 and the control centres.
        val margin = minOf(half, size / 2f)
        return at.coerceIn(margin, maxOf(size - half, size / 2f))
    }

    /** The control under a fingertip, the thumb's own size: bigger than the button. */
    private fun controlAt(x: Float, y: Float): Control? = controls.asReversed().firstOrNull { c ->
        val r = radius(c)
        // The pill's catch box, ±2.2r across and ±1.25r down, extends past its drawn ±2r by ±r.
        if (c.pill) {
            // A pill is caught across its whole width, a little beyond.
            x in (cx(c) - r * 2.2f)..(cx(c) + r * 2.2f) && y in (cy(c) - r * 1.25f)..(cy(c) + r * 1.25f)
        } else {
            // Round controls catch a little beyond their radius.
            val catch = when (c.kind) { Kind.STICK -> 1.3f; Kind.DPAD -> 1.15f; else -> 1.2f }
            hypot((x - cx(c)).toDouble(), (y - cy(c)).toDouble()).toFloat() <= r * catch
        }
    }

    // ------------------------------------------------------------ toolbar

    private fun tools(): List<Tool> = when {
        // Editor tools show even while stepping aside, because stepAside is false while editing.
        editing -> listOf(Tool.ADD, Tool.REMOVE, Tool.SMALLER, Tool.BIGGER, Tool.OPACITY, Tool.RESET, Tool.DONE)
        // With the keyboard active and no editing, the bar is empty: nothing is drawn and nothing
        // can be hit.
        keyboard -> emptyList()
        padInHand -> listOf(Tool.KEYBOARD)
        hidden -> listOf(Tool.SHOW)
        else -> listOf(Tool.ADJUST, Tool.KEYBOARD, Tool.HIDE)
    }

    /**
     * Tools are squares 8.5% of the frame height, in a bar centred horizontally 2.5% of the frame
     * below the top.
     */
    private fun toolSize() = frame() * 0.085f

    /**
     * Writes into `out` and returns it. For example, with 3 tools, s = 90 and width 2400, tool 0
     * starts at 1200 − 135 = 1065.
     */
    private fun toolRect(index: Int, count: Int, out: RectF): RectF {
        val s = toolSize()
        val left = width / 2f - count * s / 2f + index * s
        out.set(left, frame() * 0.025f, left + s, frame() * 0.025f + s)
        return out
    }

    /**
     * The tool under a finger: an exact hit first, then a slightly wider one
     * that yields to a control underneath.
     */
    private fun toolAt(x: Float, y: Float): Tool? {
        // The exact hit always wins, even over a control.
        tool(x, y, 0f)?.let { return it }
        // Slightly generous around the bar, for a finger rather than a pointer.
        val at = tool(x, y, toolSize() * 0.15f) ?: return null
        // The margin does not act while a live control is under the finger.
        return at.takeIf { stepAside || hidden || controlAt(x, y) == null }
    }

    /**
     * Builds each hit box in the shared rect; a negative inset grows it by the margin.
     */
    private fun tool(x: Float, y: Float, margin: Float): Tool? {
        val t = tools()
        t.forEachIndexed { i, tool ->
            toolRect(i, t.size, rect).inset(-margin, -margin)
            if (rect.contains(x, y)) return tool
        }
        return null
    }

    // --------------------------------------------------------------- draw

    /** Control rects for the add panel, wrapped into as many rows as it takes. */
    private fun rowRects(labels: List<String>): List<RectF> {
        // Setting the text size here is needed because measureText reads it.
        val s = toolSize()
        text.textSize = s * 0.42f
        // Each key is at least 1.1s wide, or its label plus 0.7s of padding.
        val widths = labels.map { maxOf(s * 1.1f, text.measureText(it) + s * 0.7f) }
        val gap = s * 0.12f
        val rows = mutableListOf<MutableList<Int>>()
        var used = 0f
        widths.forEachIndexed { i, w ->
            if (rows.isEmpty() || used + gap + w > width * 0.9f) {
                rows.add(mutableListOf(i)); used = w
            } else {
                rows.last().add(i); used += gap + w
            }
        }
        val out = MutableList(labels.size) { RectF() }
        rows.forEachIndexed { line, row ->
            var left = width / 2f - (row.sumOf { widths[it].toDouble() }.toFloat() + gap * (row.size - 1)) / 2f
            // Rows start 1.35 tool sizes below the toolbar's top and step down 1.2 tool sizes
            // each.
            val top = frame() * 0.025f + s * (1.35f + line * 1.2f)
            for (i in row) {
                out[i].set(left, top, left + widths[i], top + s)
                left += widths[i] + gap
            }
        }
        return out
    }

    /**
     * Returns the label's index, or -1 when no key is under the finger.
     */
    private fun rowAt(labels: List<String>, x: Float, y: Float): Int {
        val s = toolSize()
        rowRects(labels).forEachIndexed { i, r ->
            r.inset(-s * 0.06f, -s * 0.1f)
            if (r.contains(x, y)) return i
        }
        return -1
    }

    override fun onDraw(canvas: Canvas) {
        // Another controller in the hand — or the keyboard on screen — leaves
        // only the toolbar.
        if (stepAside) {
            // When the keyboard is the reason for stepping aside, the tool list is empty and
            // nothing is drawn at all.
            if (tools().isNotEmpty()) drawToolbar(canvas)
            return
        }
        // Dim the screen while editing.
        if (editing) canvas.drawColor(0x55000000)

        // While hidden, the toolbar is still drawn so SHOW can bring the pad back.
        if (!hidden) for (c in controls) draw(canvas, c)
        drawToolbar(canvas)

        // Drawn last so the panel sits above the controls.
        if (editing && adding) drawRow(canvas, addable().map { it.name })
    }

    private fun drawRow(canvas: Canvas, labels: List<String>) {
        val rows = rowRects(labels)
        // With nothing to add there are no rects, so no empty panel is drawn.
        if (rows.isEmpty()) return
        val sheet = GuiSprites.get(context)
        val s = toolSize()
        val pad = s * if (sheet != null) 0.18f else 0.1f
        // The panel bounds every row plus the padding; panel() reads it from the shared rect.
        rect.set(
            rows.minOf { it.left } - pad, rows.first().top - pad,
            rows.maxOf { it.right } + pad, rows.last().bottom + pad,
        )
        panel(canvas, sheet, pad)
        rows.forEachIndexed { i, r ->
            val inner = s * 0.07f
            // Each key is drawn from the shared rect, so rect is copied from its inset copy just
            // before key().
            r.inset(inner, inner)
            rect.set(r)
            key(canvas, sheet, false, s)
            letter(canvas, labels[i], r.centerX(), r.centerY(), s * 0.42f, if (sheet != null) LIGHT else GLYPH)
        }
    }

    /** Whatever sits behind a row of controls, from the sprite sheet or drawn here. */
    private fun panel(canvas: Canvas, sheet: GuiSheet?, pad: Float) {
        // Both branches draw whatever the shared rect holds.
        if (sheet != null) {
            sheet.frame.draw(canvas, rect, corner(), sprite)
        } else {
            fill.color = Factorio.PANEL
            canvas.drawRoundRect(rect, pad * 0.6f, pad * 0.6f, fill)
            stroke.color = Factorio.FRAME; stroke.strokeWidth = pad * 0.8f
            canvas.drawRoundRect(rect, pad * 0.6f, pad * 0.6f, stroke)
        }
    }

    /** A key in the row the game drew, or one of ours on its panel. */
    private fun key(canvas: Canvas, sheet: GuiSheet?, held: Boolean, s: Float) {
        // This overload, with a nullable sheet, serves the toolbar and add panel; controls use the
        // overload that takes artwork.
        if (sheet != null) slot(canvas, sheet, held)
        else slot(held, rect.top, rect.bottom) { canvas.drawRoundRect(rect, s * 0.05f, s * 0.05f, it) }
    }

    /** Outline width. */
    private fun edge() = frame() * 0.003f

    /** The fallback's bevelled surface: the shape filled, then outlined. */
    private fun slot(pressed: Boolean, top: Float, bottom: Float, shape: (Paint) -> Unit) {
        // A vertical gradient from top to bottom with four stops at the BEVEL positions. The
        // shader is cleared after the fill so later uses of `fill` paint plain colour. The shape
        // is called twice, once filled and once outlined.
        fill.shader = LinearGradient(0f, top, 0f, bottom, if (pressed) PRESSED else IDLE, BEVEL, Shader.TileMode.CLAMP)
        shape(fill)
        fill.shader = null
        stroke.strokeWidth = edge()
        stroke.color = if (pressed) 0xFF5C3D12.toInt() else 0xFF121112.toInt()
        shape(stroke)
    }

    /** The pit showing through a stick's opening. */
    private fun well(canvas: Canvas, x: Float, y: Float, r: Float) {
        // Dark at the top edge, easing to a lighter tone by 14% of the height. The shader is
        // cleared after drawing, as in slot().
        fill.shader = LinearGradient(
            0f, y - r, 0f, y + r,
            intArrayOf(0xE0000000.toInt(), 0xA0242324.toInt(), 0xA0242324.toInt()),
            floatArrayOf(0f, 0.14f, 1f), Shader.TileMode.CLAMP,
        )
        canvas.drawCircle(x, y, r, fill)
        fill.shader = null
        stroke.strokeWidth = edge() * 1.6f
        stroke.color = Factorio.FRAME
        canvas.drawCircle(x, y, r, stroke)
    }

    private fun letter(canvas: Canvas, label: String, x: Float, y: Float, size: Float, colour: Int) {
        text.color = colour; text.textSize = size
        // Ascent is negative and descent positive, so this shifts the baseline until the glyphs'
        // middle sits on y. For example, ascent −30 and descent 8 move the baseline to y + 11.
        canvas.drawText(label, x, y - (text.descent() + text.ascent()) / 2f, text)
    }

    private fun circled(canvas: Canvas, label: String, x: Float, y: Float, r: Float, colour: Int) {
        // The ring has a radius of 0.6r with a stroke width of 0.1r.
        icon.color = colour; icon.strokeWidth = r * 0.1f
        canvas.drawCircle(x, y, r * 0.6f, icon)
        // A single letter gets a larger size than a longer label.
        letter(canvas, label, x, y, r * if (label.length == 1) 0.78f else 0.56f, colour)
    }

    private fun draw(canvas: Canvas, c: Control) {
        val r = radius(c)
        val x = cx(c)
        val y = cy(c)
        val live = c.pointers.isNotEmpty()
        val sheet = GuiSprites.get(context)
        if (sheet != null) drawSprites(canvas, c, sheet, x, y, r, live)
        else when (c.kind) {
            Kind.STICK -> {
                // A held stick is drawn where it was touched. A NaN origin (after a hand-over,
                // before the next move) falls back to its resting place.
                val out = live && !c.originX.isNaN()
                well(canvas, if (out) c.originX else x, if (out) c.originY else y, r)
                val kx = if (out) c.knobX else x
                val ky = if (out) c.knobY else y
                val knob = r * 0.42f
                // The knob has 42% of the control's radius and is drawn pressed while held.
                slot(live, ky - knob, ky + knob) { canvas.drawCircle(kx, ky, knob, it) }
                circled(canvas, c.label, kx, ky, knob, glyph(live))
            }
            Kind.DPAD -> {
                val arm = r * 0.36f
                val cut = arm * 0.3f
                // A cross: the vertical arm joined with the horizontal bar.
                cross.reset(); bar.reset()
                // A vertical and a horizontal rounded bar, joined into one outline so the bevel
                // runs across both.
                cross.addRoundRect(x - arm, y - r, x + arm, y + r, cut, cut, Path.Direction.CW)
                bar.addRoundRect(x - r, y - arm, x + r, y + arm, cut, cut, Path.Direction.CW)
                cross.op(bar, Path.Op.UNION)
                slot(false, y - r, y + r) { canvas.drawPath(cross, it) }
                // Pressed directions are redrawn pressed, clipped to their arm.
                for ((bit, dir) in DIRECTIONS) if (c.dpad and bit != 0) {
                    // The clip keeps the pressed redraw of the whole cross inside that one arm.
                    // armRect reaches 1 px past the arm's tip.
                    armRect(dir, x, y, r, arm)
                    canvas.save(); canvas.clipRect(rect)
                    slot(true, y - r, y + r) { canvas.drawPath(cross, it) }
                    canvas.restore()
                }
                // The hub is neither direction: press through it and nothing fires.
                fill.color = 0x66000000
                canvas.drawCircle(x, y, arm * 0.42f, fill)
                for ((bit, dir) in DIRECTIONS) {
                    // Arrows sit halfway between the arm's side edge and its tip.
                    val d = (r + arm) / 2f
                    arrow(canvas, dir, x, y, d, arm * 0.34f, glyph(c.dpad and bit != 0))
                }
            }
            else -> {
                val colour = glyph(live)
                if (c.pill) {
                    val half = r * 2f
                    rect.set(x - half, y - r, x + half, y + r)
                    slot(live, rect.top, rect.bottom) { canvas.drawRoundRect(rect, r * 0.2f, r * 0.2f, it) }
                    val inset = r * 0.32f
                    rect.set(x - half + inset, y - r + inset, x + half - inset, y + r - inset)
                    icon.color = colour; icon.strokeWidth = r * 0.1f
                    canvas.drawRoundRect(rect, r * 0.16f, r * 0.16f, icon)
                    letter(canvas, c.label, x, y, r * 0.78f, colour)
                } else {
                    slot(live, y - r, y + r) { canvas.drawCircle(x, y, r, it) }
                    when (c.id) {
                        // Map and menu get icons rather than letters.
                        "VIEW" -> { ring(canvas, x, y, r, colour); drawViewIcon(canvas, x, y, r) }
                        "MENU" -> { ring(canvas, x, y, r, colour); drawMenuIcon(canvas, x, y, r) }
                        else -> circled(canvas, c.label, x, y, r, colour)
                    }
                }
            }
        }
        // The selection outline follows how the control was drawn: a pill box, a square around
        // sprite art, or a circle around the fallback.
        if (editing && c == selected) {
            stroke.color = Tone.ORANGE.face; stroke.strokeWidth = frame() * 0.004f
            if (c.pill) {
                rect.set(x - r * 2.2f, y - r * 1.2f, x + r * 2.2f, y + r * 1.2f)
                canvas.drawRoundRect(rect, r * 0.3f, r * 0.3f, stroke)
            } else if (GuiSprites.get(context) != null) {
                val d = r * 1.15f
                rect.set(x - d, y - d, x + d, y + d)
                canvas.drawRect(rect, stroke)
            } else {
                canvas.drawCircle(x, y, r * 1.12f, stroke)
            }
        }
    }

    // -------------------------------------------------------- the sprites

    /** Draws a control with the sprite sheet. */
    private fun drawSprites(canvas: Canvas, c: Control, sheet: GuiSheet, x: Float, y: Float, r: Float, live: Boolean) {
        // Artwork can be missing from the sheet, in which case key() draws the label instead.
        val path = glyphOf(c, live)
        val art = path?.let { sheet.glyph(it) }
        when (c.kind) {
            Kind.STICK -> {
                val out = live && !c.originX.isNaN()
                roundWell(canvas, if (out) c.originX else x, if (out) c.originY else y, r)
                val knob = r * 0.42f
                rect.set(-knob, -knob, knob, knob)
                rect.offset(if (out) c.knobX else x, if (out) c.knobY else y)
                key(canvas, sheet, live, art, c.label, 0.62f, round = true)
            }
            Kind.DPAD -> {
                val arm = r * 0.36f
                val gap = edge() * 2f
                val l = x - arm; val t = y - arm; val ri = x + arm; val b = y + arm
                // The hub is a sunken square; each arm is a slot of its own.
                rect.set(l, t, ri, b)
                sunken(canvas, sheet)
                for ((bit, dir) in DIRECTIONS) {
                    when (dir) {
                        // Direction indices follow DIRECTIONS: 0 up, 1 down, 2 left, 3 right. Each
                        // arm is set a small gap away from the hub.
                        0 -> rect.set(l, y - r, ri, t - gap)
                        1 -> rect.set(l, b + gap, ri, y + r)
                        2 -> rect.set(x - r, t, l - gap, b)
                        else -> rect.set(ri + gap, t, x + r, b)
                    }
                    val held = c.dpad and bit != 0
                    slot(canvas, sheet, held)
                    // With d = 0, the arrow is centred in its arm's rect.
                    arrow(canvas, dir, rect.centerX(), rect.centerY(), 0f, arm * 0.34f, glyph(held))
                }
            }
            else -> {
                rect.set(x - r, y - r, x + r, y + r)
                if (c.pill) rect.inset(-r, 0f)
                key(canvas, sheet, live, art, c.label, if (c.pill) 0.78f else 0.6f)
            }
        }
    }

    /** A key from the sheet, with its artwork or, lacking that, its label. */
    private fun key(
        canvas: Canvas, sheet: GuiSheet, live: Boolean, art: Bitmap?, label: String,
        size: Float, round: Boolean = false,
    ) {
        // Draws into the shared rect, which the caller has already set. `size` is the glyph's
        // share of the rect height.
        if (round) {
            // Round keys get a plain disc instead of a slot.
            fill.color = if (live) SLOT_PRESSED else SLOT
            canvas.drawCircle(rect.centerX(), rect.centerY(), rect.width() / 2f, fill)
            stroke.color = EDGE; stroke.strokeWidth = edge()
            canvas.drawCircle(rect.centerX(), rect.centerY(), rect.width() / 2f - edge() / 2f, stroke)
        }
        else slot(canvas, sheet, live)
        val cx = rect.centerX(); val cy = rect.centerY()
        // For example, a 100 px high key with size 0.6 gets a 60 px artwork square, or a label
        // sized 39 px.
        val side = rect.height() * size / 2f
        if (art == null) {
            letter(canvas, label, cx, cy, side * 1.3f, glyph(live))
        } else {
            rect.set(cx - side, cy - side, cx + side, cy + side)
            canvas.drawBitmap(art, null, rect, sprite)
        }
    }

    private fun slot(canvas: Canvas, sheet: GuiSheet, live: Boolean) {
        // The frame is chosen by held state, and half the shorter side is passed as its corner
        // size.
        val frame = sheet.slot[if (live) GuiSheet.PRESSED else GuiSheet.IDLE]
        frame.draw(canvas, rect, minOf(rect.width(), rect.height()) / 2f, sprite)
    }

    private fun roundWell(canvas: Canvas, x: Float, y: Float, r: Float) {
        // The sprite-sheet counterpart of well(): a flat dark disc with a thin outline.
        fill.color = Factorio.INSET_DARK
        canvas.drawCircle(x, y, r, fill)
        stroke.color = EDGE; stroke.strokeWidth = edge()
        canvas.drawCircle(x, y, r - edge() / 2f, stroke)
    }

    private fun sunken(canvas: Canvas, sheet: GuiSheet) {
        fill.color = Factorio.INSET_DARK
        // The fill goes down first, then the sheet's frame is drawn over its edges.
        canvas.drawRect(rect, fill)
        sheet.deepFrame.draw(canvas, rect, corner(), sprite)
    }

    /**
     * The sheet's corner size, converted from dp to pixels.
     */
    private fun corner() = resources.displayMetrics.density * GuiSheet.CORNER

    /** The artwork a control wears, named by where it came from. */
    private fun glyphOf(c: Control, live: Boolean): String? {
        // Held controls use the "black" set and idle ones the "color" set. The D-pad gets null, so
        // it has no artwork.
        val dir = if (live) "black" else "color"
        return when (c.id) {
            "A", "B", "X", "Y" -> "joycon/$dir/${c.id}"
            "LB", "LT", "RB", "RT" -> "xbox/$dir/${c.id}"
            "L3" -> "joycon/$dir/L-stick-press"
            "R3" -> "joycon/$dir/R-stick-press"
            "LS" -> "joycon/$dir/L-stick"
            "RS" -> "joycon/$dir/R-stick"
            "VIEW" -> "xbox/$dir/windows"
            "MENU" -> "steam-deck/$dir/menu"
            else -> null
        }
    }

    private fun armRect(dir: Int, x: Float, y: Float, r: Float, arm: Float) = when (dir) {
        // Each arm's clip runs from the hub's edge to 1 px past the arm's tip.
        0 -> rect.set(x - arm, y - r - 1f, x + arm, y - arm)
        1 -> rect.set(x - arm, y + arm, x + arm, y + r + 1f)
        2 -> rect.set(x - r - 1f, y - arm, x - arm, y + arm)
        else -> rect.set(x + arm, y - arm, x + r + 1f, y + arm)
    }

    private fun arrow(canvas: Canvas, dir: Int, x: Float, y: Float, d: Float, s: Float, colour: Int) {
        // The arrow is a triangle pointing outward along (dx, dy), with its base spread along the
        // perpendicular (−dy, dx). For up (0), the tip sits at y − (d + 0.55s) and the base
        // corners at x ± s, y − (d − 0.45s).
        val (dx, dy) = when (dir) { 0 -> 0f to -1f; 1 -> 0f to 1f; 2 -> -1f to 0f; else -> 1f to 0f }
        val tipX = x + dx * (d + s * 0.55f); val tipY = y + dy * (d + s * 0.55f)
        val baseX = x + dx * (d - s * 0.45f); val baseY = y + dy * (d - s * 0.45f)
        path.reset()
        path.moveTo(tipX, tipY)
        path.lineTo(baseX - dy * s, baseY + dx * s)
        path.lineTo(baseX + dy * s, baseY - dx * s)
        path.close()
        fill.color = colour
        canvas.drawPath(path, fill)
    }

    /**
     * Held controls get dark glyphs and idle ones light glyphs.
     */
    private fun glyph(live: Boolean) = if (live) INK else GLYPH

    /** The circle around the map and menu icons. */
    private fun ring(canvas: Canvas, x: Float, y: Float, r: Float, colour: Int) {
        // Also sets the icon colour and stroke that the map and menu icons then use.
        icon.color = colour; icon.strokeWidth = r * 0.1f
        canvas.drawCircle(x, y, r * 0.6f, icon)
    }

    /**
     * Relies on ring() having set icon's colour just before.
     */
    private fun drawViewIcon(canvas: Canvas, x: Float, y: Float, r: Float) {
        // Two panels offset against each other.
        icon.strokeWidth = r * 0.09f
        val w = r * 0.24f
        rect.set(x - w * 1.1f, y - w * 0.9f, x + w * 0.5f, y + w * 0.4f)
        canvas.drawRect(rect, icon)
        rect.set(x - w * 0.5f, y - w * 0.4f, x + w * 1.1f, y + w * 0.9f)
        canvas.drawRect(rect, icon)
    }

    private fun drawMenuIcon(canvas: Canvas, x: Float, y: Float, r: Float) {
        icon.strokeWidth = r * 0.09f
        val w = r * 0.28f
        // Three bars, 0.65w apart.
        for (off in listOf(-w * 0.65f, 0f, w * 0.65f)) canvas.drawLine(x - w, y + off, x + w, y + off, icon)
    }

    private fun drawToolbar(canvas: Canvas) {
        val sheet = GuiSprites.get(context)
        val t = tools()
        val s = toolSize()
        toolRect(0, t.size, rect)
        val pad = s * if (sheet != null) 0.18f else 0.1f
        // The toolbar panel spans every tool plus padding, measured from tool 0's rect.
        rect.set(rect.left - pad, rect.top - pad, rect.left + t.size * s + pad, rect.top + s + pad)
        panel(canvas, sheet, pad)
        t.forEachIndexed { i, tool ->
            toolRect(i, t.size, rect)
            val inner = s * 0.07f
            rect.inset(inner, inner)
            // A tool shows as held while a finger is on it, and ADD also while the add panel is
            // open.
            val live = tool in toolPointers.values || (tool == Tool.ADD && adding)
            key(canvas, sheet, live, s)
            icon.color = if (live) INK else LIGHT
            icon.strokeWidth = s * 0.065f
            drawTool(canvas, tool, rect.centerX(), rect.centerY(), s * 0.22f)
        }
    }

    /**
     * Draws with `icon`, whose colour and stroke the caller sets first. `s` is a half-size, so
     * most shapes span about 2s.
     */
    private fun drawTool(canvas: Canvas, tool: Tool, x: Float, y: Float, s: Float) {
        when (tool) {
            // Three slider lines with their knobs at different offsets.
            Tool.ADJUST -> for ((i, o) in listOf(-0.4f, 0.45f, -0.05f).withIndex()) {
                val y2 = y + (i - 1) * s * 0.75f
                canvas.drawLine(x - s, y2, x + s, y2, icon)
                canvas.drawCircle(x + o * s, y2, s * 0.2f, icon)
            }
            Tool.KEYBOARD -> {
                rect.set(x - s * 1.15f, y - s * 0.8f, x + s * 1.15f, y + s * 0.8f)
                canvas.drawRoundRect(rect, s * 0.2f, s * 0.2f, icon)
                // The key dots are filled in the icon's colour.
                fill.color = icon.color
                for (row in 0..1) for (col in 0..3)
                    canvas.drawCircle(x - s * 0.66f + col * s * 0.44f, y - s * 0.38f + row * s * 0.36f, s * 0.07f, fill)
                canvas.drawLine(x - s * 0.45f, y + s * 0.42f, x + s * 0.45f, y + s * 0.42f, icon)
            }
            Tool.HIDE, Tool.SHOW -> {
                path.reset()
                path.moveTo(x - s, y)
                path.quadTo(x, y - s * 1.1f, x + s, y)
                path.quadTo(x, y + s * 1.1f, x - s, y)
                canvas.drawPath(path, icon)
                canvas.drawCircle(x, y, s * 0.28f, icon)
                if (tool == Tool.HIDE) canvas.drawLine(x - s * 0.8f, y + s * 0.8f, x + s * 0.8f, y - s * 0.8f, icon)
            }
            Tool.ADD -> {
                rect.set(x - s * 0.95f, y - s * 0.95f, x + s * 0.95f, y + s * 0.95f)
                canvas.drawRoundRect(rect, s * 0.3f, s * 0.3f, icon)
                canvas.drawLine(x - s * 0.45f, y, x + s * 0.45f, y, icon)
                canvas.drawLine(x, y - s * 0.45f, x, y + s * 0.45f, icon)
            }
            Tool.REMOVE -> {
                canvas.drawLine(x - s * 0.85f, y - s * 0.55f, x + s * 0.85f, y - s * 0.55f, icon)
                canvas.drawLine(x - s * 0.3f, y - s * 0.9f, x + s * 0.3f, y - s * 0.9f, icon)
                path.reset()
                path.moveTo(x - s * 0.6f, y - s * 0.3f)
                path.lineTo(x - s * 0.45f, y + s * 0.95f)
                path.lineTo(x + s * 0.45f, y + s * 0.95f)
                path.lineTo(x + s * 0.6f, y - s * 0.3f)
                canvas.drawPath(path, icon)
            }
            Tool.SMALLER -> canvas.drawLine(x - s * 0.7f, y, x + s * 0.7f, y, icon)
            Tool.BIGGER -> {
                canvas.drawLine(x - s * 0.7f, y, x + s * 0.7f, y, icon)
                canvas.drawLine(x, y - s * 0.7f, x, y + s * 0.7f, icon)
            }
            Tool.OPACITY -> {
                canvas.drawCircle(x, y, s * 0.8f, icon)
                rect.set(x - s * 0.8f, y - s * 0.8f, x + s * 0.8f, y + s * 0.8f)
                fill.color = icon.color
                // Half of the circle is filled, from 90° through 180°.
                canvas.drawArc(rect, 90f, 180f, true, fill)
            }
            Tool.RESET -> {
                rect.set(x - s * 0.75f, y - s * 0.75f, x + s * 0.75f, y + s * 0.75f)
                // An open arc with two strokes forming its arrowhead.
                canvas.drawArc(rect, -60f, 290f, false, icon)
                canvas.drawLine(x + s * 0.38f, y - s * 0.65f, x + s * 0.45f, y - s * 1.05f, icon)
                canvas.drawLine(x + s * 0.38f, y - s * 0.65f, x + s * 0.8f, y - s * 0.55f, icon)
            }
            Tool.DONE -> {
                path.reset()
                path.moveTo(x - s * 0.75f, y + s * 0.05f)
                path.lineTo(x - s * 0.2f, y + s * 0.6f)
                path.lineTo(x + s * 0.8f, y - s * 0.55f)
                canvas.drawPath(path, icon)
            }
        }
    }

    /**
     * These paints are shared by every drawing helper. Each helper sets colour, width or shader
     * before drawing, and a shader must be cleared after use.
     */
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG)
    private val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val text = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.CENTER
        typeface = Factorio.font(context, 700)
    }
    private val icon = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND
    }
    /**
     * Filters bitmaps when sheet artwork is scaled.
     */
    private val sprite = Paint(Paint.FILTER_BITMAP_FLAG)
    private val path = Path()
    private val cross = Path()
    private val bar = Path()
    /**
     * Shared scratch rect. Helpers read their target from it and overwrite it, so each set must
     * come right before the draw that uses it.
     */
    private val rect = RectF()

    /**
     * All vibration goes through this; the settings switch and a null vibrator both stop it.
     */
    private fun haptic(kind: Int) {
        // Vibrates only when the settings allow it.
        if (Settings.vibration(context)) vibrator?.vibrate(VibrationEffect.createPredefined(kind))
    }

    // ------------------------------------------------------------- layout

    private fun load() {
        // The current key wins. The old key is read only when the current one is absent, and then
        // only opacity and hidden are taken from it.
        val current = prefs.getString(layoutKey, null)
        val saved = current ?: prefs.getString(oldLayoutKey, null) ?: return
        // Malformed JSON, or a missing "controls" object, ends the read quietly; whatever was set
        // before the failure stays.
        runCatching {
            val json = JSONObject(saved)
            opacity = json.optDouble("opacity", DEFAULT_OPACITY.toDouble()).toFloat()
            hidden = json.optBoolean("hidden", false)
            // Only the current layout carries which controls are shown and where.
            if (current != null) {
                val removed = json.optJSONArray("removed")?.let { a -> List(a.length()) { a.getString(it) } } ?: emptyList()
                val added = json.optJSONArray("added")?.let { a -> List(a.length()) { a.getString(it) } } ?: emptyList()
                // An extra control is shown only when listed in "added"; any other control is
                // shown unless listed in "removed".
                for (c in all) c.shown = if (c.extra) c.id in added else c.id !in removed
                val places = json.getJSONObject("controls")
                for (c in all) {
                    // A control missing from the file was saved at its default place and scale.
                    c.x = c.defaultX; c.y = c.defaultY; c.scale = 1f
                    val at = places.optJSONArray(c.id) ?: continue
                    // Each entry is [x, y, scale].
                    c.x = at.getDouble(0).toFloat()
                    c.y = at.getDouble(1).toFloat()
                    c.scale = at.getDouble(2).toFloat()
                }
            }
        }
    }

    private fun save() {
        // Only controls moved or resized from their default are written.
        val places = JSONObject()
        // Exact float comparison: a control dragged back by hand is written unless it lands on
        // precisely its default values.
        for (c in all.filter { !(it.x == it.defaultX && it.y == it.defaultY && it.scale == 1f) }) {
            places.put(c.id, JSONArray(listOf(c.x.toDouble(), c.y.toDouble(), c.scale.toDouble())))
        }
        val json = JSONObject()
            .put("opacity", opacity.toDouble())
            .put("hidden", hidden)
            .put("controls", places)
            .put("removed", JSONArray(all.filter { !it.extra && !it.shown }.map { it.id }))
            .put("added", JSONArray(all.filter { it.extra && it.shown }.map { it.id }))
        // apply() writes in the background, without waiting for the disk.
        prefs.edit().putString(layoutKey, json.toString()).apply()
    }

    /**
     * One control's layout and live touch state. The same instance stays in `all` for the view's
     * lifetime; shown decides whether it is also in `controls`.
     */
    private class Control(
        val id: String,
        val kind: Kind,
        val label: String,
        val defaultX: Float,
        val defaultY: Float,
        val size: Float,
        val button: PadButton? = null,
        val axis: PadAxis? = null,
        val axisY: PadAxis? = null,
        /** Drawn as a pill rather than a circle. */
        val pill: Boolean = false,
        /** What the add panel calls it. */
        val name: String = label,
        /** Hidden until added. */
        val extra: Boolean = false,
    ) {
        /**
         * x and y are fractions of the control's frame; scale multiplies size.
         */
        var x = defaultX; var y = defaultY; var scale = 1f
        // Controls near the top sit by the toolbar.
        val byToolbar = defaultY < 0.2f
        var shown = !extra
        /**
         * A bitmask of UP 1, DOWN 2, LEFT 4 and RIGHT 8, as last sent to the game.
         */
        var dpad = 0
        /**
         * Ordered by arrival, so the first id is the finger that steers.
         */
        val pointers = LinkedHashSet<Int>()
        // Where a stick appeared and where its knob is — they differ while held.
        var originX = 0f; var originY = 0f
        /**
         * Used only while a stick is held; drawing falls back to the resting centre otherwise.
         */
        var knobX = 0f; var knobY = 0f
        // The last axis values sent, so only movement is reported.
        var sentX = 0; var sentY = 0
    }

    private enum class Kind { STICK, DPAD, BUTTON, TRIGGER }
    private enum class Tool { ADJUST, KEYBOARD, HIDE, SHOW, ADD, REMOVE, SMALLER, BIGGER, OPACITY, RESET, DONE }

    companion object {
        /**
         * Glyph colour on held controls.
         */
        private const val INK = 0xFF1E1E1E.toInt()
        private const val SLOT = 0xFF2D2D2D.toInt()
        private const val SLOT_PRESSED = 0xFFDC7B00.toInt()
        private const val EDGE = 0xFF090909.toInt()
        /**
         * Four colour stops each for idle and pressed bevels, at the BEVEL positions.
         */
        private val IDLE = intArrayOf(0xFF6B6A6B.toInt(), 0xFF6B6A6B.toInt(), 0xFF474647.toInt(), 0xFF2B2A2B.toInt())
        private val PRESSED = intArrayOf(0xFFF7CC8F.toInt(), 0xFFF7CC8F.toInt(), 0xFFE39C40.toInt(), 0xFFC4802C.toInt())
        private val BEVEL = floatArrayOf(0f, 0.06f, 0.09f, 1f)
        private const val LIGHT = 0xFFE8E6E3.toInt()
        private const val GLYPH = 0xFF80CEF0.toInt()
        /**
         * Limits for both pinch and the SMALLER and BIGGER tools.
         */
        private const val MIN_SCALE = 0.6f
        private const val MAX_SCALE = 1.8f
        /**
         * Frame width is 2.2 × frame height.
         */
        private const val FRAME_ASPECT = 2.2f
        private const val FRAME_MAX_DP = 480f
        /**
         * D-pad direction bits, combined with `or` in updateDpad.
         */
        private const val UP = 1
        private const val DOWN = 2
        private const val LEFT = 4
        private const val RIGHT = 8
        // Roughly sin(22.5°): near the diagonals two directions press at once.
        private const val SIN_22 = 0.38f
        /**
         * Pairs each bit with the direction index used by armRect, arrow and drawSprites.
         */
        private val DIRECTIONS = listOf(UP to 0, DOWN to 1, LEFT to 2, RIGHT to 3)
        /**
         * The steps OPACITY cycles through, in ascending order as its search requires.
         */
        private val OPACITIES = floatArrayOf(0.35f, 0.55f, 0.80f, 1.0f)
        private const val DEFAULT_OPACITY = 0.80f

        /**
         * Maps each d-pad bit to the button setDpad sends when that bit changes.
         */
        private val DPAD_BUTTONS = listOf(
            UP to PadButton.DPAD_UP, DOWN to PadButton.DPAD_DOWN,
            LEFT to PadButton.DPAD_LEFT, RIGHT to PadButton.DPAD_RIGHT,
        )
    }
}
