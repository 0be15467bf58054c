package app.alveria

import android.content.Context
import kotlin.math.roundToInt

/**
 * User preferences, in one place.
 *
 * The display keeps its own settings (resolution, scaling) in the viewer's
 * preferences; everything else lives in the app's own store.
 */
object Settings {

    const val PREFS = "alveria"

    /** The app's own preferences. */
    private fun prefs(c: Context) = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** The X11 viewer's preferences. */
    private fun x11(c: Context) =
        c.getSharedPreferences(c.packageName + "_preferences", Context.MODE_PRIVATE)

    fun pauseInBackground(c: Context) = prefs(c).getBoolean("pauseInBackground", true)
    fun setPauseInBackground(c: Context, on: Boolean) =
        prefs(c).edit().putBoolean("pauseInBackground", on).apply()

    /** Whether the phone may vibrate. */
    fun vibration(c: Context) = prefs(c).getBoolean("vibration", true)
    fun setVibration(c: Context, on: Boolean) = prefs(c).edit().putBoolean("vibration", on).apply()

    /** The last version the user was told about, so one is mentioned once. */
    fun updateShown(c: Context): String = prefs(c).getString("updateShown", "")!!
    fun setUpdateShown(c: Context, version: String) =
        prefs(c).edit().putString("updateShown", version).apply()

    /** Whether to check for new releases. */
    fun checkForUpdates(c: Context): Boolean = prefs(c).getBoolean("checkForUpdates", true)
    fun setCheckForUpdates(c: Context, enabled: Boolean) =
        prefs(c).edit().putBoolean("checkForUpdates", enabled).apply()

    /** Whether to draw the frame-rate readout. */
    fun fpsCounter(c: Context) = prefs(c).getBoolean("fpsCounter", false)
    fun setFpsCounter(c: Context, on: Boolean) = prefs(c).edit().putBoolean("fpsCounter", on).apply()

    /** Target frames per second. */
    fun frameRate(c: Context) = prefs(c).getInt("frameRate", 60)

    fun setFrameRate(c: Context, fps: Int) {
        prefs(c).edit().putInt("frameRate", fps).apply()
        // Saving first matters: writeFrameRate reads the value back through frameRate, which then
        // already sees the new one.
        writeFrameRate(c)
    }

    /** Writes the frame rate to its file, if the file's directory exists. */
    fun writeFrameRate(c: Context) {
        val file = Paths(c).frameRate
        // The file is written only when its directory already exists, so it is skipped if the
        // parent is missing or null.
        if (file.parentFile?.isDirectory == true) {
            file.writeText("${frameRate(c)}\n")
        }
    }

    // Resolution. Scales are offered around a default derived from the
    // device density.

    /** The scale a screen's density calls natural. */
    fun naturalResolutionScale(c: Context): Float = c.resources.displayMetrics.densityDpi / 3f

    /**
     * The natural scale is densityDpi / 3, rounded. For example, 420 dpi gives 140, and 320 dpi
     * gives 107, which is below 115 and so becomes 100.
     */
    fun defaultResolutionScale(c: Context): Int =
        naturalResolutionScale(c).roundToInt().let { if (it < 115) 100 else it }

    /**
     * The presets: the fixed scales well below the default, then the default
     * and its multiples.
     */
    fun resolutionScales(c: Context): List<Int> {
        val default = defaultResolutionScale(c)
        // A fixed scale is offered only if it is at least 15 under the default. A default of 140
        // gives 100, 125, 140, 210, 280. A default of 100 gives just 100, 150, 200.
        val singles = listOf(100, 125, 150).filter { it <= default - 15 }
        // The multiples use integer division, so an odd default rounds its 1.5× down. For example,
        // 107 gives 160.
        return singles + default + default * 3 / 2 + default * 2
    }

    /** Doubled on the CPU driver. */
    fun startingResolutionScale(c: Context): Int =
        defaultResolutionScale(c) * if (Drivers.cpu(c)) 2 else 1

    /**
     * This is kept in the viewer's store, so it falls back to the starting scale until something
     * has been set.
     */
    fun resolutionScale(c: Context): Int =
        x11(c).getInt("displayScale", startingResolutionScale(c))

    /**
     * Both keys are written in one edit, so the mode and the scale are stored together.
     */
    fun setResolutionScale(c: Context, scale: Int) =
        x11(c).edit().putString("displayResolutionMode", "scaled").putInt("displayScale", scale).apply()

    /** The margin around the game, in dp. Zero is no border at all. */
    fun border(c: Context) = prefs(c).getInt("border", 0)
    fun setBorder(c: Context, dp: Int) = prefs(c).edit().putInt("border", dp).apply()

    /** The offered margins, in dp. */
    val BORDERS = listOf(0, 10, 20)

    /** Sprite quality: "medium" on the CPU driver, "high" otherwise, unless set. */
    fun spriteQuality(c: Context): String =
        prefs(c).getString("spriteQuality", null) ?: if (Drivers.cpu(c)) "medium" else "high"

    fun setSpriteQuality(c: Context, quality: String) =
        prefs(c).edit().putString("spriteQuality", quality).apply()

    /** Lighter graphics, on by default on the CPU driver. */
    fun lightGraphics(c: Context): Boolean =
        prefs(c).getBoolean("lightGraphics", Drivers.cpu(c))

    fun setLightGraphics(c: Context, on: Boolean) =
        prefs(c).edit().putBoolean("lightGraphics", on).apply()

    /** The light-graphics setting last applied. */
    fun lightApplied(c: Context): Boolean = prefs(c).getBoolean("lightApplied", false)

    fun setLightApplied(c: Context, on: Boolean) =
        prefs(c).edit().putBoolean("lightApplied", on).apply()

    /** The driver that will start next time, as a [Drivers] id. */
    fun driver(c: Context): String =
        prefs(c).getString("driver", null) ?: if (Gpu.supported) "zink" else "cpu"

    fun setDriver(c: Context, id: String) = prefs(c).edit().putString("driver", id).apply()

    /** Forget the choice so the next launch picks again. */
    fun clearDriver(c: Context) = prefs(c).edit().remove("driver").apply()

    /**
     * Set the tuneables that track a driver's capacity: sprite quality, light
     * graphics and the starting resolution scale.
     */
    fun applyDriverDefaults(c: Context) {
        // The defaults follow whatever Drivers.cpu reports at the time of the call, so the driver
        // should be settled before this runs.
        val cpu = Drivers.cpu(c)
        setSpriteQuality(c, if (cpu) "medium" else "high")
        setLightGraphics(c, cpu)
        // On the CPU driver this stores twice the default scale.
        setResolutionScale(c, startingResolutionScale(c))
    }

    /** Extra options passed to the driver. */
    fun driverOptions(c: Context): String = prefs(c).getString("driverOptions", "")!!
    fun setDriverOptions(c: Context, options: String) =
        prefs(c).edit().putString("driverOptions", options).apply()

    /** Ask for the layout editor; the request is kept until taken. */
    fun requestLayoutEditor(c: Context) = prefs(c).edit().putBoolean("editLayout", true).apply()

    /** Whether an editor was asked for, clearing the moment it is read. */
    fun takeLayoutEditorRequest(c: Context): Boolean {
        val asked = prefs(c).getBoolean("editLayout", false)
        // The flag is written only when it was set, so a request is answered once and a plain read
        // does not cause a write.
        if (asked) prefs(c).edit().putBoolean("editLayout", false).apply()
        return asked
    }
}
