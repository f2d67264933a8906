/*
 * Shows a small frames-per-second readout that refreshes four times a second while attached to a
 * window. A repeating runnable feeds a sample from the shared frame counter into a rate tracker
 * and invalidates. onDraw then paints either a sprite panel laid out from that sprite's JSON
 * metadata or a plain rounded box, each with the rounded current rate, an "FPS" label and a line
 * graph of the rate history. sizeTo sets the scale-dependent text sizes, box size and padding that
 * onMeasure, onDraw and place all read. place positions the view inside a FrameLayout parent
 * through its margins, at a relative spot or at a corner inset.
 */
package app.alveria.ui.screens.game;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Build;
import android.view.DisplayCutout;
import android.view.RoundedCorner;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowInsets;
import android.widget.FrameLayout;

import app.alveria.core.game.FrameCounter;
import app.alveria.core.game.FrameRate;
import app.alveria.ui.controller.Sprite;
import app.alveria.ui.controller.SpriteSet;

import dev.alveria.R;

import java.util.Iterator;

import kotlin.collections.ArrayDeque;
import kotlin.math.MathKt;
import kotlin.ranges.RangesKt;

import org.json.JSONException;
import org.json.JSONObject;

// Draws the FPS counter: a sprite panel when the sprite set has one,
// otherwise a plain rounded panel, with the current rate and a rate graph.
public final class FpsCounterView extends View {
    /**
     * Source of the per-tick samples; read only from the tick runnable.
     */
    public final FrameCounter counter;

    /**
     * Holds the smoothed current rate and the history that the graph plots.
     */
    public final FrameRate rate;
    public final float density;

    /**
     * Fill for the rounded box; used only when no panel sprite is available.
     */
    public final Paint panel;

    public final Paint number;
    public final Paint unit;
    public final Paint line;
    public final Paint guide;
    public final Paint bitmap;
    public final RectF graph;
    public final RectF box;
    public final Path path;

    /**
     * Starts at 0, so the constructor's sizeTo(1.0f) always passes the equality check and
     * initialises every size below.
     */
    public float scale;
    /**
     * Device pixels per scaled dp (density times scale); all base sizes are multiplied by it.
     */
    public float unitPx;
    public int boxWidth;
    public int boxHeight;
    /**
     * Wider of "00" and "FPS" at the base text sizes, used as the minimum width of the number
     * column in the plain layout.
     */
    public float column;

    /**
     * Extra minimum inset that corner() honours; setting it neither redraws nor re-places the
     * view.
     */
    public int border;

    /**
     * Fractions of the parent's width and height; null makes place() fall back to the corner
     * insets.
     */
    public PointF spot;
    /**
     * Padding around the box, counted in the measured size; onDraw shifts the canvas by the left
     * and top values.
     */
    public int padLeft;
    public int padTop;
    public int padRight;
    public int padBottom;

    // Hides the counter while set
    public boolean aside;

    // Selects the "-k" variants of the panel sprites
    public boolean keys;

    public SpriteSet sprites;

    /**
     * Posted on attach and removed on detach, so sampling runs only while the view is in a window.
     */
    public final Runnable tick;

    public FpsCounterView(Context context, FrameCounter counter) {
        super(context);

        this.counter = counter;
        this.rate = new FrameRate();
        this.density = getResources().getDisplayMetrics().density;
        Paint panelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        panelPaint.setColor(-1342177280);
        this.panel = panelPaint;

        Paint numberPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        numberPaint.setColor(-1);
        numberPaint.setTypeface(context.getResources().getFont(R.font.titillium_web_bold));
        numberPaint.setTextAlign(Paint.Align.RIGHT);
        this.number = numberPaint;

        Paint unitPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        unitPaint.setColor(-3555148);
        Typeface unitTypeface = context.getResources().getFont(R.font.titillium_web_semibold);
        unitPaint.setTypeface(unitTypeface);
        unitPaint.setTextAlign(Paint.Align.RIGHT);
        this.unit = unitPaint;

        Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        linePaint.setColor(-6955111);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeJoin(Paint.Join.ROUND);
        this.line = linePaint;

        Paint guidePaint = new Paint();
        guidePaint.setColor(1090519039);
        this.guide = guidePaint;

        this.bitmap = new Paint(Paint.FILTER_BITMAP_FLAG);
        this.graph = new RectF();
        this.box = new RectF();
        this.path = new Path();

        // Four times a second: a new sample for the rate, a redraw, and the next tick.
        this.tick = new Runnable() {
            @Override
            public void run() {
                rate.add(FpsCounterView.this.counter.sample(), System.nanoTime());
                invalidate();
                postDelayed(this, 250);
            }
        };

        setClickable(false);
        setFocusable(false);

        // Example: at density 2 this gives 34 px numbers, 20 px units, a 264 by 72 box and padding
        // 2, 2, 10, 14, so the view measures 276 by 88.
        sizeTo(1.0f);
    }

