/*
 * Builds the overlay's paints once per context and adjusts their sizes and colors on demand from
 * the shared unit, which the owner sets first. Styles call tint, shadow and sizeText to configure
 * the paints for a row, then the width helpers to lay out the island. Those helpers measure with
 * the paints' current text sizes, so sizing must come first.
 */
package app.alveria.ui.screens.game;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import androidx.annotation.NonNull;

import app.alveria.core.stats.Stat;
import app.alveria.core.stats.StatsSampler;
import app.alveria.ui.kit.Factorio;

import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

/**
 * Everything the overlay needs to paint: the scaled {@link #unit} (which sizes every
 * gap, stroke and offset), the overlay's {@link android.graphics.Paint}s, the scratch
 * {@link android.graphics.Path}/{@link android.graphics.RectF}, and the width measurements
 * the styles lay out with.
 */
public final class OverlayPaints {

	/** For each stat, the widest texts its number can show. */
	public static final Map<Stat, List<String>> WIDEST;
	/** The widest texts of RAM's detail line. */
	public static final List<String> DETAILS = Arrays.asList("0.0G free", "000M free");

	static {
		// A LinkedHashMap keeps the stats in insertion order when iterated; a stat missing here
		// makes numberWidth throw.
		Map<Stat, List<String>> widest = new LinkedHashMap<>();
		widest.put(Stat.FPS, Collections.singletonList("000"));
		widest.put(Stat.FRAME, Collections.singletonList("000"));
		widest.put(Stat.CPU, Collections.singletonList("100%"));
		widest.put(Stat.CORES, Collections.singletonList("100%"));
		widest.put(Stat.CLOCK, Collections.singletonList("0.0"));
		widest.put(Stat.RAM, Arrays.asList("0.0G", "000M"));
		widest.put(Stat.GPU, Collections.singletonList("100%"));
		widest.put(Stat.TEMP, Collections.singletonList("00"));
		WIDEST = widest;
	}

	/**
	 * Fonts come from Factorio at weights 700 and 600; only the number paint gets no color here,
	 * since tint assigns it along with the line and bar colors.
	 */
	public OverlayPaints(Context ctx) {
		Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
		p.setTypeface(Factorio.font(ctx, 700));
		number = p;
		p = new Paint(Paint.ANTI_ALIAS_FLAG);
		p.setColor(0xFFC9C0B4);
		p.setTypeface(Factorio.font(ctx, 600));
		label = p;
		p = new Paint(Paint.ANTI_ALIAS_FLAG);
		p.setColor(0xFFA39B91);
		p.setTypeface(Factorio.font(ctx, 600));
		p.setTextAlign(Paint.Align.LEFT);
		detail = p;
		p = new Paint(Paint.ANTI_ALIAS_FLAG);
		p.setStyle(Paint.Style.STROKE);
		p.setStrokeJoin(Paint.Join.ROUND);
		line = p;
		bar = new Paint(Paint.ANTI_ALIAS_FLAG);
		p = new Paint(Paint.ANTI_ALIAS_FLAG);
		p.setColor(0xFFC9C0B4);
		p.setTypeface(Factorio.font(ctx, 600));
		p.setTextAlign(Paint.Align.CENTER);
		speed = p;
		p = new Paint();
		p.setColor(0x40FFFFFF);
		guide = p;
		p = new Paint(Paint.ANTI_ALIAS_FLAG);
		p.setColor(0xB0000000);
		panel = p;
		path = new Path();
		box = new RectF();
	}

	/**
	 * The scaled pixel every size, gap and stroke is multiplied by.
	 */
	public float unit = 1f;

	public final Paint number;
	public final Paint label;
	public final Paint detail;
	public final Paint line;
	public final Paint bar;
	public final Paint speed;
	public final Paint guide;
	public final Paint panel;

	/**
	 * Scratch objects reused while drawing.
	 */
	public final Path path;
	public final RectF box;

	/**
	 * Colors the number, line and bars, with warning colors while {@code worry} is set.
	 */
	public final void tint(boolean worry) {
		number.setColor(worry ? 0xFFF7CC8F : 0xFFFFFFFF);
		line.setColor(worry ? 0xFFE39C40 : 0xFF95DF99);
		// The bar always reuses the line color just set, so both change together.
		bar.setColor(line.getColor());
	}

