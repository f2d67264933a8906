package app.alveria.ui.kit;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import java.util.ArrayList;

/**
 * Draws nine bitmaps, in row-major order, as a nine-slice: the corners take the given radius
 * (capped at half the smaller side), the edge bands and centre stretch to fill. The destination
 * geometry is kept in reused scratch arrays.
 */
public final class NineSlice {
    /**
     * Needs at least nine bitmaps: row-major from top-left, so index 4 is the centre.
     */
    public final ArrayList parts;
    public final float[] xs;
    public final float[] ys;
    public final RectF cell;

    public NineSlice(ArrayList parts) {
        this.parts = parts;
        cell = new RectF();
        xs = new float[4];
        ys = new float[4];
    }

    public final void draw(Canvas canvas, RectF whole, float corner, Paint sprite) {
        whole.getClass();
        sprite.getClass();
        // The cap keeps the middle bands from going negative. An 8px corner on a 10px-tall rect
        // becomes 5px, leaving a zero-height middle row.
        float c = Math.min(corner, Math.min(whole.width() / 2f, whole.height() / 2f));
        xs[0] = whole.left;
        xs[1] = whole.left + c;
        xs[2] = whole.right - c;
        xs[3] = whole.right;
        ys[0] = whole.top;
        ys[1] = whole.top + c;
        ys[2] = whole.bottom - c;
        ys[3] = whole.bottom;
        for (int index = 0; index < 9; index++) {
            int col = index % 3;
            int row = index / 3;
            cell.set(xs[col], ys[row], xs[col + 1], ys[row + 1]);
            // A null source rect scales the whole bitmap into the cell.
            canvas.drawBitmap((Bitmap) parts.get(index), null, cell, sprite);
        }
    }
}