    public final void sizeTo(float scale) {
        // Exact float comparison, so repeating the current scale skips the relayout and redraw.
        if (scale == this.scale) {
            return;
        }

        this.scale = scale;

        this.unitPx = this.density * scale;
        Paint number = this.number;
        number.setTextSize(17.0f * this.unitPx);
        Paint unit = this.unit;
        unit.setTextSize(10.0f * this.unitPx);

        this.line.setStrokeWidth(this.unitPx * 1.5f);
        this.guide.setStrokeWidth(this.unitPx);
        float text00 = number.measureText("00");
        float textFps = unit.measureText("FPS");
        this.column = Math.max(text00, textFps);

        // These values feed onMeasure and place, so requestLayout below is needed for a new size
        // to take effect.
        this.boxWidth = MathKt.roundToInt(132.0f * this.unitPx);
        this.boxHeight = MathKt.roundToInt(36.0f * this.unitPx);
        this.padTop = this.padLeft = MathKt.roundToInt(1.0f * this.unitPx);

        this.padRight = MathKt.roundToInt(5.0f * this.unitPx);
        this.padBottom = MathKt.roundToInt(7.0f * this.unitPx);

        requestLayout();
        invalidate();
    }

    public final boolean getAside() {
        return this.aside;
    }

    public final void setAside(boolean aside) {
        this.aside = aside;
        invalidate();
    }

    public final boolean getKeys() {
        return this.keys;
    }

    public final void setKeys(boolean keys) {
        this.keys = keys;
        invalidate();
    }

    public final SpriteSet getSprites() {
        return this.sprites;
    }

    public final void setSprites(SpriteSet sprites) {
        this.sprites = sprites;
        invalidate();
    }

    public final int getBorder() {
        return this.border;
    }

    public final void setBorder(int border) {
        this.border = border;
    }

