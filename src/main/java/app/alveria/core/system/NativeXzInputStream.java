/*
 * Feeds a wrapped compressed stream through a native xz decoder handle, refilling a 1 MiB input
 * buffer as the decoder consumes it. The fields pos and filled bound the unread part of that
 * buffer. inputEnded tells the decoder no more input follows, and ended makes later reads return
 * -1 at once.
 */
package app.alveria.core.system;

import java.io.IOException;
import java.io.InputStream;

/** .xz data decoded through the native decoder. */
public final class NativeXzInputStream extends InputStream {

    public final InputStream input;

    public final byte[] single;

    public final byte[] buffer;

    public long handle;

    public boolean inputEnded;

    public boolean ended;

    public int pos;

    public int filled;

    public NativeXzInputStream(InputStream input) throws IOException {
        this.input = input;
        long open = NativeXz.open();
        if (open == 0) {
            throw new IOException("Couldn't start the xz decoder");
        }
        this.handle = open;
        this.buffer = new byte[1048576];
        this.single = new byte[1];
    }

    public final void close() throws IOException {
        long handle = this.handle;
        // Zeroing the handle after freeing it makes a second close skip the native free.
        if (handle != 0) {
            NativeXz.close(handle);
            this.handle = 0;
        }
        this.input.close();
    }

    public final int read() throws IOException {
        byte[] single = this.single;
        if (read(single, 0, 1) == 1) {
            return single[0] & 255;
        }
        return -1;
    }

    public final int read(byte[] out, int off, int len) throws IOException {
        if (len == 0) {
            return 0;
        }
        // Loops until the decoder writes at least one byte, because a pass may only consume input
        // or refill the buffer.
        while (!this.ended) {
            int pos = this.pos;
            int filled = this.filled;
            // Refills only once all buffered input is used; at end of input filled becomes 0, so
            // the decoder gets an empty chunk with finished set.
            if (pos == filled && !this.inputEnded) {
                int read = this.input.read(this.buffer);
                if (read < 0) {
                    this.inputEnded = true;
                }
                this.pos = 0;
                filled = Math.max(read, 0);
                this.filled = filled;
            }
            long handle = this.handle;
            byte[] buffer = this.buffer;
            int start = this.pos;
            long decode = NativeXz.decode(handle, buffer, start, filled - start, out, off, len, this.inputEnded);
            if (decode < 0) {
                throw new IOException("The .xz data is damaged (liblzma error " + (-decode) + ")");
            }
            int oldPos = this.pos;
            // High word: bytes used in the low 30 bits, end of stream in bit 30.
            int high = (int) (decode >>> 32);
            // For example, high = 0x40000010 means 16 bytes used plus the end bit, so pos advances
            // by 16 and ended is set.
            this.pos = (high & 1073741823) + oldPos;
            if ((high >>> 30 == 1)) {
                this.ended = true;
            }
            // Low word: bytes written to the output.
            int produced = (int) decode;
            if (produced > 0) {
                return produced;
            }
            // No input left, nothing produced and no end marker means the data stopped early.
            if (this.inputEnded && this.pos == this.filled && !this.ended) {
                throw new IOException("The .xz file is cut short");
            }
        }
        return -1;
    }
}
