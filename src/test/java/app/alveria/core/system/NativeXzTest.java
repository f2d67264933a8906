package app.alveria.core.system;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Random;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.tukaani.xz.LZMA2Options;
import org.tukaani.xz.XZOutputStream;

// In Robolectric's class loader, like every other user of libalveria: a JVM lets one loader load it.
@RunWith(RobolectricTestRunner.class)
public class NativeXzTest {
    static byte[] xz(byte[] plain) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (XZOutputStream xz = new XZOutputStream(out, new LZMA2Options())) {
            xz.write(plain);
        }
        return out.toByteArray();
    }

    static byte[] readAll(InputStream in) throws IOException {
        try (InputStream stream = new NativeXzInputStream(in)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] chunk = new byte[7000];
            for (int read; (read = stream.read(chunk, 0, chunk.length)) >= 0; ) out.write(chunk, 0, read);
            assertEquals(-1, stream.read());
            return out.toByteArray();
        }
    }

    @Test
    public void decodesAcrossInputChunksAndStopsAtTheEnd() throws Exception {
        // Random bytes don't shrink, so the .xz is bigger than the stream's 1 MiB input chunk.
        byte[] plain = new byte[(3 << 20) / 2];
        new Random(7).nextBytes(plain);
        assertArrayEquals(plain, readAll(new ByteArrayInputStream(xz(plain))));
    }

    @Test
    public void damagedOrCutShortDataThrows() throws Exception {
        byte[] packed = xz("bin/arm64/game\n".repeat(500).getBytes());
        byte[] damaged = packed.clone();
        damaged[damaged.length / 2] ^= 0x55;
        IOException bad = assertThrows(IOException.class, () -> readAll(new ByteArrayInputStream(damaged)));
        assertTrue(bad.getMessage(), bad.getMessage().contains("damaged"));
        byte[] cut = Arrays.copyOf(packed, packed.length - 20);
        // A cut stream must fail, not end early with what it made so far.
        assertThrows(IOException.class, () -> readAll(new ByteArrayInputStream(cut)));
    }
}
