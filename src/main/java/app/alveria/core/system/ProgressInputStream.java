package app.alveria.core.system;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import kotlin.jvm.functions.Function1;

/**
 * Passes on a stream while counting the bytes read, and reports
 * how far through it is in percent.
 */
public final class ProgressInputStream extends FilterInputStream {
    /** Called with the new percentage each time it changes. */
    public final Function1 onPercent;
    public final long size;
    public long count;
    public int percent;

    public ProgressInputStream(InputStream input, long size, Function1 onPercent) {
        super(input);
        this.size = size;
        this.onPercent = onPercent;
        // Starting at -1 makes the first counted read always report, even at 0%.
        this.percent = -1;
    }

    public final void counted(int bytes) {
        this.count += bytes;
        long size = this.size;
        // A size of zero or less disables reporting, which also avoids dividing by zero.
        if (size > 0) {
            // Uses long maths. For example, 512 of 2048 bytes gives 25. The result can pass 100 if
            // more bytes arrive than size.
            int newPercent = (int) ((this.count * 100) / size);
            if (newPercent != this.percent) {
                this.percent = newPercent;
                this.onPercent.invoke(newPercent);
            }
        }
    }

    public final int read(byte[] bs, int off, int len) throws IOException {
        int read = super.read(bs, off, len);
        // End of stream (-1) and empty reads are not counted.
        if (read > 0) {
            counted(read);
        }
        return read;
    }

    public final int read() throws IOException {
        int read = super.read();
        if (read >= 0) {
            counted(1);
        }
        return read;
    }
}
