/*
 * Plays SDL audio sent over a local socket: start launches the listener once, and each connection
 * is read as a 12-byte header followed by raw float PCM, written to a streaming AudioTrack until
 * the sender closes.
 */
package app.alveria

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.util.Log
import java.io.DataInputStream
import java.io.EOFException
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * SDL audio, played by the app.
 */
object AudioBridge {
    private const val TAG = "AlveRia"
    /**
     * Read and set only inside the synchronized start, so repeated calls never open a second
     * listener.
     */
    private var started = false

    @Synchronized
    fun start(paths: Paths) {
        if (started) return
        started = true
        // Connections are handled one after another; an I/O error, including a short header, is
        // logged and the next client is accepted.
        serve(paths.audioSocket, "alveria-audio") { client ->
            try {
                play(DataInputStream(client.inputStream))
            } catch (e: IOException) {
                Log.w(TAG, "Audio stream ended: $e")
            }
        }
    }

    private fun play(input: DataInputStream) {
        // Little-endian header: bytes 0 to 3 hold the ASCII tag, 4 to 7 the sample rate, 8 to 11
        // the channel count.
        val header = ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN)
        input.readFully(header.array())
        if (String(header.array(), 0, 4, Charsets.US_ASCII) != "FAB1")
            throw IOException("Not an SDL audio stream")
        val rate = header.getInt(4)
        val channels = header.getInt(8)
        val mask = if (channels == 1) AudioFormat.CHANNEL_OUT_MONO else AudioFormat.CHANNEL_OUT_STEREO
        val min = AudioTrack.getMinBufferSize(rate, mask, AudioFormat.ENCODING_PCM_FLOAT)
        val track = AudioTrack.Builder()
            .setAudioAttributes(AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_GAME)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build())
            .setAudioFormat(AudioFormat.Builder()
                .setEncoding(AudioFormat.ENCODING_PCM_FLOAT)
                .setSampleRate(rate).setChannelMask(mask).build())
            .setTransferMode(AudioTrack.MODE_STREAM)
            .setPerformanceMode(AudioTrack.PERFORMANCE_MODE_LOW_LATENCY)
            .setBufferSizeInBytes(maxOf(min, channels * 8192))
            .build()
        track.bufferSizeInFrames = 2048
        Log.i(TAG, "Audio: $rate Hz, $channels channels, " +
            "buffer ${track.bufferSizeInFrames} of ${track.bufferCapacityInFrames} frames")
        // Floats take 4 bytes each: stereo gives 2048 bytes, 512 floats, 256 frames.
        val pcm = ByteArray(channels * 1024) // 256 frames
        val floats = FloatArray(pcm.size / 4)
        val floatBuffer = ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN).asFloatBuffer()
        track.play()
        try {
            while (true) {
                // readFully blocks until a whole chunk arrives; a trailing partial chunk ends in
                // EOFException and is dropped.
                input.readFully(pcm)
                floatBuffer.rewind()
                floatBuffer.get(floats)
                track.write(floats, 0, floats.size, AudioTrack.WRITE_BLOCKING)
            }
        } catch (e: EOFException) {
            // End of stream.
        } finally {
            track.stop()
            track.release()
        }
    }
}
