package app.alveria

import android.content.Context
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The game screen's story for one game start, in logs/screen.log: what started, what connected,
 * and whether the X server announced itself, for a user who is left with a black screen.
 */
object ScreenLog {
    @Volatile var announced = false
        private set

    private var file: File? = null

    /** A fresh log for a new game start. */
    @Synchronized
    fun begin(context: Context) {
        val logs = Paths(context).logs
        logs.mkdirs()
        file = File(logs, "screen.log").apply { writeText("") }
        announced = false
        add("starting")
    }

    @Synchronized
    fun add(text: String) {
        val time = SimpleDateFormat("HH:mm:ss.SSS", Locale.ROOT).format(Date())
        runCatching { file?.appendText("$time $text\n") }
    }

    /** The X server said it started. */
    fun announcement() {
        announced = true
        add("X server announced itself")
    }
}
