package app.alveria

import android.net.LocalServerSocket
import android.net.LocalSocket
import android.net.LocalSocketAddress
import android.util.Log
import java.io.File
import java.io.IOException
import kotlin.concurrent.thread

private const val TAG = "AlveRia"

/** Serve connections on a fresh socket file, listening again after I/O errors. */
fun serve(file: File, name: String, handle: (LocalSocket) -> Unit): Thread =
    thread(isDaemon = true, name = name) {
        while (true) {
            try {
                file.delete()
                LocalSocket(LocalSocket.SOCKET_STREAM).use { raw ->
                    // Bound to a filesystem path, then wrapped as a listener.
                    raw.bind(LocalSocketAddress(file.path, LocalSocketAddress.Namespace.FILESYSTEM))
                    val server = LocalServerSocket(raw.fileDescriptor)
                    while (true) {
                        server.accept().use(handle)
                    }
                }
            } catch (e: IOException) {
                Log.e(TAG, "$name: listening again after $e")
            }
            Thread.sleep(1000)
        }
    }
