package app.alveria.controller

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.PorterDuff
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView

import app.alveria.Paths
import app.alveria.Saves
import app.alveria.Settings
import app.alveria.ui.dpi

import com.termux.x11.MainActivity
import com.termux.x11.R

import java.io.File

import kotlin.concurrent.thread

/**
 * The margin drawn around the game. It is filled with a darkened, blurred
 * picture of the newest save, or of the game's terrain where there is none.
 */
class GameBorder(private val activity: MainActivity) {

    private val frame: FrameLayout = activity.findViewById(R.id.frame)
    private val game: View = activity.findViewById(R.id.lorieView)
    private val backdrop = ImageView(activity).apply {
        scaleType = ImageView.ScaleType.CENTER_CROP
        setColorFilter(0x80000000.toInt(), PorterDuff.Mode.SRC_ATOP)
        visibility = View.GONE
    }

    init {
        // Index 0 puts the backdrop beneath the game view, filling the frame.
        frame.addView(backdrop, 0, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
    }

    /**
     * Pushes the saved margin onto the game view, and shows the backdrop if
     * there is a margin.
     */
    fun apply() {
        val margin = activity.dpi(Settings.border(activity))
        val params = game.layoutParams as FrameLayout.LayoutParams
        // All four margins are always set equal, so checking the left one is enough. Skipping an
        // unchanged margin avoids a fresh layout.
        if (params.leftMargin != margin) {
            params.setMargins(margin, margin, margin, margin)
            game.layoutParams = params
        }
        backdrop.visibility = if (margin > 0) View.VISIBLE else View.GONE
        if (margin > 0) load()
    }

    /** The picture last drawn: a save by path and modification time, or "terrain". */
    private var shown: String? = null

    private fun load() {
        val paths = Paths(activity)
        val save = Saves.newest(paths)
        // Including the modification time means an overwritten save is loaded again.
        val key = if (save == null) "terrain" else "${save.path}@${save.lastModified()}"
        if (key == shown) return
        // The key is recorded before the thread starts, so repeated calls for the same picture
        // start no second load.
        shown = key
        thread(name = "alveria-border") {
            // This decodes the terrain at half width and half height.
            val options = BitmapFactory.Options().apply { inSampleSize = 2 }
            val picture = save?.let { Saves.preview(it, 2) }
                ?: BitmapFactory.decodeFile(
                    File(paths.game, TERRAIN).path, options,
                )
            val soft = picture?.let(::soften)
            activity.runOnUiThread {
                // A load that a newer one has overtaken is dropped. If decoding failed, soft is
                // null and the image is cleared.
                if (shown == key) backdrop.setImageBitmap(soft)
            }
        }
    }

    /** Scales the picture down to a small width and blurs it. */
    private fun soften(picture: Bitmap): Bitmap {
        // The height keeps the aspect ratio but is never below 1. For example, 1920×1080 becomes
        // 160×90.
        val height = maxOf(1, picture.height * SOFT_WIDTH / picture.width)
        val out = IntArray(SOFT_WIDTH * height)
        Bitmap.createScaledBitmap(picture, SOFT_WIDTH, height, true).getPixels(out, 0, SOFT_WIDTH, 0, 0, SOFT_WIDTH, height)
        // Two box passes of radius 2 each soften the picture more than one would.
        repeat(2) { boxBlur(out, SOFT_WIDTH, height, 2) }
        return Bitmap.createBitmap(out, SOFT_WIDTH, height, Bitmap.Config.ARGB_8888)
    }

    /** One separable pass in each direction, the result left in [a], fully opaque. */
    private fun boxBlur(a: IntArray, w: Int, h: Int, radius: Int) {
        val b = IntArray(a.size)
        for (pass in 0 until 2) {
            val src = if (pass == 0) a else b
            val dst = if (pass == 0) b else a
            // Pass 0 runs along rows from a into b. Pass 1 runs down columns from b back into a.
            val (lines, length) = if (pass == 0) h to w else w to h
            for (line in 0 until lines) {
                for (at in 0 until length) {
                    var sr = 0; var sg = 0; var sb = 0; var n = 0
                    // At the edges the window is clipped and n counts only the pixels taken, so
                    // border pixels are not darkened.
                    for (k in maxOf(0, at - radius)..minOf(length - 1, at + radius)) {
                        val p = src[if (pass == 0) line * w + k else k * w + line]
                        sr += p shr 16 and 0xff; sg += p shr 8 and 0xff; sb += p and 0xff; n++
                    }
                    dst[if (pass == 0) line * w + at else at * w + line] =
                        (0xff shl 24) or ((sr / n) shl 16) or ((sg / n) shl 8) or (sb / n)
                }
            }
        }
    }

    companion object {
        /** The width, in pixels, a picture is scaled to before blurring. */
        private const val SOFT_WIDTH = 160

        /** The game's own terrain, used where no save has been made. */
        private const val TERRAIN = "data/base/graphics/terrain/grass-1.png"
    }
}