    @Override // android.view.View
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Starts the sampling loop; the runnable then reposts itself every 250 ms.
        post(this.tick);
    }

    @Override // android.view.View
    public final void onDetachedFromWindow() {
        // Removed before detaching so the self-reposting runnable does not keep the view busy
        // after it leaves the window.
        removeCallbacks(this.tick);
        super.onDetachedFromWindow();
    }

    @Override // android.view.View
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Ignores the parent's measure specs and always reports the padded box size.
        setMeasuredDimension((this.boxWidth + this.padLeft) + this.padRight, (this.boxHeight + this.padTop) + this.padBottom);
    }

    @Override // android.view.View
    public final void onDraw(Canvas canvas) {
        try {
            // Returns before save(), so no restore is owed on this path.
            if (this.aside) {
                return;
            }
            canvas.save();
            canvas.translate(this.padLeft, this.padTop);
            String suffix = this.keys ? "-k" : "";
            SpriteSet set = this.sprites;
            // Looked up on every draw so that changes to the sprite set or the keys suffix show on
            // the next frame.
            Sprite panel = set != null ? set.getOrLoad("fps-panel" + suffix) : null;
            FrameRate rate = this.rate;
            Paint textPaint = this.unit;
            Paint numberPaint = this.number;
            RectF rect = this.box;

            if (panel != null) {
                SpriteSet set2 = this.sprites;
                Sprite glass = set2 != null ? set2.getOrLoad("fps-glass" + suffix) : null;
                // Scales the sprite so that its controlH fills the box height; for example, a box
                // 72 px high and a controlH of 36 give 2.
                float scale = (float) boxHeight / panel.controlH;

                // Places the sprite's anchor (cx, cy) on the box centre, so the image may extend
                // past the box into the padding.
                rect.set(
                        (boxWidth / 2.0f) - (panel.cx * scale),
                        (boxHeight / 2.0f) - (panel.cy * scale),
                        0.0f, 0.0f);
                rect.right = rect.left + panel.frameW * scale;
                rect.bottom = rect.top + panel.frameH * scale;

                Bitmap image = panel.bitmap;
                Paint pa = this.bitmap;
                canvas.drawBitmap(image, null, rect, pa);
                // Converts the JSON metadata units into canvas pixels at the current scale.
                float ratio = panel.ratio * scale;

                // The "text", "display" and "graph" objects are required; a missing key throws
                // JSONException, which is rethrown unchecked below.
                JSONObject json = panel.extra;
                JSONObject text = json.getJSONObject("text");
                JSONObject display = json.getJSONObject("display");
                JSONObject graph = json.getJSONObject("graph");
                // Overrides the sizes from sizeTo, which is why the plain branch resets both text
                // sizes before drawing.
                numberPaint.setTextSize((float) text.getDouble("numberSize") * ratio);
                textPaint.setTextSize((float) text.getDouble("unitSize") * ratio);

                double gy = graph.getDouble("y");
                double dy = display.getDouble("y");

                float sideLeft = rect.left;
                // The vertical gap between the display area and the graph, reused as the
                // horizontal gap before the number column and on both sides of the graph.
                float innerInset = (float) (gy - dy) * ratio;
                float sideRight = sideLeft + (((float) display.getDouble("x")) * ratio);
                float sideRight2 = sideRight + (((float) display.getDouble("w")) * ratio);
                String value = String.valueOf(MathKt.roundToInt(rate.current));
                float number2 = numberPaint.measureText("00");
                float number3 = textPaint.measureText("FPS");
                float measureText = numberPaint.measureText(value);
                // Right edge for both right-aligned texts: the widest of "00", "FPS" and the
                // current value, after the display's left edge plus the gap.
                float columnRight = Math.max(number2, Math.max(number3, measureText)) + (sideRight + innerInset);

                canvas.drawText(value, columnRight, rect.top + ((float) text.getDouble("numberBaseline")) * ratio,
                        numberPaint);

                canvas.drawText("FPS", columnRight, rect.top + ((float) text.getDouble("unitBaseline")) * ratio, textPaint);

                float graphTop = rect.top + ((float) graph.getDouble("y")) * ratio;

                this.graph.set(columnRight + innerInset, graphTop, sideRight2 - innerInset, 0.0f);
                this.graph.bottom = this.graph.top + ((float) graph.getDouble("h")) * ratio;
                drawGraph(canvas, this.graph.left, this.graph.top, this.graph.right, this.graph.bottom);

                // Drawn last over the same rectangle, so it covers the text and graph.
                if (glass != null) {
                    Bitmap image2 = glass.bitmap;
                    canvas.drawBitmap(image2, null, rect, pa);
                }

            } else {
                float f2 = this.boxWidth;
                float f3 = this.boxHeight;
                float f4 = this.unitPx;
                // Uniform 6 dp margin inside the box.
                float f5 = 6.0f * f4;
                this.number.setTextSize(17.0f * f4);
                this.unit.setTextSize(10.0f * this.unitPx);

                rect.set(0.0f, 0.0f, f2, f3);
                float f6 = 4.0f * this.unitPx;
                canvas.drawRoundRect(rect, f6, f6, this.panel);
                String value2 = String.valueOf(MathKt.roundToInt(rate.current));

                // The column grows past the precomputed width only when the value is wider than
                // "00", for example at 100 or more.
                float columnRight2 = f5 + Math.max(this.column, this.number.measureText(value2));
                // Baseline a little below the vertical centre (0.2 of the text size) so the digits
                // look centred.
                canvas.drawText(value2, columnRight2, (f3 / 2.0f) + (this.number.getTextSize() * 0.2f), this.number);
                canvas.drawText("FPS", columnRight2, f3 - (0.6f * f5), this.unit);

                drawGraph(canvas, columnRight2 + f5, f5, f2 - f5, f3 - f5);
            }
            canvas.restore();
        } catch (JSONException e) {
            throw FpsCounterView.<RuntimeException>rethrow(e);
        }
    }

    public final void drawGraph(Canvas canvas, float x1, float y1, float x2, float y2) {
        // Copied into an array so the peak can be found before the path is built.
        ArrayDeque history = rate.history;
        int count = history.size();
        float[] arr = new float[count];
        Iterator it = history.iterator();
        int index = 0;
        while (it.hasNext()) {
            arr[index] = ((Number) it.next()).floatValue();
            index++;
        }
        // The baseline guide is drawn even when there are no samples.
        canvas.drawLine(x1, y2, x2, y2, this.guide);
        // Two points are needed for a line.
        if (count < 2) {
            return;
        }
        float peak = arr[0];
        for (int i = 1; i < count; i++) {
            peak = Math.max(peak, arr[i]);
        }
        // The vertical scale never drops below 60: a peak of 45 puts the top sample at 75% of the
        // height, while a peak of 90 reaches the top.
        float f = Math.max(60.0f, peak);
        int last = count - 1;
        // The width is split into 39 gaps, which fits 40 samples edge to edge.
        float step = (x2 - x1) / 39.0f;

        // Newest sample sits at the right edge
        float x = x2 - (last * step);
        // The path object is reused across frames, so it is cleared first.
        this.path.rewind();

        for (int i = 0; i < count; i++) {
            // Values are clamped so that no sample plots outside the graph box.
            float y = y2 - RangesKt.coerceIn(arr[i] / f, 0.0f, 1.0f) * (y2 - y1);
            if (i == 0) {
                this.path.moveTo(x, y);
            } else {
                this.path.lineTo(x + i * step, y);
            }
        }
        canvas.drawPath(this.path, this.line);
    }

    public final void place() {
        // Positioning works through margins, so any other kind of layout params leaves the view
        // where it is.
        ViewGroup.LayoutParams viewGroup = this.getLayoutParams();
        boolean isFrame = viewGroup instanceof FrameLayout.LayoutParams;
        FrameLayout.LayoutParams params = null;
        if (isFrame) {
            params = (FrameLayout.LayoutParams) viewGroup;
        }
        if (params == null) {
            return;
        }
        ViewParent viewParent = this.getParent();
        boolean isViewParent = viewParent instanceof View;
        View view = null;
        if (isViewParent) {
            view = (View) viewParent;
        }
        if (view == null) {
            return;
        }

        float x;
        float y;
        // Same padded size as onMeasure, computed here because the measured size may not be
        // updated yet.
        int width = (this.boxWidth + this.padLeft) + this.padRight;
        int height = (this.boxHeight + this.padTop) + this.padBottom;
        PointF spot = this.spot;
        if (spot == null) {
            x = corner(true);
            y = corner(false);
        } else {
            x = spot.x * view.getWidth();
            y = spot.y * view.getHeight();
        }
        // Subtracting the padding puts the box itself, not the padded view, at the requested
        // point.
        float f = x - this.padLeft;
        int x2 = view.getWidth() - width;
        // Keeps the view within the parent; for example, a 1000 px parent and a 276 px view cap
        // the left margin at 724. The max(0, …) keeps the range valid when the parent is narrower
        // than the view.
        int left = RangesKt.coerceIn(MathKt.roundToInt(f), 0, Math.max(0, x2));
        float f2 = y - this.padTop;
        int top = RangesKt.coerceIn(MathKt.roundToInt(f2), 0, Math.max(0, view.getHeight() - height));
        // Layout params are reassigned only on change, which avoids a new layout pass each time
        // place() runs.
        if (params.leftMargin != left || params.topMargin != top) {
            params.leftMargin = left;
            params.topMargin = top;
            setLayoutParams(params);
        }
    }

    // Keeps the counter clear of the display's rounded corners and the cutout
    public final int corner(boolean horizontal) {
        int radius;
        WindowInsets insets = getRootWindowInsets();
        RoundedCorner corner;
        if (Build.VERSION.SDK_INT >= 31 && insets != null
                && (corner = insets.getRoundedCorner(RoundedCorner.POSITION_TOP_LEFT)) != null) {
            // Only the top-left corner is considered, and only on API 31 or newer; otherwise the
            // curve adds nothing.
            radius = corner.getRadius();
        } else {
            radius = 0;
        }
        // Uses 30% of the corner radius as a clearance; for example, a radius of 100 gives 30, and
        // at density 2 the result is 30 + 12 = 42 px when the cutout and border are smaller.
        int curve = (int) Math.ceil(radius * 0.3);
        int cut = 0;
        if (insets != null) {
            DisplayCutout cutout = insets.getDisplayCutout();
            if (cutout != null) {
                // Picks the cutout's safe inset on the axis being asked for.
                cut = horizontal ? cutout.getSafeInsetLeft() : cutout.getSafeInsetTop();
            }
        }
        int kt = Math.max(cut, this.border);
        return Math.max(curve, kt) + MathKt.roundToInt(6.0f * this.density);
    }

    // Throws a checked exception without declaring or wrapping it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // Because of erasure the cast is unchecked and T is inferred as RuntimeException at the
        // call site, so the original exception propagates as is. The return type lets callers
        // write "throw rethrow(e)".
        throw (T) thrown;
    }
}