	/**
	 * Adds or clears a drop shadow on the number, label and detail text.
	 */
	public final void shadow(boolean enable) {
		for (Paint p : Arrays.asList(number, label, detail)) {
			if (enable) {
				// Blur radius and offset scale with unit, so call this after unit changes; unit 2
				// gives a 5px blur and a 2px offset.
				p.setShadowLayer(2.5f * unit, 0f, unit, 0xE0000000);
			} else {
				p.clearShadowLayer();
			}
		}
	}

	/**
	 * Sizes the number, label and detail text; the number is right-aligned, the label takes {@code align}.
	 */
	public final void sizeText(float numberPx, float detailPx, @NonNull Paint.Align align) {
		// Only the label has a fixed base size of 10; the number and detail sizes come from the
		// caller, all multiplied by unit.
		number.setTextSize(numberPx * unit);
		label.setTextSize(10f * unit);
		detail.setTextSize(detailPx * unit);
		number.setTextAlign(Paint.Align.RIGHT);
		label.setTextAlign(align);
	}

	/**
	 * Width of the widest number the stat can show.
	 */
	public final float numberWidth(Stat stat) {
		// Throws NoSuchElementException for a stat absent from WIDEST or with an empty list,
		// instead of returning zero.
		List<String> widest = WIDEST.get(stat);
		if (widest == null) {
			throw new NoSuchElementException();
		}
		Iterator<String> it = widest.iterator();
		if (!it.hasNext()) {
			throw new NoSuchElementException();
		}
		// Measures each candidate at the number paint's current size and keeps the largest, so
		// both RAM forms are tried.
		float w = number.measureText(it.next());
		while (it.hasNext()) {
			w = Math.max(w, number.measureText(it.next()));
		}
		return w;
	}

	/**
	 * Width of the stat's widest number, or of {@code text} when that is wider.
	 */
	public final float numberWidth(Stat stat, @NonNull String text) {
		return Math.max(numberWidth(stat), number.measureText(text));
	}

	/**
	 * Width of the bar strip: one bar of {@code island} per value, a unit between bars, and extra room at each change of group.
	 */
	public final float barsWidth(@NonNull StatsSampler.Row row, float island) {
		float[] bars = row.bars;
		int n;
		if (bars != null) {
			n = bars.length;
		} else if (row.groups != null) {
			n = row.groups.length;
		} else {
			return 0f;
		}
		// Example: 4 bars, island 3 and unit 2 give 4*3 + 3*2 = 18.
		float track = n * island + (n - 1) * unit;
		int cuts = 0;
		if (row.groups != null) {
			for (int i = 1; i < row.groups.length; i++) {
				// Counts boundaries where adjacent group ids differ; groups {0,0,1,1} give one
				// cut, so the example above widens to 18 + 3*2 = 24.
				if (row.groups[i] != row.groups[i - 1] && ++cuts < 0) {
					throw new ArithmeticException("Count overflow has happened.");
				}
			}
		}
		/* Each change of group adds three units. */
		return cuts * 3f * unit + track;
	}

	/**
	 * Width of RAM's detail line; every other stat returns 0.
	 */
	public final float detailWidth(@NonNull StatsSampler.Row row) {
		if (row.stat != Stat.RAM) {
			return 0f;
		}
		// Seeding with the first entry and then scanning all entries yields the wider text at the
		// detail paint's current size.
		float w = detail.measureText(DETAILS.get(0));
		for (String s : DETAILS) {
			w = Math.max(w, detail.measureText(s));
		}
		return w;
	}

	/**
	 * Width of the clock row: one "0.0/0.0" cell plus six units per CPU group.
	 */
	public final float speedsWidth(@NonNull StatsSampler.Row row) {
		int[] g = row.groups;
		if (row.stat != Stat.CLOCK) {
			return 0f;
		}
		// The cell count is the highest group id plus one, not the number of distinct groups:
		// groups {0,0,1} give two cells, each the measured text plus six units.
		if (g != null && g.length > 0) {
			int max = g[0];
			for (int v : g) {
				max = Math.max(max, v);
			}
			return (max + 1) * (speed.measureText("0.0/0.0") + 6f * unit);
		}
		return 0f;
	}
}
