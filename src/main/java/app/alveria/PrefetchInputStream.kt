package app.alveria

import java.io.IOException
import java.io.InputStream
import java.util.concurrent.ArrayBlockingQueue
import kotlin.concurrent.thread

/**
 * Reads the source ahead on its own thread, in 1 MiB chunks, so reading the
 * source overlaps with consuming what was already read.
 */
internal class PrefetchInputStream(
    private val source: InputStream,
) : InputStream() {

    private class Chunk(val bytes: ByteArray, val length: Int, val error: Throwable? = null)

    /**
     * At most 8 chunks (8 MiB) wait here, and the reader blocks on put while the queue is full.
     */
    private val chunks = ArrayBlockingQueue<Chunk>(8)

    /** Set when closing, so the reader thread stops. */
    @Volatile
    private var closed = false

    private var current: Chunk? = null
    private var pos = 0

    private val reader = thread(name = "xz-prefetch") {
        try {
            while (!closed) {
                // Each chunk needs a fresh array, since the consumer may still be copying from
                // queued ones.
                val bytes = ByteArray(1 shl 20)
                var filled = 0
                while (filled < bytes.size) {
                    val read = source.read(bytes, filled, bytes.size - filled)
                    if (read < 0) break
                    filled += read
                }
                chunks.put(Chunk(bytes, filled))
                // A short chunk, even an empty one after an exactly full chunk, is the end marker
                // read relies on.
                if (filled < bytes.size) break
            }
        } catch (e: Throwable) {
            // The error travels through the queue so read rethrows it on the consumer's thread.
            if (!closed) chunks.put(Chunk(ByteArray(0), 0, e))
        }
    }

    override fun read(): Int {
        val one = ByteArray(1)
        return if (read(one, 0, 1) == 1) one[0].toInt() and 0xFF else -1
    }

    override fun read(b: ByteArray, off: Int, len: Int): Int {
        if (len == 0) return 0
        var c = current
        while (c == null || pos == c.length) {
            // A short chunk means the source has ended.
            if (c != null && c.length < c.bytes.size) return -1
            c = chunks.take()
            c.error?.let { throw IOException(it.message, it) }
            current = c
            pos = 0
        }
        val count = minOf(len, c.length - pos)
        System.arraycopy(c.bytes, pos, b, off, count)
        pos += count
        return count
    }

    override fun close() {
        closed = true
        // Unblock a reader waiting on a full queue.
        chunks.clear()
        // Interrupt ends a blocked put, and join makes sure the thread is finished before source
        // is closed.
        reader.interrupt()
        reader.join()
        source.close()
    }
}
