package app.alveria

// Placeholder until issue 4.
object NativeXz {
    fun open(): Long = 0L
    fun decode(handle: Long, input: ByteArray, inOff: Int, inLen: Int, out: ByteArray, outOff: Int, outLen: Int, finish: Boolean): Long = -1L
    fun close(handle: Long) {}
}
