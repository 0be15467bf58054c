package app.alveria

/** The JNI binding to liblzma's .xz decoder (src/main/c/nativexz.c); used by [NativeXzInputStream]. */
object NativeXz {
    init {
        System.loadLibrary("nativexz")
    }

    /** A new decoder's handle, or 0 when it couldn't be set up. */
    external fun open(): Long

    /** Decodes one step; the packed status is described in [NativeXzInputStream]. */
    external fun decode(handle: Long, input: ByteArray, inOff: Int, inLen: Int, out: ByteArray, outOff: Int, outLen: Int, finish: Boolean): Long

    /** Releases the decoder. */
    external fun close(handle: Long)
}
