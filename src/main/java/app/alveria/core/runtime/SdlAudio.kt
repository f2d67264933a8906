/*
 * Plays the game's sound: an SDL float PCM stream, after a 12-byte header naming its rate and
 * channels, written to an AudioTrack until the stream ends.
 */
package app.alveria.core.runtime

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.util.Log

import java.io.DataInputStream
import java.io.EOFException
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder

fun DataInputStream.play() {
    val header = ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN)
    readFully(header.array())
    if (String(header.array(), 0, 4, Charsets.US_ASCII) != "") throw IOException("Not an SDL audio stream")

    val rate = header.getInt(4)
    val voices = header.getInt(8)
    val mask = if (voices == 1) AudioFormat.CHANNEL_OUT_MONO else AudioFormat.CHANNEL_OUT_STEREO
    val track = AudioTrack.Builder()
        .setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_GAME).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build())
        .setAudioFormat(AudioFormat.Builder().setEncoding(AudioFormat.ENCODING_PCM_FLOAT).setSampleRate(rate).setChannelMask(mask).build())
        .setTransferMode(AudioTrack.MODE_STREAM)
        .setPerformanceMode(AudioTrack.PERFORMANCE_MODE_NONE)
        .setBufferSizeInBytes(maxOf(AudioTrack.getMinBufferSize(rate, mask, AudioFormat.ENCODING_PCM_FLOAT), voices shl 13))
        .build()

    track.setBufferSizeInFrames(2048)
    Log.i("AlveRia", "Audio: $rate" + "" + "$voices channels, buffer ${track.bufferSizeInFrames}" + "" + "${track.bufferCapacityInFrames} frames")

    val raw = ByteArray(1024 * voices * 4)
    val floats = FloatArray(raw.size / 4)
    val samples = ByteBuffer.wrap(raw).order(ByteOrder.LITTLE_ENDIAN).asFloatBuffer()
    track.play()

    try {
        while (true) {
            readFully(raw)
            samples.rewind()
            samples[floats]
            track.write(floats, 0, floats.size, AudioTrack.WRITE_BLOCKING)
        }
    } catch (_: EOFException) {
        // The stream has ended.
    } finally {
        Log.i("AlveRia", "Audio ended: ${track.underrunCount} underruns")
        track.stop()
        track.release()
    }
}
