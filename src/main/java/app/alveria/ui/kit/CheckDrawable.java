/*
 * Turns the button face into a fixed-size checkbox that shows a tick when the state set contains
 * state_checked. It reuses ButtonDrawable's face geometry and plain-mode bevel and adds a stroked
 * tick path on top. In sprite mode it replaces the button slices entirely with the sheet's
 * checkbox and check bitmaps.
 */
package app.alveria.ui.kit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;

import androidx.annotation.NonNull;

import kotlin.collections.ArraysKt;

/**
 * A checkbox: the sheet's checkbox and check bitmaps when a {@link GuiSheet} is available,
 * otherwise the plain button face with a stroked tick.
 */
public final class CheckDrawable extends ButtonDrawable {
    /**
     * Reported as both intrinsic width and height, so by default the checkbox is square at
     * Factorio.dpi(context, 30).
     */
    public final int size;
    public final Path tick;
    public final Paint tickPaint;

    public CheckDrawable(@NonNull Context context) {
        super(context);
        size = Factorio.dpi(context, 30);
        tick = new Path();
        tickPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        tickPaint.setColor(Color.BLACK);
        tickPaint.setStyle(Paint.Style.STROKE);
        // The stroke is 3.2dp, built from density directly rather than through Factorio.
        tickPaint.setStrokeWidth(density * 3.2f);
        tickPaint.setStrokeCap(Paint.Cap.SQUARE);
    }

    /**
     * Both x and y are scaled by the face width, so the tick keeps its shape only on a square
     * face. For example, with a 48px face at (6, 6), the tick starts at (16.56, 30.96).
     */
    @Override public final void onBoundsChange(@NonNull Rect bounds) {
        super.onBoundsChange(bounds);
        // Tick points as fractions of the face width
        RectF f = this.face;
        float s = f.width(), l = f.left, t = f.top;
        tick.reset();
        tick.moveTo(l + 0.22f * s, t + 0.52f * s);
        tick.lineTo(l + 0.42f * s, t + 0.71f * s);
        tick.lineTo(l + 0.79f * s, t + 0.31f * s);
    }

    @Override public final int getIntrinsicWidth() {
        return size;
    }

    @Override public final int getIntrinsicHeight() {
        return size;
    }

    /**
     * The state index matches ButtonDrawable's mapping. These bitmaps fill the whole bounds rather
     * than the inset face, and no shadow, outline or caret is drawn here.
     */
    @Override public final void drawSprites(@NonNull Canvas canvas, @NonNull GuiSheet sheet) {
        int state = !ArraysKt.contains(getState(), android.R.attr.state_enabled) ? 2
            : getPressed() ? 1 : getHovered() ? 3 : 0;
        canvas.drawBitmap((Bitmap) sheet.checkbox.get(state), null, getBounds(), this.sprite);
        if (ArraysKt.contains(getState(), android.R.attr.state_checked))
            canvas.drawBitmap(sheet.check, null, getBounds(), this.sprite);
    }

    /**
     * The tick is drawn after the full plain bevel, including any caret, so it sits on top of the
     * face.
     */
    @Override public final void drawPlain(@NonNull Canvas canvas) {
        super.drawPlain(canvas);
        if (ArraysKt.contains(getState(), android.R.attr.state_checked)) canvas.drawPath(tick, tickPaint);
    }
}
