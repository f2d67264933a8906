package app.alveria.core.system;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import org.junit.Test;
import org.tukaani.xz.LZMA2Options;
import org.tukaani.xz.XZOutputStream;

public class NativeXzTest {
    static byte[] xz(byte[] plain) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (XZOutputStream xz = new XZOutputStream(out, new LZMA2Options())) {
            xz.write(plain);
        }
        return out.toByteArray();
    }

    @Test
    public void decodesInOneStepAndPacksTheCounts() throws Exception {
        byte[] plain = "bin/arm64/game\n".repeat(200).getBytes(StandardCharsets.UTF_8);
        byte[] packed = xz(plain);
        byte[] out = new byte[plain.length + 16];
        long handle = NativeXz.open();
        assertTrue(handle != 0);
        try {
            long result = NativeXz.decode(handle, packed, 0, packed.length, out, 0, out.length, true);
            int high = (int) (result >>> 32);
            assertEquals(packed.length, high & 0x3FFFFFFF);
            assertEquals(1, high >>> 30);
            assertEquals(plain.length, (int) result);
            byte[] made = new byte[plain.length];
            System.arraycopy(out, 0, made, 0, made.length);
            assertArrayEquals(plain, made);
        } finally {
            NativeXz.close(handle);
        }
    }

    @Test
    public void damagedDataIsNegative() throws Exception {
        byte[] packed = xz("hello".getBytes(StandardCharsets.UTF_8));
        packed[packed.length / 2] ^= 0x55;
        long handle = NativeXz.open();
        try {
            long result = NativeXz.decode(handle, packed, 0, packed.length, new byte[64], 0, 64, true);
            assertTrue(result < 0);
        } finally {
            NativeXz.close(handle);
        }
    }
}
