/*
 * Draws a horizontal progress bar as flat rectangles. It paints a dark trough with a shaded top
 * strip, then fills the first w × fraction pixels with an orange face that has a light top edge
 * and a dark bottom edge of thickness e.
 */
package app.alveria.ui.kit;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

/**
 * A horizontal bar filled to {@link #fraction} of its width.
 */
public final class BarView extends View {
    public final Paint paint = new Paint();
    /**
     * Set directly by callers and read on every onDraw. 0 or a negative value leaves only the
     * trough visible. There is no invalidate here, so a new value shows on the next redraw.
     */
    public float fraction;

    public BarView(Context context) {
        super(context);
    }

    @Override public final void onDraw(Canvas canvas) {
        float w = getWidth(), h = getHeight();
        float e = Factorio.dp(getContext(), 3);
        // Trough, with a dark shade along the top
        paint.setColor(0xFF141314);
        canvas.drawRect(0, 0, w, h, paint);
        paint.setColor(0xE6000000);
        canvas.drawRect(0, 0, w, Factorio.dp(getContext(), 2), paint);
        // For example, a 200px-wide bar with fraction 0.25 gives fw = 50, so the fill covers x
        // 0..50.
        float fw = w * fraction;
        // Returning here skips the fill and both of its edge strips when nothing is filled.
        if (fw <= 0) return;
        // Filled part, with a light top edge and a dark bottom edge
        paint.setColor(0xFFF1A240);
        canvas.drawRect(0, 0, fw, h, paint);
        paint.setColor(0xFFF9CF91);
        canvas.drawRect(0, 0, fw, e, paint);
        paint.setColor(0xFF7A4A10);
        canvas.drawRect(0, h - e, fw, h, paint);
    }
}
