/*
 * Reads a frame counter from the header of a shared file: the header is memory-mapped once, then
 * sampled repeatedly without locks. In another use, the class backs a boolean SharedPreferences
 * property. The constructors put different things into the same untyped fields. For sample, file
 * and map hold a File and its mapped buffer. For getValue and setValue, they hold the preferences
 * and the key, and full holds the default value. Each kind supports only its own methods, since
 * each method casts the fields to its types.
 */
package app.alveria.core.game;

import android.content.SharedPreferences;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;

import kotlin.reflect.KProperty;

public final class FrameCounter {
    public final Object file;
    public Comparable map;
    public boolean full;

    public FrameCounter(SharedPreferences sharedPreferences, String key, boolean defaultValue) {
        this.file = sharedPreferences;
        this.map = key;
        this.full = defaultValue;
    }

    public FrameCounter(String name, boolean flag, String key) {
        this.file = name;
        this.full = flag;
        this.map = key;
    }

    public FrameCounter(File file) {
        file.getClass();
        this.file = file;
    }

    public final Sample sample() {
        // map stays null until a header is read successfully; a short, unreadable or unrecognized
        // file leaves it null, so the next call tries again.
        ByteBuffer buffer = (ByteBuffer) this.map;
        if (buffer == null) {
            File file = (File) this.file;
            try {
                long length = file.length();
                if (length < 24) {
                    return null;
                }
                ByteBuffer mapped;
                try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
                    // Only the first 24 or 32 bytes are mapped; the mapping stays valid after the
                    // file and channel close, so later calls see the values the writer keeps
                    // updating.
                    mapped = raf.getChannel().map(FileChannel.MapMode.READ_ONLY, 0L, length >= 32 ? 32L : 24L);
                }
                buffer = mapped.order(ByteOrder.LITTLE_ENDIAN);
                char[] magic = new char[4];
                for (int i = 0; i < 4; i++) {
                    magic[i] = (char) buffer.get(i);
                }
                String str = new String(magic);
                // Magic PFF3 counts as the extended layout only if 32 bytes were mapped, so a PFF3
                // file of 24 to 31 bytes is rejected rather than read as PFF2.
                this.full = str.equals("PFF3") && buffer.capacity() >= 32;
                if (!this.full && !str.equals("PFF2")) {
                    buffer = null;
                }
            } catch (Throwable th) {
                buffer = null;
            }
            if (buffer == null) {
                return null;
            }
            this.map = buffer;
        }
        // The writer keeps the sequence word odd while updating; retry until a stable read.
        for (int i2 = 0; i2 < 4; i2++) {
            // Layout: an unsigned 32-bit count at 4, a stamp at 8, the sequence at 16, active when
            // the int at 20 is 1, and an unsigned extra at 24 in the extended layout. Masking
            // makes 0xFFFFFFFF read as 4294967295 rather than -1.
            int seq = buffer.getInt(16);
            if ((1 & seq) == 0) {
                long count = buffer.getInt(4) & 0xffffffffL;
                long stamp = buffer.getLong(8);
                boolean active = buffer.getInt(20) == 1;
                long extra = this.full ? buffer.getInt(24) & 0xffffffffL : 0L;
                // A changed sequence means the writer ran during the reads, so the values are
                // discarded; after four failed tries the method returns null rather than waiting.
                if (buffer.getInt(16) == seq) {
                    return new Sample(count, stamp, active, extra);
                }
            }
        }
        return null;
    }

    public final Boolean getValue(KProperty kProperty) {
        kProperty.getClass();
        // A missing key returns the default held in full.
        return Boolean.valueOf(((SharedPreferences) this.file).getBoolean((String) this.map, this.full));
    }

    public final void setValue(KProperty kProperty, boolean z) {
        kProperty.getClass();
        SharedPreferences.Editor edit = ((SharedPreferences) this.file).edit();
        edit.putBoolean((String) this.map, z);
        // apply writes asynchronously, so readers of these preferences see the change at once, but
        // it may reach disk later.
        edit.apply();
    }

    /**
     * One counter reading. longestFrameUs is 0 when the file doesn't record it.
     */
    public static final class Sample {
        public final long frames;
        public final long longestFrameUs;
        public final boolean phoneBoosts;
        public final long swappedNs;

        public Sample(long frames, long swappedNs, boolean phoneBoosts, long longestFrameUs) {
            this.frames = frames;
            this.swappedNs = swappedNs;
            this.phoneBoosts = phoneBoosts;
            this.longestFrameUs = longestFrameUs;
        }
    }
}
