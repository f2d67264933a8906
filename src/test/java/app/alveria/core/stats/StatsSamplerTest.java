/*
 * Tests StatsSampler with a frame file written in the game's header layout, a fixed pid and a
 * temperature supplier that counts its calls. The test ticks once, ticks again after 20 frames,
 * then does 44 quick ticks and one tick two seconds later. It checks values, warnings, the
 * 40-entry history and how often the temperature is read.
 */
package app.alveria.core.stats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.alveria.core.game.FrameCounter;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StatsSamplerTest {
    /**
     * One second in nanoseconds, the unit that tick times and swap times use.
     */
    static final long S = 1_000_000_000L;

    /** The frame file's header as the game writes it: frames, last swap, longest frame. */
    static void frames(File file, int count, long swappedNs, int longestUs) throws Exception {
        // The puts fill 28 of the 32 bytes, so the last 4 stay zero.
        ByteBuffer header = ByteBuffer.allocate(32).order(ByteOrder.LITTLE_ENDIAN);
        header.put("PFF3".getBytes()).putInt(count).putLong(swappedNs).putInt(0).putInt(1).putInt(longestUs);
        // Mode "rw" overwrites the header in place, so each call replaces the previous one.
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            out.write(header.array());
        }
    }

    static StatsSampler.Row row(StatsSampler sampler, Stat stat) {
        for (StatsSampler.Row row : sampler.rows()) if (row.stat == stat) return row;
        throw new AssertionError(stat);
    }

    @Test
    public void rowsWarnCacheTheTemperatureAndKeepFortyReadings() throws Exception {
        File file = new File(Files.createTempDirectory("stats").toFile(), "frames");
        // The last swap at 10 s matches the first tick's time, so it counts as fresh. 60_000 µs is
        // the 60 ms frame checked below.
        frames(file, 0, 10 * S, 60_000);
        AtomicInteger asked = new AtomicInteger();
        int pid = (int) ProcessHandle.current().pid();
        // The first temperature call returns 46 and every later call returns 30, so the counter
        // shows how many calls were made.
        StatsSampler sampler = new StatsSampler(new FrameCounter(file), () -> pid,
                () -> asked.incrementAndGet() == 1 ? 46f : 30f, null);
        sampler.setStats(List.of(Stat.FPS, Stat.FRAME, Stat.CPU, Stat.RAM, Stat.TEMP));

        sampler.tick(10 * S);
        // No rate yet reads 0 and doesn't warn; a 60 ms frame and 46 degrees do.
        assertEquals(0f, row(sampler, Stat.FPS).value, 0f);
        assertFalse(row(sampler, Stat.FPS).worrying);
        assertEquals(60f, row(sampler, Stat.FRAME).value, 0.01f);
        assertTrue(row(sampler, Stat.FRAME).worrying);
        assertTrue(row(sampler, Stat.TEMP).worrying);
        assertNull(row(sampler, Stat.CPU).value);
        StatsSampler.Row ram = row(sampler, Stat.RAM);
        // RAM's top is the phone's total memory.
        assertTrue(ram.value > 0 && ram.top == sampler.phoneTotalMb && ram.detail.endsWith(" free"));

        // 20 frames, with the swap one second after the first tick, gives 20 fps at the next tick.
        frames(file, 20, 11 * S, 10_000);
        sampler.tick(11 * S);
        // 20 frames in a second is a slow rate.
        assertEquals(20f, row(sampler, Stat.FPS).value, 0.01f);
        assertTrue(row(sampler, Stat.FPS).worrying);
        // These ticks are 1 ns apart, which makes 46 ticks so far.
        for (int i = 1; i <= 44; i++) sampler.tick(11 * S + i);
        // No new frames read 0; a last swap over 1.5 s old gives no frame time.
        sampler.tick(13 * S);
        assertEquals(0f, row(sampler, Stat.FPS).value, 0f);
        assertNull(row(sampler, Stat.FRAME).value);
        // Forty-seven ticks are taken, and only the newest 40 readings remain.
        assertEquals(40, row(sampler, Stat.FRAME).history.length);
        float cpu = row(sampler, Stat.CPU).value;
        assertTrue(cpu >= 0f && cpu <= 100f);
        // The temperature is asked every sixteenth tick and repeated between.
        assertEquals(3, asked.get());
        assertEquals(30f, row(sampler, Stat.TEMP).value, 0f);
        assertFalse(row(sampler, Stat.TEMP).worrying);
    }
}
