/*
 * Wraps a stream and calls onRead with the running byte total after each read that returns data;
 * end-of-stream and zero-length reads change nothing.
 */
package app.alveria

import java.io.FilterInputStream
import java.io.InputStream

/** Reports the running count of bytes pulled through it. */
class CountingInputStream(input: InputStream, private val onRead: (Long) -> Unit) :
    FilterInputStream(input) {
    private var count = 0L

    override fun read(): Int = super.read().also {
        if (it >= 0) { count++; onRead(count) }
    }

    override fun read(b: ByteArray, off: Int, len: Int): Int = super.read(b, off, len).also {
        if (it > 0) { count += it; onRead(count) }
    }
}
