package app.alveria.ui.screens.game;

import static org.junit.Assert.*;

import app.alveria.core.stats.Stat;
import app.alveria.core.stats.StatsSampler;
import org.junit.Test;

public class OverlayRowsTest {
    static StatsSampler.Row row(Stat stat, Float value) {
        return new StatsSampler.Row(stat, value, new float[0], 1f, false, null, null, null, null);
    }

    /** Each stat's number as the overlay writes it: whole frames and milliseconds, percentages, memory in M or G, nothing when missing. */
    @Test
    public void rowTexts() {
        assertEquals("60", OverlayDrawingKt.text(row(Stat.FPS, 59.6f)));
        assertEquals("17", OverlayDrawingKt.text(row(Stat.FRAME, 16.7f)));
        assertEquals("42%", OverlayDrawingKt.text(row(Stat.CPU, 42.4f)));
        assertEquals("99%", OverlayDrawingKt.text(row(Stat.GPU, 98.6f)));
        assertEquals("1.5G", OverlayDrawingKt.text(row(Stat.RAM, 1536f)));
        assertEquals("1000M", OverlayDrawingKt.text(row(Stat.RAM, 999.6f)));
        assertEquals("31", OverlayDrawingKt.text(row(Stat.TEMP, 31.4f)));
        assertEquals("", OverlayDrawingKt.text(row(Stat.CPU, null)));
    }
}
