/*
 * Wraps an xz stream so that a background thread decompresses into 64 KiB chunks and queues them
 * while the caller reads from the current chunk. A chunk shorter than its buffer marks the end of
 * the data, and a chunk carrying an error rethrows it on the consumer side. close stops the thread
 * before closing the source.
 */
package app.alveria.core.system

import java.io.IOException
import java.io.InputStream
import java.util.concurrent.ArrayBlockingQueue
import kotlin.concurrent.thread

/**
 * Overlaps decompression with the consumer: a reader thread fills upcoming
 * chunks while the caller reads the current one.
 */
internal class PrefetchInputStream(private val source: NativeXzInputStream) : InputStream() {
    private class Chunk(val bytes: ByteArray = ByteArray(64 * 1024)) {
        var length = -1
        var error: Throwable? = null
    }

    private val single = ByteArray(1)
    /**
     * A capacity of 8 lets the reader run at most about 512 KiB ahead before put blocks.
     */
    private val chunks = ArrayBlockingQueue<Chunk>(8)
    private val reader: Thread
    private var current: Chunk? = null
    private var pos = 0

    @Volatile
    private var closed = false

    init {
        // A read error can only surface in the reader thread; it travels to the
        // consumer through a Chunk, which is the one thing both sides already hold.
        reader = thread(name = "xz-prefetch") {
            try {
                while (!closed) {
                    val chunk = Chunk()
                    var filled = 0
                    // Reads repeat until the buffer is full or the source ends, so only the last
                    // chunk can be short. Data that fills whole chunks exactly is followed by an
                    // empty chunk.
                    while (filled < chunk.bytes.size) {
                        val n = source.read(chunk.bytes, filled, chunk.bytes.size - filled)
                        if (n < 0) break
                        filled += n
                    }
                    chunk.length = filled
                    chunks.put(chunk)
                    // A short chunk marks the end of the stream.
                    if (filled < chunk.bytes.size) break
                }
            } catch (e: Throwable) {
                // Failures after close or from interruption are dropped, so close is never
                // reported as an error.
                if (!closed && e !is InterruptedException) {
                    try {
                        chunks.put(Chunk().apply { error = e })
                    } catch (ignored: InterruptedException) {
                    }
                }
            }
        }
    }

    override fun read(): Int = if (read(single, 0, 1) == 1) single[0].toInt() and 0xFF else -1

    override fun read(b: ByteArray, off: Int, len: Int): Int {
        if (len == 0) return 0
        while (true) {
            val chunk = current
            if (chunk != null) {
                if (pos != chunk.length) {
                    val n = minOf(len, chunk.length - pos)
                    System.arraycopy(chunk.bytes, pos, b, off, n)
                    pos += n
                    return n
                }
                // Once a short chunk is drained, every later read returns -1 without touching the
                // queue.
                if (chunk.length < chunk.bytes.size) return -1
            }
            val take = chunks.take()
            take.error?.let { throw IOException(it.message, it) }
            current = take
            pos = 0
        }
    }

    override fun close() {
        // The queue is cleared so that a put blocked on a full queue can finish. The join waits
        // for the thread to end, so the source is closed only once nothing is still reading it.
        closed = true
        chunks.clear()
        reader.interrupt()
        reader.join()
        source.close()
    }
}
