package app.alveria.ui.kit;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import java.util.List;

/**
 * Sprite pieces of an arrow-shaped button: the pointed ends, a stretchable middle, and the
 * three bands of each square end.
 */
public final class ArrowSlices {

    public final Bitmap pointLeft, pointRight;
    public final List<Bitmap> endLeft, endRight; // three square bands, top to bottom
    public final Bitmap middle;
    /**
     * One scratch rect is reused by every put, so no rect is allocated per draw.
     */
    public final RectF cell = new RectF();

    public ArrowSlices(Bitmap pointLeft, Bitmap pointRight, Bitmap middle, List<Bitmap> endLeft, List<Bitmap> endRight) {
        this.pointLeft = pointLeft;
        this.pointRight = pointRight;
        this.middle = middle;
        this.endLeft = endLeft;
        this.endRight = endRight;
    }

    /** Draws a square end {@code size} wide at {@code x}: corner bands {@code size} high, the middle band stretched between. */
    public final void end(Canvas canvas, List<Bitmap> e, float x, RectF rect, float size, Paint paint) {
        // e needs at least three bitmaps. rect must be at least 2 * size high, or the middle
        // band's top falls below its bottom.
        put(canvas, e.get(0), x, rect.top, x + size, rect.top + size, paint);
        put(canvas, e.get(1), x, rect.top + size, x + size, rect.bottom - size, paint);
        put(canvas, e.get(2), x, rect.bottom - size, x + size, rect.bottom, paint);
    }

    public final void put(Canvas canvas, Bitmap image, float left, float top,
                     float right, float bottom, Paint paint) {
        cell.set(left, top, right, bottom);
        // A null source rect means the whole bitmap is scaled into cell.
        canvas.drawBitmap(image, null, cell, paint);
    }
}
