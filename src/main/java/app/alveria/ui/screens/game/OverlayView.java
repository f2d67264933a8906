/*
 * Draws the sampled stat rows as a floating island and keeps them fresh while shown. When the view
 * becomes visible, a background HandlerThread runs the tick loop. The loop reads rows from the
 * shared sampler under its lock and hands them to the UI thread, where resize asks the active
 * OverlayStyle for the island size and re-lays out the view. Settings arrive through show,
 * setStyle and setStats, and sizeTo scales every paint through the paints' unit.
 */
package app.alveria.ui.screens.game;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.DisplayCutout;
import android.view.RoundedCorner;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.alveria.core.stats.Stat;
import app.alveria.core.stats.StatsSampler;
import app.alveria.core.stats.StatsSource;
import app.alveria.core.system.Settings;
import app.alveria.ui.controller.Spot;
import app.alveria.ui.controller.Sprite;
import app.alveria.ui.controller.SpriteSet;
import app.alveria.ui.kit.Factorio;

import java.util.Collections;
import java.util.List;

import kotlin.NoWhenBranchMatchedException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The stats overlay: draws the sampled rows in the chosen style, inside an island placed
 * at a corner or at a stored spot, and samples on a background thread while visible.
 */
public final class OverlayView extends View {

	public OverlayView(Context ctx, @NonNull StatsSource sampler) {
		super(ctx);
		this.sampler = sampler;
		density = getResources().getDisplayMetrics().density;
		paints = new OverlayPaints(ctx);
		/* Samples on the background thread, hands the rows to the UI thread and re-posts itself while sampling runs. */
		tick = new Runnable() {
			@Override
			public void run() {
				List<StatsSampler.Row> batch;
				synchronized (OverlayView.this.sampler) {
					// On the clock FrameRate compares the game's swap times with.
					OverlayView.this.sampler.tick(System.nanoTime());
					batch = OverlayView.this.sampler.rows();
				}
				// Assigning rows through post keeps the swap on the UI thread, alongside onDraw
				// and resize.
				post(() -> {
					rows = batch;
					resize();
				});
				// Reading the volatile field once means a hide that has already cleared it stops
				// the loop instead of re-posting; 16ms gives roughly sixty samples a second.
				Handler h = sampling;
				if (h != null && h.getLooper() == Looper.myLooper()) {
					h.postDelayed(this, 16);
				}
			}
		};
		setClickable(false);
		setFocusable(false);
		rows = sampler.rows();
		// scale starts at 0, so this first call is never skipped by sizeTo's equality check and
		// sets the paint unit to the density.
		sizeTo(1f);
	}

	@NonNull
	public final StatsSource sampler;
	/** Display density; {@link #sizeTo} multiplies it into the paints' unit. */
	public final float density;
	@NonNull
	public final List<Stat> getStats() {
		return sampler.getStats();
	}
	@NonNull
	public final OverlayPaints paints;

	/**
	 * The active skin, set by {@link #setStyle}.
	 */
	@NonNull
	public OverlayStyle look = OverlayStyle.PANEL;

	/**
	 * The rows rendered; swapped by {@link #setStats}.
	 */
	@NonNull
	public List<StatsSampler.Row> rows = Collections.emptyList();

	/**
	 * Sprites for the single-row panel; {@code keys} picks their "-k" variants.
	 */
	public boolean keys;
	public SpriteSet sprites;

	/** Bitmap paint and scratch rects for the sprite panel. */
	public final Paint bitmap = new Paint(Paint.FILTER_BITMAP_FLAG);
	public final RectF box = new RectF();
	public final RectF graph = new RectF();

	/** The sampling loop; posted on a background handler while visible. */
	public final Runnable tick;

	/**
	 * {@code aside} hides the island; {@code anchored} lets {@link #place} move it.
	 */
	public boolean aside, anchored = true;

	/** Minimum inset from the screen edge, used by {@link #corner}. */
	public int border;
	public final boolean getAside() {
		return aside;
	}
	public final boolean getAnchored() {
		return anchored;
	}
	/**
	 * The scale last applied by {@link #sizeTo}.
	 */
	public float scale;
	/**
	 * Padding around the island, in pixels.
	 */
	public int padLeft, padTop, padRight, padBottom;
	/**
	 * The island's size, as measured by the active style.
	 */
	public int boxWidth, boxHeight;
	/**
	 * The sampling loop runs only while shown, so a hidden overlay idles.
	 */
	@Nullable
	public volatile Handler sampling;

