package app.alveria

import java.io.IOException
import java.io.InputStream

/** Decodes .xz data with the native decoder; the decoder handle is released by [close]. */
class NativeXzInputStream(private val input: InputStream) : InputStream() {

    private var handle = NativeXz.open().also {
        if (it == 0L) throw IOException("Couldn't start the xz decoder")
    }
    /** Compressed input, consumed by the decoder from [pos] up to [len]. */
    private val buffer = ByteArray(1 shl 20)
    private var pos = 0
    private var len = 0
    private var inputEnded = false
    private var ended = false
    private val single = ByteArray(1)

    override fun read(): Int =
        if (read(single, 0, 1) == 1) single[0].toInt() and 0xff else -1

    override fun read(b: ByteArray, off: Int, len: Int): Int {
        if (len == 0) return 0

        while (!ended) {
            // Refill only once the decoder has consumed everything buffered, because a read
            // restarts at 0.
            if (pos == this.len && !inputEnded) {
                val read = input.read(buffer)
                if (read < 0) inputEnded = true
                pos = 0
                // At end of input the buffer becomes empty, so the decoder is only told to finish.
                this.len = maxOf(read, 0)
            }

            val status = NativeXz.decode(
                handle, buffer, pos, this.len - pos,
                b, off, len, inputEnded,
            )
            if (status < 0) throw IOException("The .xz data is damaged (liblzma error ${-status})")
            // The status packs the results: a negative value is an error, bits 32 to 61 count the
            // input consumed, the low 32 bits count bytes written, and bit 62 marks stream end.
            // For example, 0x4000_0010_0000_0200 means 16 consumed, 512 written, and ended.
            pos += ((status ushr 32) and 0x3FFF_FFFF).toInt()
            val written = (status and 0xFFFF_FFFFL).toInt()
            if (status ushr 62 and 1L == 1L) ended = true
            // The decoder can come back empty while more input is needed.
            if (written > 0) return written
            // Input ran out before the end of the stream: truncated input.
            if (inputEnded && pos == this.len && !ended) {
                throw IOException("The .xz file is cut short")
            }
        }
        return -1
    }

    override fun close() {
        // Zeroing the handle makes a second close skip the native release.
        if (handle != 0L) {
            NativeXz.close(handle)
            handle = 0L
        }
        input.close()
    }
}
