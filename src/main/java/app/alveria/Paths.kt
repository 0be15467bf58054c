package app.alveria

import android.content.Context
import java.io.File

/**
 * Where everything lives: the unpacked userland, the sockets shared with the
 * guest, the game and its data, and the binaries shipped as native libraries.
 */
class Paths(context: Context) {

    // Layout.

    /** App-owned storage. */
    val files: File = context.filesDir

    /** The unpacked userland. */
    val prefix: File = File(files, "usr")
    val lib: File = File(prefix, "lib")
    /**
     * Lies inside the prefix, so a runtime reinstall wipes the sockets with it.
     */
    val tmp: File = File(prefix, "tmp")

    /**
     * X display 0's socket, reached by the guest through the shared tmp.
     */
    val xSocket: File = File(tmp, ".X11-unix/X0")
    val audioSocket: File = File(tmp, "alveria-audio")
    val inputSocket: File = File(tmp, "alveria-input")
    val frameRate: File = File(tmp, "alveria-frame-rate")

    val game: File = File(files, "game")
    val gameBinary: File = File(game, "bin/arm64/factorio")
    val gameData: File = File(files, "factorio")
    val config: File = File(gameData, "config/config.ini")
    val home: File = File(files, "home")
    val logs: File = File(files, "logs")

    // Shipped in the APK as native libraries.
    private val nativeLibs: File = File(context.applicationInfo.nativeLibraryDir)
    /**
     * The lib*.so names let these ship in the APK's native library directory.
     */
    val loader: File = File(nativeLibs, "libld-linux.so")
    val xlorie: File = File(nativeLibs, "libXlorie.so")
}