	/** The island's bounds in the parent's coordinates, or empty while hidden, not laid out or aside. */
	public final void bounds(@NonNull RectF out) {
		// A view not yet laid out has width 0, and an aside island reports empty even though the
		// view itself is still shown.
		if (isShown() && getWidth() > 0 && !aside) {
			out.set(getLeft() + padLeft, getTop() + padTop, 0f, 0f);
			out.right = out.left + boxWidth;
			out.bottom = out.top + boxHeight;
		} else {
			out.setEmpty();
		}
	}

	public final int getBorder() {
		return border;
	}

	public final boolean getKeys() {
		return keys;
	}

	public final SpriteSet getSprites() {
		return sprites;
	}

	@NonNull
	public final Settings.Overlay getStyle() {
		return style;
	}
	@NonNull
	public Settings.Overlay style = Settings.Overlay.PANEL;

	public final void setAnchored(boolean anchored) {
		this.anchored = anchored;
	}

	public final void setAside(boolean aside) {
		this.aside = aside;
		invalidate();
	}

	public final void setBorder(int border) {
		this.border = border;
	}

	public final void setKeys(boolean keys) {
		this.keys = keys;
		invalidate();
	}

	public final void setSprites(SpriteSet sprites) {
		this.sprites = sprites;
		invalidate();
	}

	/**
	 * Default inset from the screen edge on one axis: the largest of 30% of the rounded-corner radius (API 31+), the cutout's safe inset and {@link #border}, plus 6dp.
	 */
	public final int corner(boolean horizontal) {
		WindowInsets w = getRootWindowInsets();
		// Rounded corners are only queried from API 31, and the top-left radius stands for every
		// corner.
		int arc = Build.VERSION.SDK_INT < Build.VERSION_CODES.S ? 0
			: (w != null && w.getRoundedCorner(RoundedCorner.POSITION_TOP_LEFT) != null)
				? w.getRoundedCorner(RoundedCorner.POSITION_TOP_LEFT).getRadius()
				: 0;
		int safe = (int) Math.ceil(arc * 0.3d);
		if (w != null) {
			DisplayCutout cut = w.getDisplayCutout();
			if (cut != null) {
				safe = Math.max(safe, horizontal ? cut.getSafeInsetLeft() : cut.getSafeInsetTop());
			}
		}
		// Example: a 40px radius gives ceil(12.0) = 12; with no cutout, border 8 and density 2.75
		// the result is 12 + round(16.5) = 29 pixels.
		return Math.max(safe, border) + Math.round(density * 6f);
	}

	@Override
	public final void onMeasure(int wSpec, int hSpec) {
		// The parent's specs are ignored; the size is always the island plus its padding, which
		// resize recomputes.
		setMeasuredDimension(boxWidth + padLeft + padRight, boxHeight + padTop + padBottom);
	}

	@Override
	public final void onDetachedFromWindow() {
		// Same teardown as hiding: clearing the field first makes a running tick skip its re-post,
		// and quitSafely lets the thread end after messages already due.
		Handler h = sampling;
		if (h != null) {
			sampling = null;
			h.removeCallbacks(tick);
			h.getLooper().quitSafely();
		}
		super.onDetachedFromWindow();
	}

	@Override
	public final void onVisibilityAggregated(boolean shown) {
		super.onVisibilityAggregated(shown);
		Handler h = sampling;
		if (shown) {
			// A thread starts only when none is running, so repeated visible callbacks never stack
			// loops; each show gets a new thread because a quit looper is not reused.
			if (h == null) {
				HandlerThread t = new HandlerThread("alveria-overlay");
				t.start();
				Handler next = new Handler(t.getLooper());
				next.post(tick);
				sampling = next;
			}
		} else if (h != null) {
			sampling = null;
			h.removeCallbacks(tick);
			h.getLooper().quitSafely();
		}
	}

	/**
	 * Where to place the island, as fractions of the parent's size; null means the default corner.
	 */
	@Nullable
	public Spot spot;

