package app.alveria.ui

import android.content.Context
import android.util.Log
import app.alveria.Paths
import java.io.File
import java.io.FileNotFoundException

/**
 * [GuiSheet] for the running install, read once, or null to draw without it.
 *
 * Null means the sprites are missing or do not read. A missing file is not
 * logged; any other failure is.
 */
object GuiSprites {
  private var read = false
  private var sheet: GuiSheet? = null

  fun get(context: Context): GuiSheet? {
    if (!read) {
      // This is set before reading, so a failed read is not retried until reload.
      read = true
      // runCatching also catches the size check's IllegalStateException.
      val result = runCatching { GuiSheet(File(Paths(context).game, "data/core/graphics")) }
      result.exceptionOrNull()?.let { if (it !is FileNotFoundException) Log.w(TAG, "Factorio's GUI sprites unusable, drawing the look instead", it) }
      sheet = result.getOrNull()
    }
    return sheet
  }

  /** Forgets the sheet so the next [get] reads it again. */
  fun reload() {
    read = false
    sheet = null
  }

  private const val TAG = "AlveRia"
}
