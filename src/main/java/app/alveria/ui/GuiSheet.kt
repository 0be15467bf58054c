package app.alveria.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File
import java.io.FileNotFoundException

/**
 * Factorio's main GUI sheet, cut into the pieces the UI draws with.
 *
 * Every offset here is a pixel in `gui-new.png`. The pieces are copies, so the
 * sheet itself is recycled once they have all been cut.
 */
class GuiSheet(
  dir: File,
) {
  /**
   * A sheet that is missing or does not decode becomes FileNotFoundException, which GuiSprites
   * leaves unlogged.
   */
  private val png = BitmapFactory.decodeFile(File(dir, "gui-new.png").path) ?: throw FileNotFoundException("gui-new.png")

  init {
    // Every offset below assumes this exact layout.
    check(png.width == 597 && png.height == 1220) {
      "gui-new.png is ${png.width}\u00d7${png.height}, not the layout read here"
    }
  }

  /** The outer frame. */
  val frame: NineSlice = nine(0, 0)

  /** The darker frame used for panels sitting inside another panel. */
  val deepFrame: NineSlice = nine(17, 0, 42, 8)

  /**
   * Same 8-pixel corners and strips as deepFrame; only the 1x1 centre pixel is taken from (76, 8).
   */
  val shallowFrame: NineSlice = nine(17, 0, 76, 8)

  /** One nine-slice per button state for each tone. */
  private val buttons: Map<Tone, List<NineSlice>>

  init {
    // Lists are indexed by IDLE, PRESSED, DISABLED, HOVERED. The sheet's columns run idle,
    // disabled, hovered, pressed, 17 px apart. Orange's disabled piece is grey's at (17, 17).
    buttons =
      mapOf(
        Tone.GREY to listOf(nine(0, 17), nine(51, 17), nine(17, 17), nine(34, 17)),
        Tone.GREEN to listOf(nine(68, 17), nine(119, 17), nine(85, 17), nine(102, 17)),
        Tone.RED to listOf(nine(136, 17), nine(187, 17), nine(153, 17), nine(170, 17)),
        Tone.ORANGE to listOf(nine(225, 17), nine(352, 17), nine(17, 17), nine(369, 17)),
      )
  }

  /**
   * The arrow buttons per tone, in idle, pressed, disabled then hovered order.
   * Each tone's pieces sit in their own row of the sheet, one column per look.
   */
  private val arrows: Map<Tone, List<ArrowButton>>

  init {
    arrows =
      Tone.entries.associateWith { tone ->
        val (sy, sx) =
          when (tone) {
            // Strip columns start where this tone's buttons start in row 17.
            Tone.GREEN -> 296 to 68
            Tone.RED -> 360 to 136
            else -> 232 to 0
          }
        // Orange takes its idle look from the third column rather than the first.
        (listOf(if (tone == Tone.ORANGE) 2 else 0, 3, 1, 2)).map { state ->
          val x = 96 * state
          // right is the single pixel column where cap begins. Its strips sit at sx + state * 17,
          // so hovered (2) reads from sx + 34.
          ArrowButton(
            pointLeft = piece(x, sy, 24, 64),
            pointRight = piece(x + 24, sy, 24, 64),
            middle = piece(x + 24, sy, 1, 64),
            endLeft = listOf(piece(sx + state * 17, 17, 8, 8), piece(sx + state * 17, 25, 8, 1), piece(sx + state * 17, 26, 8, 8)),
            endRight = listOf(piece((sx + state * 17) + 9, 17, 8, 8), piece((sx + state * 17) + 9, 25, 8, 1), piece((sx + state * 17) + 9, 26, 8, 8)),
          )
        }
      }
  }

  /** Check box backgrounds, one per button state. */
  val checkbox: List<Bitmap> =
    listOf(
      piece(0, 132, 28, 28),
      piece(84, 132, 28, 28),
      piece(28, 132, 28, 28),
      piece(56, 132, 28, 28),
    )
  /**
   * The check mark sits just right of the four backgrounds.
   */
  val check: Bitmap = piece(112, 132, 28, 28)

  /** The drop-down caret, or null when its file is missing. */
  val caret: Bitmap? =
    BitmapFactory.decodeFile(File(dir, "icons/mip/dropdown.png").path)?.let { Bitmap.createBitmap(it, 0, 0, minOf(32, it.width), minOf(32, it.height)) }

  /** Slot backgrounds, one per button state. */
  val slot: List<NineSlice> = listOf(half(0, 736), half(160, 736), half(0, 736), half(80, 736))

  /**
   * A controller hint glyph, or null when the file is missing or unreadable.
   * Found glyphs are cached.
   */
  fun glyph(path: String): Bitmap? = glyphs.getOrPut(path) {
    // getOrPut treats a stored null as absent, so a missing glyph is decoded again on every call.
    BitmapFactory.decodeFile(File(controller, "$path.png").path)?.let { Bitmap.createBitmap(it, 0, 0, minOf(40, it.width), minOf(40, it.height)) }
  }
  private val controller = File(dir, "icons/controller")
  private val glyphs = HashMap<String, Bitmap?>()

  /**
   * Init blocks and initializers run top to bottom, so every piece cut from png must be declared
   * above this line.
   */
  init {
    // Every piece has been copied out by now.
    png.recycle()
  }

  /**
   * state is one of IDLE..HOVERED; any other value throws IndexOutOfBoundsException.
   */
  fun button(
    tone: Tone,
    state: Int,
  ): NineSlice = buttons.getValue(tone)[state]

  fun arrowButton(
    tone: Tone,
    state: Int,
  ): ArrowButton = arrows.getValue(tone)[state]

  private fun piece(
    x: Int,
    y: Int,
    w: Int,
    h: Int,
  ): Bitmap = Bitmap.createBitmap(png, x, y, w, h)

  /**
   * Cuts an 80x80 cell: 40-pixel corners, a 1-pixel strip at offset 40, and 39 pixels from offset
   * 41.
   */
  private fun half(
    x: Int,
    y: Int,
  ): NineSlice {
    val cx = intArrayOf(0, 40, 41)
    val cy = intArrayOf(0, 40, 41)
    val sw = intArrayOf(40, 1, 39)
    val sh = intArrayOf(40, 1, 39)
    return NineSlice((0..<9).map { k -> piece(x + cx[k % 3], y + cy[k / 3], sw[k % 3], sh[k / 3]) })
  }

  /**
   * Cuts a 17x17 cell: 8-pixel corners, 1-pixel strips at x + 8, and far corners at x + 9. The
   * centre defaults to the crossing of the strips.
   */
  private fun nine(
    x: Int,
    y: Int,
    mx: Int = x + 8,
    my: Int = y + 8,
  ): NineSlice {
    val cx = intArrayOf(x, x + 8, x + 9)
    val cy = intArrayOf(y, y + 8, y + 9)
    val sw = intArrayOf(8, 1, 8)
    val sh = intArrayOf(8, 1, 8)
    return NineSlice(List(9) { k -> if (k == 4) piece(mx, my, 1, 1) else piece(cx[k % 3], cy[k / 3], sw[k % 3], sh[k / 3]) })
  }

  companion object {
    /** Corner size of the nine-slice cuts, in sheet pixels. */
    const val CORNER = 8f

    /** Tip length of an arrow cap, over its height. */
    const val ARROW_TIP = 0.375f

    /** Button states, top to bottom. */
    const val IDLE = 0
    /**
     * These are the indices into button, arrowButton, checkbox and slot.
     */
    const val PRESSED = 1
    const val DISABLED = 2
    const val HOVERED = 3
  }
}