	/**
	 * Applies {@link #spot}, or the default corner, as margins clamped inside the parent. A no-op unless anchored in a FrameLayout.
	 */
	public final void place() {
		if (!anchored) {
			return;
		}
		ViewGroup.LayoutParams raw = getLayoutParams();
		// Only FrameLayout margins position the view, so other layout params or a non-View parent
		// make this a no-op.
		FrameLayout.LayoutParams lp = (raw instanceof FrameLayout.LayoutParams f) ? f : null;
		View parent = (lp != null && getParent() instanceof View p) ? p : null;
		if (parent == null) {
			return;
		}
		Spot s = spot;
		float fx, fy;
		int w = boxWidth + padLeft + padRight, h = boxHeight + padTop + padBottom;
		if (s == null) {
			// Without a spot, the corner insets serve directly as the island's pixel position from
			// the parent's top-left.
			fx = corner(true);
			fy = corner(false);
		} else {
			fx = s.x * parent.getWidth();
			fy = s.y * parent.getHeight();
		}
		// Subtracting padLeft puts the island itself at the target, and the clamp keeps the whole
		// view inside. Example: parent 1000 wide, view 200, fx 950 and padLeft 3 give min(947,
		// 800) = 800.
		int x = Math.min(Math.max(Math.round(fx - padLeft), 0), Math.max(0, parent.getWidth() - w));
		int y = Math.min(Math.max(Math.round(fy - padTop), 0), Math.max(0, parent.getHeight() - h));
		if (lp.leftMargin != x || lp.topMargin != y) {
			lp.leftMargin = x;
			lp.topMargin = y;
			setLayoutParams(lp);
		}
	}

	/**
	 * Scales the overlay to {@code factor} times the display density and re-measures it.
	 */
	public final void sizeTo(float factor) {
		if (factor == scale) {
			return;
		}
		scale = factor;
		// Example: density 2 and factor 1.5 give unit 3, a 4.5px line stroke, a 3px guide stroke
		// and 24px speed text.
		float u = density * factor;
		paints.unit = u;
		paints.line.setStrokeWidth(1.5f * u);
		paints.guide.setStrokeWidth(u);
		paints.speed.setTextSize(8f * u);
		resize();
	}

	/** Applies the settings' overlay style and stats, showing the overlay unless its style is off. */
	public final void show(@NonNull Settings settings, int border) {
		this.border = border;
		// Style, stats and placement are applied only when the view ends up VISIBLE after
		// setShown; place is posted so it runs later on the UI thread.
		Factorio.setShown(this, settings.getOverlayStyle() != Settings.Overlay.OFF);
		if (getVisibility() == VISIBLE) {
			setStyle(settings.getOverlayStyle());
			setStats(settings.getOverlayStats());
			post(this::place);
		}
	}

	/** Picks the skin drawn for the given overlay setting. */
	public final void setStyle(@NonNull Settings.Overlay s) {
		style = s;
		// Ordinals 0 and 1 both draw the panel skin; any ordinal past 4 throws
		// NoWhenBranchMatchedException.
		look = switch (s.ordinal()) {
			case 0, 1 -> OverlayStyle.PANEL;
			case 2 -> OverlayStyle.STRIP;
			case 3 -> OverlayStyle.MINIMAL;
			case 4 -> OverlayStyle.GRAPHS;
			default -> throw new NoWhenBranchMatchedException();
		};
		resize();
	}

	public final void setStats(@NonNull List<Stat> stats) {
		// Setting stats and reading rows under the sampler's lock keeps the background tick from
		// reading between the two calls.
		synchronized (sampler) {
			sampler.setStats(stats);
			rows = sampler.rows();
		}
		resize();
	}

	/** Re-measures the island and its padding, re-laying out and re-placing it when its size changed. */
	public final void resize() {
		float u = paints.unit;
		final int w = Math.max(look.width(rows, paints), 1);
		final int h = Math.max(look.height(rows, paints), 1);
		// Padding leaves more room right and below: unit 2 gives 2 left and top, 10 right and 14
		// bottom.
		padLeft = padTop = Math.round(1f * u);
		padRight = Math.round(5f * u);
		padBottom = Math.round(7f * u);
		// Layout and placement are requested only when the island's size changed, but the view is
		// always redrawn for new values.
		if (w != boxWidth || h != boxHeight) {
			boxWidth = w;
			boxHeight = h;
			requestLayout();
			post(this::place);
		}
		invalidate();
	}

