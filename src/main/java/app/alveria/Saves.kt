package app.alveria

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File
import java.util.zip.ZipFile

/** The game's save files. */
object Saves {
    /** The save written last, leaving out the half-written .tmp.zip ones. */
    fun newest(paths: Paths): File? =
        File(paths.gameData, "saves")
            .listFiles { file -> file.isFile && file.name.endsWith(".zip") && !file.name.endsWith(".tmp.zip") }
            ?.maxByOrNull(File::lastModified)

    /** The picture the game stores inside a save, decoded at [sampleSize], or null. */
    fun preview(save: File, sampleSize: Int): Bitmap? = runCatching {
        ZipFile(save).use { zip ->
            val entry = zip.entries().asSequence()
                .firstOrNull { it.name.substringAfterLast('/').startsWith("preview.") } ?: return null
            zip.getInputStream(entry).use {
                BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sampleSize })
            }
        }
    }.getOrNull()
}