	@Override
	public final void onDraw(@NonNull Canvas canvas) {
		if (aside) {
			return;
		}
		if (rows.isEmpty()) {
			return;
		}
		// Translating by the padding lets styles draw from the island's origin; restoring in
		// finally keeps the canvas state intact if a draw throws.
		int save = canvas.save();
		canvas.translate(padLeft, padTop);
		try {
			final String suffix = keys ? "-k" : "";
			/* A single row in the panel style uses the sprite panel when one is available. */
			Sprite panel = (look == OverlayStyle.PANEL && rows.size() == 1 && sprites != null) ? sprites.getOrLoad("fps-panel" + suffix) : null;
			// A null panel sprite, or any style other than a single-row panel, falls back to the
			// style's own drawing.
			if (panel != null) {
				drawRendered(canvas, rows.get(0), panel, (sprites != null) ? sprites.getOrLoad("fps-glass" + suffix) : null);
			} else {
				look.draw(canvas, rows, boxWidth, boxHeight, paints);
			}
		} finally {
			canvas.restoreToCount(save);
		}
	}

	/** Draws one row on a sprite panel, laid out by the sprite's "text", "display" and "graph" metrics, with an optional glass sprite on top. */
	public final void drawRendered(Canvas canvas, StatsSampler.Row row, @NonNull final Sprite sprite, @Nullable final Sprite glass) {
		try {
			/* The sprite's control height fills the island, centered on its control point. */
			final float scale = (float) boxHeight / sprite.controlH;
			final float x0 = boxWidth / 2f - sprite.cx * scale;
			final float y0 = boxHeight / 2f - sprite.cy * scale;
			box.set(x0, y0, x0 + sprite.frameW * scale, y0 + sprite.frameH * scale);
			canvas.drawBitmap(sprite.bitmap, null, box, bitmap);
			final float s = scale * sprite.ratio;
			final JSONObject text = sprite.extra.getJSONObject("text");
			final JSONObject display = sprite.extra.getJSONObject("display");
			final JSONObject graphs = sprite.extra.getJSONObject("graph");
			Paint numPaint = paints.number, simPaint = paints.detail;
			numPaint.setTextSize((float) text.getDouble("numberSize") * s);
			paints.label.setTextSize((float) text.getDouble("unitSize") * s);
			numPaint.setTextAlign(Paint.Align.RIGHT);
			paints.label.setTextAlign(Paint.Align.RIGHT);
			// Runs before any drawing so the number, graph line and bars take the row's warning
			// colors.
			paints.tint(row.worrying);
			/* The gap between the number column and the graph equals the graph's offset below the display area. */
			final float gap = (float) (graphs.getDouble("y") - display.getDouble("y")) * s;
			final float ox = (float) display.getDouble("x") * s + box.left;
			final float right = (float) display.getDouble("w") * s + ox;
			// The number and label share one right edge, wide enough for the widest possible
			// number or the label, so the text column never shifts as values change.
			final float rightEdge = Math.max(paints.numberWidth(row.stat), paints.label.measureText(row.stat.getLabel())) + (ox + gap);
			canvas.drawText(Factorio.text(row), rightEdge, y0 + (float) text.getDouble("numberBaseline") * s, numPaint);
			canvas.drawText(row.stat.getLabel(), rightEdge, y0 + (float) text.getDouble("unitBaseline") * s, paints.label);
			graph.set(rightEdge + gap, y0 + (float) graphs.getDouble("y") * s, right - gap, 0);
			graph.bottom = graph.top + (float) graphs.getDouble("h") * s;
			/* A detail line sits right-aligned above the graph, which moves down below it. */
			if (row.detail != null) {
				simPaint.setTextSize(paints.label.getTextSize() * 0.9f);
				simPaint.setTextAlign(Paint.Align.RIGHT);
				canvas.drawText(row.detail, graph.right, graph.top + simPaint.getTextSize() * 0.80f, simPaint);
				// Puts back the left alignment the detail paint had from construction, since the
				// paint is shared with the styles.
				simPaint.setTextAlign(Paint.Align.LEFT);
				graph.top += simPaint.getTextSize() + paints.unit;
			}
			Factorio.drawGraph(paints, canvas, row, graph.left, graph.top, graph.right, graph.bottom);
			if (glass != null) {
				canvas.drawBitmap(glass.bitmap, null, box, bitmap);
			}
		} catch (JSONException e) {
			// A missing key or non-numeric value in the sprite's extra JSON leaves onDraw as the
			// original JSONException, undeclared.
			throw sneakyThrow(e);
		}
	}

	/** Rethrows a checked exception without declaring it. */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is erased at runtime, so the checked exception is thrown as is; the return
		// type only lets callers write throw.
		throw (T) thrown;
	}
}
